#!/usr/bin/env python3
"""Stand-in for an EMBY media server (it cannot be had here), with only what the app calls: log-in,
views, items (by parent, search, favorites, played), playback info, an HLS "transcode" of the
sample media, progress, favorites and active encodings. Users and the library come from
stubs/data/emby.json; tokens, favorites, positions and encodings are kept while it runs.

    python3 stubs/emby.py --port 0 --cert stubs/tls/localhost.pem --key stubs/tls/localhost.key
prints its base URL on the first line.
"""
import json
import os
import threading
import uuid
from urllib.parse import parse_qs, urlparse

import backend

LIBRARY = json.load(open(os.path.join(backend.DATA, "emby.json"), encoding="utf-8"))
TOKENS = {}
USER_DATA = {}
ENCODINGS = []
LOCK = threading.Lock()


class Emby(backend.Handler):
    def user(self):
        return TOKENS.get(self.headers.get("X-Emby-Token", ""))

    def item(self, entry, user):
        data = USER_DATA.get((user, entry["Id"]), {})
        out = {k: v for k, v in entry.items() if k not in ("media", "poster", "ParentId")}
        out["UserData"] = {"PlaybackPositionTicks": data.get("ticks", 0), "IsFavorite": data.get("favorite", False),
                           "Played": data.get("played", False)}
        return out

    def do_GET(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if len(parts) >= 2 and parts[0] == "media":
            return self.media("/".join(parts[1:]))
        if len(parts) == 4 and parts[:1] == ["Items"] and parts[2:] == ["Images", "Primary"]:
            entry = next((i for i in LIBRARY["items"] if i["Id"] == parts[1] and i.get("poster")), None)
            return self.media(entry["poster"]) if entry else self.reply(404, {})
        user = self.user()
        if user is None:
            return self.reply(401, {"error": "unauthorized"})
        with LOCK:
            if parts == ["Users", user, "Views"]:
                return self.reply(200, {"Items": LIBRARY["views"], "TotalRecordCount": len(LIBRARY["views"])})
            if parts == ["Users", user, "Items"]:
                return self.reply(200, self.items(query, user))
            if len(parts) == 3 and parts[0] == "Items" and parts[2] == "PlaybackInfo":
                entry = next((i for i in LIBRARY["items"] if i["Id"] == parts[1] and i.get("media")), None)
                if entry is None:
                    return self.reply(404, {"error": "not found"})
                return self.reply(200, {"MediaSources": [{"Id": "ms-" + entry["Id"], "SupportsTranscoding": True}],
                                        "PlaySessionId": uuid.uuid4().hex})
            if len(parts) == 3 and parts[0] == "Videos" and parts[2] == "master.m3u8":
                entry = next((i for i in LIBRARY["items"] if i["Id"] == parts[1] and i.get("media")), None)
                if entry is None or query.get("VideoCodec") != "h264":
                    return self.reply(400, {"error": "cannot transcode"})
                ENCODINGS.append({"DeviceId": query.get("DeviceId", ""), "PlaySessionId": query.get("PlaySessionId", ""),
                                  "ItemId": entry["Id"]})
                self.send_response(302)
                self.send_header("Location", "/media/" + entry["media"])
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            if parts == ["Videos", "ActiveEncodings"]:
                return self.reply(200, ENCODINGS)
        self.reply(404, {"error": "not found"})

    def items(self, query, user):
        found = LIBRARY["items"]
        if "ParentId" in query:
            parent = query["ParentId"]
            if query.get("Recursive") == "true":
                parents = {parent}
                for entry in found:
                    if entry.get("ParentId") in parents:
                        parents.add(entry["Id"])
                found = [i for i in found if i.get("ParentId") in parents and i["Id"] not in ("",)]
                types = query.get("IncludeItemTypes", "").split(",")
                found = [i for i in found if not types[0] or i["Type"] in types]
            else:
                found = [i for i in found if i.get("ParentId") == parent]
        if "SearchTerm" in query:
            found = [i for i in found if query["SearchTerm"].lower() in i["Name"].lower()]
        filters = query.get("Filters", "")
        data = lambda i: USER_DATA.get((user, i["Id"]), {})
        if filters == "IsFavorite":
            found = [i for i in found if data(i).get("favorite")]
        elif filters == "IsResumable":
            found = [i for i in found if data(i).get("ticks", 0) > 0]
        elif filters == "IsPlayed":
            found = [i for i in found if data(i).get("played")]
        start, limit = int(query.get("StartIndex", 0)), int(query.get("Limit", 100))
        return {"Items": [self.item(i, user) for i in found[start:start + limit]], "TotalRecordCount": len(found)}

    def do_POST(self):
        parts = [p for p in urlparse(self.path).path.split("/") if p]
        try:
            request = self.body()
        except ValueError:
            return self.reply(400, {"error": "invalid JSON"})
        if parts == ["Users", "AuthenticateByName"]:
            account = next((u for u in LIBRARY["users"] if u["name"] == request.get("Username")
                            and u["password"] == request.get("Pw")), None)
            if account is None:
                return self.reply(401, {"error": "invalid user name or password"})
            token = uuid.uuid4().hex
            TOKENS[token] = account["id"]
            return self.reply(200, {"User": {"Id": account["id"], "Name": account["name"]}, "AccessToken": token})
        user = self.user()
        if user is None:
            return self.reply(401, {"error": "unauthorized"})
        with LOCK:
            if parts[:2] == ["Sessions", "Playing"]:
                data = USER_DATA.setdefault((user, request.get("ItemId")), {})
                data["ticks"] = 0 if parts[2:] == ["Stopped"] and request.get("PositionTicks", 0) == 0 else request.get("PositionTicks", 0)
                data["played"] = True
                return self.reply(204, b"")
            if len(parts) == 4 and parts[0] == "Users" and parts[2] == "FavoriteItems":
                USER_DATA.setdefault((user, parts[3]), {})["favorite"] = True
                return self.reply(200, {"IsFavorite": True})
        self.reply(404, {"error": "not found"})

    def do_DELETE(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        user = self.user()
        if user is None:
            return self.reply(401, {"error": "unauthorized"})
        with LOCK:
            if parts == ["Videos", "ActiveEncodings"]:
                ENCODINGS[:] = [e for e in ENCODINGS if (e["DeviceId"], e["PlaySessionId"]) != (query.get("DeviceId"), query.get("PlaySessionId"))]
                return self.reply(204, b"")
            if len(parts) == 4 and parts[0] == "Users" and parts[2] == "FavoriteItems":
                USER_DATA.setdefault((user, parts[3]), {})["favorite"] = False
                return self.reply(200, {"IsFavorite": False})
        self.reply(404, {"error": "not found"})


if __name__ == "__main__":
    backend.serve(Emby)
