<!DOCTYPE html>
<html lang="${locale}" data-page="${page}">
<head><#include "head.ftlh"></head>
<body>
<div class="login-box">
  <h1 id="login-ng-page">${page}</h1>
  <dl class="params">
  <#list params as name, value><dt>${name}</dt><dd>${value}</dd>
  </#list>
  </dl>
</div>
</body>
</html>
