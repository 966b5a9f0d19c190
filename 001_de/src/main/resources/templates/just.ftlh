<#-- The app shell: the CSS and scripts of the model and the configurations the client starts with -->
<#macro json value>${value?replace("</", "<\\/")?no_esc}</#macro>
<!DOCTYPE html>
<html lang="${locale}">
<head>
<meta charset="utf-8">
<title>${defaultTitle}</title>
<link rel="icon" type="${favIconImageType}" href="${favIconUrl}">
<link rel="stylesheet" href="${jucoDesignResource}">
<link rel="stylesheet" href="${defaultThemeResourceUri}">
<#list cssFiles as css><link rel="stylesheet" href="${css}">
</#list>
<script type="application/json" id="start-config"><@json startConfig.toJson()/></script>
<script type="application/json" id="just-context"><@json justContext/></script>
<script type="application/json" id="app-colors-config"><@json appColorsConfig/></script>
<#if featureToggleJson??><script type="application/json" id="feature-toggles"><@json featureToggleJson/></script></#if>
</head>
<body data-context-path="${contextPath}" data-static-resource-prefix="${staticResourcePrefix}"
      data-dynamic-resource-prefix="${dynamicResourcePrefix}" data-i18n-params="${i18nParams}"
      data-nocache-suffix="${nocacheSuffix}" data-collect-requests="${collectRequests?c}"
      data-profile-requests="${profileRequests?c}" data-holmes-analytics-uri="${holmesAnalyticsURI}">
<div id="loading">
  <p>${loadingApplicationXPleaseWait}</p>
  <p class="hint">${htmlLoadingTextHint} <a href="#" onclick="this.parentNode.parentNode.style.display='none'">${hide}</a></p>
</div>
<#list scriptFiles as script><script src="${script}"></script>
</#list>
<script src="${contextPath}/juco/juco.nocache${nocacheSuffix}.js"></script>
</body>
</html>
