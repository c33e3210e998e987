#!/usr/bin/env python3
"""Stand-in for the app's backend, an outside ad and tracking server that can't be had here.
Serves /get-config, /get-click, the update file and the tracking page on localhost.
Usage: python3 stubs/backend.py PORT"""
import json, os, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1])
BASE = f"http://localhost:{PORT}"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "configs.json")) as f:
    APPS = json.loads(f.read().replace("{base}", BASE))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/get-config":
            app = APPS.get(query.get("app_id"))
            if app is None or app["token"] != query.get("token"):
                return self.answer(403, "")
            return self.answer(200, json.dumps(app["config"]))
        if url.path.startswith("/files/"):
            return self.answer(200, b"update of " + url.path.encode(), "application/vnd.android.package-archive")
        if url.path == "/track":
            return self.answer(200, f"<html><body>Tracked: {url.query}</body></html>", "text/html")
        self.answer(404, "")

    def do_POST(self):
        click = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/get-click" and click.get("app_id") in APPS:
            return self.answer(200, json.dumps({"status": "ok", "response": {"click_id": uuid.uuid4().hex}}))
        self.answer(200, json.dumps({"status": "error"}))


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
