<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Signed in</title></head>
<body>
<p id="login-success">Signed in.</p>
<script>if (window.parent !== window) { window.parent.postMessage('login-success', '*'); }</script>
</body>
</html>
