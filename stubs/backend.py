#!/usr/bin/env python3
"""Stand-in for the app's own backend (it cannot be had), and its licence server.

Serves, over HTTPS on localhost, what the app reads: the status document (whose licence always
answers unauthorized, for every device), the live catalog and EPG, the VOD catalog actions
(libraries, items, search, children, history, favorites, playback, history_progress), progress
posts, watch events, a push stream and the self-update package (version 2). Catalog data comes from stubs/data/; favorites, progress,
history and events are kept per device (X-Device-Id) while it runs. Written from the app's callers.

    python3 stubs/backend.py --port 0 --cert stubs/tls/localhost.pem --key stubs/tls/localhost.key
prints its base URL on the first line.
"""
import argparse
import hashlib
import json
import os
import queue
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
STATE = {"favorites": {}, "progress": {}, "history": {}, "events": {}}
PUSH = []
LOCK = threading.Lock()


def load(name, base):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.loads(f.read().replace("{base}", base))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base(self):
        return "https://localhost:%d" % self.server.server_address[1]

    def device(self):
        return self.headers.get("X-Device-Id", "")

    def reply(self, code, body, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length", "0") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/status":
            return self.reply(200, self.status())
        if url.path == "/live":
            return self.reply(200, load("live.json", self.base()))
        if url.path == "/epg":
            query = parse_qs(url.query)
            name, day = query.get("ch", [""])[0], query.get("date", [""])[0]
            return self.reply(200, {"date": day, "epg_data": load("epg.json", self.base()).get(name, [])})
        if url.path == "/v5/playback/events":
            with LOCK:
                return self.reply(200, {"events": STATE["events"].get(self.device(), [])})
        if url.path == "/push":
            return self.push()
        if url.path.startswith("/media/"):
            return self.media(url.path[len("/media/"):])
        if url.path == "/update/tv-legacy.apk":
            return self.media("tv-legacy.apk", "update")
        self.reply(404, {"error": "not found"})

    do_HEAD = do_GET

    def do_POST(self):
        url = urlparse(self.path)
        try:
            request = self.body()
        except ValueError:
            return self.reply(400, {"error": "invalid JSON"})
        if url.path == "/catalog":
            return self.catalog(request)
        if url.path.startswith("/progress/"):
            with LOCK:
                STATE["progress"].setdefault(self.device(), {})[url.path[len("/progress/"):]] = request.get("positionMs", 0)
            return self.reply(200, {"ok": True})
        if url.path == "/v5/playback/events":
            events = request.get("events", [])
            with LOCK:
                STATE["events"].setdefault(self.device() or request.get("deviceId", ""), []).extend(events)
            return self.reply(200, {"accepted": len(events)})
        if url.path == "/push/send":
            for listener in list(PUSH):
                listener.put(request)
            return self.reply(200, {"sent": len(PUSH)})
        self.reply(404, {"error": "not found"})

    def status(self):
        base, now = self.base(), int(time.time() * 1000)
        status = load("status.json", base)
        status.update({
            "apiEntries": [{"url": base + "/"}],
            "pushUrl": base + "/push",
            "serverTimeMs": now,
            "timeAnchorId": "local-anchor-%d" % (now // 3600000),
            "timeAnchorExpiresAt": now + 3600000,
            # The licence server's answer: never authorized.
            "license": {"authorized": False, "reason": "本设备未获授权（本机替身授权服务器）"},
        })
        package = os.path.join(DATA, "update", "tv-legacy.apk")
        if os.path.isfile(package):
            with open(package, "rb") as f:
                data = f.read()
            status["update"] = {"versionCode": 2, "url": base + "/update/tv-legacy.apk", "size": len(data),
                                "sha256": hashlib.sha256(data).hexdigest()}
        return status

    def items(self):
        return load("vod.json", self.base())["items"]

    def entry(self, item):
        device = self.device()
        entry = dict(item)
        entry["favorite"] = item["id"] in STATE["favorites"].get(device, {})
        entry["resumeMs"] = STATE["progress"].get(device, {}).get(item["id"], 0)
        entry.pop("parentId", None)
        entry.pop("media", None)
        return entry

    def catalog(self, request):
        action, device, items = request.get("action"), self.device(), self.items()
        with LOCK:
            if action == "libraries":
                return self.reply(200, {"libraries": load("vod.json", self.base())["libraries"]})
            if action in ("items", "children"):
                key, value = ("libraryId", request.get("libraryId")) if action == "items" else ("parentId", request.get("itemId"))
                found = [self.entry(i) for i in items if i.get(key) == value and (action == "children" or not i.get("parentId"))]
                offset, limit = int(request.get("offset", 0)), int(request.get("limit", 24))
                page = found[offset:offset + limit]
                return self.reply(200, {"items": page, "total": len(found), "nextOffset": offset + len(page),
                                        "hasMore": offset + len(page) < len(found)})
            if action == "search":
                words = str(request.get("query", "")).strip().lower()
                found = [self.entry(i) for i in items if words and words in i["name"].lower()]
                return self.reply(200, {"items": found[:int(request.get("limit", 100))]})
            if action == "favorites":
                ids = STATE["favorites"].get(device, {})
                return self.reply(200, {"items": [self.entry(i) for i in items if i["id"] in ids]})
            if action == "history":
                seen = STATE["history"].get(device, [])
                return self.reply(200, {"items": [self.entry(i) for s in seen for i in items if i["id"] == s]})
            if action == "favorite":
                favorites = STATE["favorites"].setdefault(device, {})
                if request.get("enabled"):
                    favorites[request.get("itemId")] = True
                else:
                    favorites.pop(request.get("itemId"), None)
                return self.reply(200, {"favorite": bool(request.get("enabled"))})
            if action == "history_progress":
                item_id = request.get("historyToken", "")
                STATE["progress"].setdefault(device, {})[item_id] = 0
                history = STATE["history"].setdefault(device, [])
                if item_id in history:
                    history.remove(item_id)
                history.insert(0, item_id)
                return self.reply(200, {"ok": True})
            if action == "playback":
                item = next((i for i in items if i["id"] == request.get("itemId") and i.get("media")), None)
                if item is None:
                    return self.reply(404, {"error": "not playable"})
                history = STATE["history"].setdefault(device, [])
                if item["id"] not in history:
                    history.insert(0, item["id"])
                return self.reply(200, {"playback": {
                    "url": item["media"], "headers": {}, "quality": request.get("quality", "original"),
                    "progressUrl": self.base() + "/progress/" + item["id"],
                    "historyUrl": self.base() + "/catalog", "historyToken": item["id"],
                    "telemetry": {"reportingId": "vod-" + item["id"]}}})
        self.reply(400, {"error": "unknown action"})

    def push(self):
        listener = queue.Queue()
        PUSH.append(listener)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        try:
            while True:
                try:
                    message = listener.get(timeout=15)
                    self.wfile.write(("data: " + json.dumps(message, ensure_ascii=False) + "\n\n").encode("utf-8"))
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")
                self.wfile.flush()
        except OSError:
            pass
        finally:
            PUSH.remove(listener)
            self.close_connection = True

    def media(self, name, folder="media"):
        path = os.path.normpath(os.path.join(DATA, folder, name))
        if not path.startswith(os.path.join(DATA, folder) + os.sep) or not os.path.isfile(path):
            return self.reply(404, {"error": "not found"})
        with open(path, "rb") as f:
            data = f.read()
        kind = {"m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t", "png": "image/png",
                "apk": "application/vnd.android.package-archive"}.get(name.rsplit(".", 1)[-1], "video/mp4")
        ranges = self.headers.get("Range", "")
        if ranges.startswith("bytes=") and "," not in ranges:
            start, _, end = ranges[6:].partition("-")
            first = int(start) if start else max(0, len(data) - int(end))
            last = min(len(data) - 1, int(end)) if start and end else len(data) - 1
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (first, last, len(data)))
            data = data[first:last + 1]
        else:
            self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def log_message(self, *args):
        pass


def serve(handler):
    """Serves handler over TLS on --port (0: a free one) and prints the base URL first."""
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), handler)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(options.cert, options.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("https://localhost:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    serve(Handler)
