#!/usr/bin/env python3
"""Stand-in for the private Nexus that plu.private() points at: a Maven repository over HTTP on
127.0.0.1 with basic auth. PUT stores a file under FOLDER, GET and HEAD serve it.
Usage: python3 stubs/nexus.py PORT USER PASSWORD FOLDER"""
import base64, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, user, password, folder = sys.argv[1:5]
expected = "Basic " + base64.b64encode(f"{user}:{password}".encode()).decode()


class Handler(BaseHTTPRequestHandler):
    def empty(self, code, *headers):
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def path_or_refuse(self):
        if self.headers.get("Authorization") != expected:
            self.empty(401, ("WWW-Authenticate", 'Basic realm="nexus"'))
            return None
        return os.path.join(folder, os.path.normpath(self.path.split("?")[0]).lstrip("/"))

    def do_PUT(self):
        path = self.path_or_refuse()
        if path:
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            self.empty(201)

    def do_GET(self, body=True):
        path = self.path_or_refuse()
        if path is None:
            return
        if not os.path.isfile(path):
            self.empty(404)
            return
        data = open(path, "rb").read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)

    def do_HEAD(self):
        self.do_GET(body=False)


ThreadingHTTPServer(("127.0.0.1", int(port)), Handler).serve_forever()
