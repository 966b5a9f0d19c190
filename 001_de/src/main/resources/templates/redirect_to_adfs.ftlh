<#-- Sends the browser on to the ADFS sign-in -->
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta http-equiv="refresh" content="0; url=${justAuthenticationURL}">
<link rel="icon" type="${favIconImageType}" href="${favIconUrl}">
<link rel="stylesheet" href="${styleResource}">
</head>
<body>
<div class="login-box"><a href="${justAuthenticationURL}">${justAuthenticationURL}</a></div>
</body>
</html>
