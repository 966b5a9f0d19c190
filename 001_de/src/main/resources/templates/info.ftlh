<#import "/spring.ftl" as spring>
<!DOCTYPE html>
<html lang="${locale}">
<head><#include "head.ftlh"></head>
<body>
<div class="login-box">
  <h1><@spring.message titleKey/></h1>
  <#list textKeys as textKey><p><@spring.message textKey/></p>
  </#list>
</div>
</body>
</html>
