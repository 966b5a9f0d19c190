<!DOCTYPE html>
<html lang="${locale}">
<head><#include "head.ftlh"></head>
<body>
<form class="login-form" method="post" action="${authorizeAction}">
  <input type="hidden" name="target" value="/login/success">
  <input type="text" name="username" autocomplete="username" required>
  <input type="password" name="password" autocomplete="current-password" required>
  <label><input type="checkbox" name="remember-me"<#if prefilledRememberMe> checked</#if>> Remember me</label>
  <button type="submit">Login</button>
</form>
</body>
</html>
