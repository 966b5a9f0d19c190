<!DOCTYPE html>
<html lang="${locale}" data-version="${platformVersion}">
<head><#include "head.ftlh"></head>
<body>
<div class="login-box">
  <form class="login-form" method="post" action="${authorizeAction}">
    <input type="text" name="username" autocomplete="username" required>
    <input type="password" name="password" autocomplete="current-password" required>
    <label><input type="checkbox" name="remember-me"<#if prefilledRememberMe> checked</#if>> Remember me</label>
    <button type="submit">Login</button>
  </form>
  <#assign pageConfig = (config!"{}")?eval_json.loginPageConfig!{}>
  <#if pageConfig.requestNewPasswordPossible!false><a href="${contextPath}/requestNewPassword">Forgot password?</a></#if>
  <#if pageConfig.accountActivationPossible!false><a href="${contextPath}/requestActivation">Resend activation</a></#if>
</div>
</body>
</html>
