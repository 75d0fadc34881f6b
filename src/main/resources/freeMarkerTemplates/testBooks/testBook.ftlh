<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Test book of ${project}</title>
<style>
body { font-family: sans-serif; margin: 2em; }
table { border-collapse: collapse; margin-bottom: 1em; }
td, th { border: 1px solid #999; padding: 0.3em 0.6em; text-align: left; vertical-align: top; }
.violation { color: #b00; }
</style>
</head>
<body>
<h1>Test book of ${project}</h1>
<p>Created ${created}, ${scenarios?size} tests.</p>
<#list scenarios as scenario>
<section class="scenario">
<h2>${scenario.title}</h2>
<#list scenario.headerTables as table, values>
<table class="header">
<tr><th>${table}</th></tr>
<#list values as value><tr><td>${value}</td></tr></#list>
</table>
</#list>
<#if scenario.violationMessage??><p class="violation">Violation: ${scenario.violationMessage}</p></#if>
<table class="steps">
<tr><th>#</th><th>Step</th><th>Description</th></tr>
<#list scenario.elements as step>
<tr><td>${step?counter}</td><td>${step.title}</td><td>${step.text!""}</td></tr>
</#list>
</table>
</section>
</#list>
</body>
</html>
