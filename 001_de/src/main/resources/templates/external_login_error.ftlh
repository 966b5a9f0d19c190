<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${title}</title>
<link rel="icon" type="${favIconImageType}" href="${favIconUrl}">
<link rel="stylesheet" href="${mainStyleResource}">
<link rel="stylesheet" href="${componentsStyleResource}">
<link rel="stylesheet" href="${loginStyleResource}">
</head>
<body>
<div class="login-box">
  <h1>${title}</h1>
  <p>${description}</p>
  <a href="${springMacroRequestContext.contextPath}/login">${internalLogin}</a>
</div>
</body>
</html>
