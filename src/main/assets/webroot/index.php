<!DOCTYPE html>
<html>
<head><title>Server Web</title></head>
<body>
<h1>It works</h1>
<p>PHP <?php echo PHP_VERSION; ?> is running. Put your own pages in this folder.</p>
</body>
</html>
