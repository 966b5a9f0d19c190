<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Login</title>
<style>
  body { background: linear-gradient(${backgroundGradientStartColor!"#fff"}, ${backgroundGradientEndColor!"#fff"}); color: ${textColor!"#000"}; }
  button { background: ${buttonBackgroundColor!"#ccc"}; color: ${buttonTextColor!"#000"}; }
  a { color: ${linkColor!"#00f"}; }
</style>
</head>
<body>
<#if logo??><img class="logo" src="${logo}" alt=""></#if>
<#if authError??><p class="auth-error">The user name or password is wrong.</p></#if>
<form method="post" action="${loginAction}">
  <input type="text" name="j_username" required>
  <input type="password" name="j_password" required>
  <button type="submit">Login</button>
</form>
</body>
</html>
