#!/usr/bin/env python3
"""Stand-in for the app's file servers (upload.example and downloads.example), which cannot be had here.

Written from the app's calls: PrivateChatPresenterImpl posts a picture with util/HttpUploader as
multipart/form-data (field "file") to http://upload.example/upload.php?action=upl and reads the
reply {"result": <url of the stored file>} or {"result": "fail"}; the receiving app fetches that
url with util/HttpDownloader. ConversationListActivity downloads the app's update from
http://downloads.example/a.apk.

Python 3 stdlib only. Listens on 127.0.0.1:80 (stubs/hosts points both names here). Files are kept
in $CHAT_SERVERS_DIR/file-server/files (default ${TMPDIR:-/tmp}/chat-servers) and served at
http://upload.example/files/<name>. /a.apk serves the file $CHAT_SERVERS_DIR/file-server/a.apk.
"""

import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

DATA_DIR = os.path.join(
    os.environ.get("CHAT_SERVERS_DIR")
    or os.path.join(os.environ.get("TMPDIR") or "/tmp", "chat-servers"),
    "file-server")
FILES = os.path.join(DATA_DIR, "files")
PORT = int(os.environ.get("FILE_SERVER_PORT") or 80)
LOCK = threading.Lock()
COUNTER = [0]


def uploaded_file(content_type, body):
    """(file name, bytes) of the part named "file" in a multipart/form-data body, or None."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return None
    for part in body.split(b"--" + m.group(1).encode("latin-1")):
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            continue
        disposition = re.search(rb'Content-Disposition:[^\r\n]*name="file"[^\r\n]*', head, re.I)
        if disposition:
            name = re.search(rb'filename="([^"]*)"', disposition.group(0))
            name = os.path.basename(name.group(1).decode("utf-8", "replace")) if name else ""
            return name, data[:-2] if data.endswith(b"\r\n") else data
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        result = "fail"
        if url.path == "/upload.php":
            upload = uploaded_file(self.headers.get("Content-Type"), body)
            if upload and upload[0] and upload[1]:
                with LOCK:
                    COUNTER[0] += 1
                    stored = "%d-%d-%s" % (int(time.time() * 1000), COUNTER[0], upload[0])
                os.makedirs(FILES, exist_ok=True)
                with open(os.path.join(FILES, stored), "wb") as f:
                    f.write(upload[1])
                result = "http://upload.example/files/" + stored
        self.reply(200, json.dumps({"result": result}).encode(), "application/json")

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        if path == "/a.apk":
            file = os.path.join(DATA_DIR, "a.apk")
        elif path.startswith("/files/"):
            file = os.path.join(FILES, os.path.basename(path))
        else:
            file = None
        if not file or not os.path.isfile(file):
            self.reply(404, b"not found", "text/plain")
            return
        with open(file, "rb") as f:
            data = f.read()
        kind = "application/vnd.android.package-archive" if file.endswith(".apk") \
            else "application/octet-stream"
        self.reply(200, data, kind)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)


if __name__ == "__main__":
    os.makedirs(FILES, exist_ok=True)
    with open(os.path.join(DATA_DIR, "file_server.pid"), "w") as f:
        f.write(str(os.getpid()))
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
