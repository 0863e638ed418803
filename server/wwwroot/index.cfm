<html><body><h1>The server is running.</h1></body></html>
