<#-- The head of the login-ng pages: title, favicon, the CSS and scripts of the model, the config -->
<meta charset="utf-8">
<title>${titleSuffix!""}</title>
<#if favIconUrl??><link rel="icon" type="${favIconImageType}" href="${favIconUrl}"></#if>
<#list cssFiles![] as css><link rel="stylesheet" href="${css}">
</#list>
<#if config??><script type="application/json" id="juco-config">${config?no_esc}</script></#if>
<#list scriptFiles![] as script><script src="${script}"></script>
</#list>
