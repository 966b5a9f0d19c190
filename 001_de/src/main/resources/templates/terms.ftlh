<#-- The terms of use to accept: confirming sends the login code back to the shell page -->
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${legalAgreementHeader}</title>
<link rel="icon" type="${favIconImageType}" href="${favIconUrl}">
<style>
  body { color: ${textColor!"#333333"}; background: linear-gradient(${backgroundGradientStartColor!"#ffffff"}, ${backgroundGradientEndColor!"#ffffff"}); }
  a { color: ${linkColor!"#0a6ebd"}; }
  button { color: ${buttonTextColor!"#ffffff"}; background: ${buttonBackgroundColor!"#0a6ebd"}; }
</style>
</head>
<body>
<div class="terms-box">
  <h1>${legalAgreementHeader}</h1>
  <p>${legalAgreementText}</p>
  <form method="get" action="html">
    <input type="hidden" name="acceptTerms" value="${loginCode}">
    <button type="submit">${confirm}</button>
    <a href="html?logout=true">${decline}</a>
  </form>
</div>
</body>
</html>
