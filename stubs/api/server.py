#!/usr/bin/env python3
"""Stand-in for the outside servers the app talks to, for running and testing the app on this machine:
the TV service's REST API (everything under /api/v4.0/), its sign-in server (auth info, OAuth device
codes and tokens, dealer codes, logout), the stream servers (HLS playlists and segments behind the watch
URLs, fast-seek screenshots), the watcher that records play positions, picture URLs, and the update
server (update feed and APK).

Start: python3 stubs/api/server.py PORT stubs/api/data.json
Binds 127.0.0.1 only; Python 3 standard library only. Every answer is computed from the data file and
from what earlier requests changed (bookmarks, favourites, votes, tokens, bindings, watcher records),
which lives in memory until the server stops. URLs in answers name the host and port the request came
to (its Host header).
"""

import datetime
import io
import json
import re
import secrets
import struct
import sys
import threading
import time
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

DAY = 86400
EPOCH_ORDINAL = datetime.date(1970, 1, 1).toordinal()
SEGMENT = 10          # seconds per HLS segment
LIVE_WINDOW = 6       # segments in a live playlist
PREVIEW_SEGMENTS = 3  # a preview plays 30 s
SORT_KEYS = {
    "on_air": lambda s, m: m["on_air"],
    "simple_name": lambda s, m: m["name"].casefold().replace("ё", "е"),
    "precalc_rating": lambda s, m: m["rating"],
    "sort_by_star": lambda s, m: s.mark(m["id"])["total"],
    "series_num": lambda s, m: m.get("series_num", 0),
}


class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status = status
        self.body = body


def not_found():
    return HttpError(404, {"error": "not_found"})


def bad_param(name):
    return HttpError(400, {"error": "invalid_parameter", "parameter": name})


def int_param(p, name, default=None):
    v = opt_int(p, name)
    if v is None:
        if default is None:
            raise bad_param(name)
        return default
    return v


def opt_int(p, name):
    v = p.get(name)
    if v is None or v == "":
        return None
    try:
        return int(v)
    except ValueError:
        raise bad_param(name)


def flag(p, name):
    return p.get(name, "").lower() in ("1", "true", "yes")


def png(width, height, rgb):
    """A one-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def colour(n):
    return ((n * 67) % 200 + 40, (n * 131) % 200 + 40, (n * 29) % 200 + 40)


def ts_segment(seq):
    """Two MPEG-TS null packets (PID 0x1FFF), the sequence number in the payload."""
    packet = b"\x47\x1f\xff\x10" + str(seq).encode().ljust(184, b"\xff")
    return packet * 2


class State:
    def __init__(self, data):
        self.d = data
        self.started = int(time.time())
        self.media = {}
        for m in data["media"]:
            m = dict(m)
            m["on_air"] = self.started - m.pop("days_ago") * DAY
            self.media[m["id"]] = m
        self.children = {}
        for m in self.media.values():
            if "parent" in m:
                self.children.setdefault(m["parent"], []).append(m)
        for kids in self.children.values():
            kids.sort(key=lambda m: m["series_num"])
        self.top = [m for m in self.media.values() if "parent" not in m]
        self.votes = {m["id"]: list(m["votes"]) for m in self.media.values()}
        self.user_votes = {}
        self.channels = {c["id"]: c for c in data["channels"]}
        self.genres = {g["id"]: g for g in data["genres"]}
        self.dealers = {d["id"]: d for d in data["dealers"]}
        self.folders = {f["id"]: f for f in data["folders"]}
        self.zones = {z["tz_name"]: z for z in data["timezones"]}
        self.live = {c["id"]: c for c in data["live_channels"]}
        self.users = {u["id"]: u for u in data["users"]}
        self.by_name = {u["username"]: u for u in data["users"]}
        self.bookmarks = {u["id"]: {int(f): list(ids) for f, ids in u.get("bookmarks", {}).items()}
                          for u in data["users"]}
        self.history = {u["id"]: list(u.get("history", [])) for u in data["users"]}
        self.watch_status = {u["id"]: {int(k): v for k, v in u.get("watch_status", {}).items()}
                             for u in data["users"]}
        self.favorites = {u["id"]: list(u.get("favorites", [])) for u in data["users"]}
        self.access = {}   # access token -> (user id, expiry)
        self.refresh = {}  # refresh token -> user id
        for u in data["users"]:
            if u.get("expired_access_token"):
                self.access[u["expired_access_token"]] = (u["id"], 0)
            if u.get("refresh_token"):
                self.refresh[u["refresh_token"]] = u["id"]
        self.bindings = dict(data.get("bound_devices", {}))  # device id -> user id
        self.device_codes = {}   # device code -> {"device_id", "polls"}
        self.streams = {}        # stream token -> {"kind", "id", "user", "created", "preview"}
        self.watcher = []
        for c in self.live.values():
            if c["tz"] not in self.zones:
                raise SystemExit("live channel %d: zone %s is not in timezones" % (c["id"], c["tz"]))

    # ---- users and tokens

    def issue_tokens(self, uid):
        a, r = secrets.token_hex(16), secrets.token_hex(16)
        self.access[a] = (uid, time.time() + self.d.get("access_token_ttl", 3600))
        self.refresh[r] = uid
        return a, r

    def user_with_tokens(self, uid):
        a, r = self.issue_tokens(uid)
        return {"id": uid, "username": self.users[uid]["username"], "access_token": a, "refresh_token": r}

    def token_user(self, headers):
        auth = headers.get("Authorization", "")
        if auth.startswith("Bearer "):
            entry = self.access.get(auth[7:].strip())
            if entry and entry[1] > time.time():
                return entry[0]
        return None

    def dealer_json(self, did):
        return dict(self.dealers[did])

    # ---- media

    def mark(self, mid):
        count, total = self.votes[mid]
        return {"count": count, "total": int(total / count / 2 + 0.5) if count else 0}

    def media_json(self, m, uid, host):
        mid = m["id"]
        kids = self.children.get(mid, [])
        o = {"id": mid, "name": m["name"], "short_name": m.get("short_name", m["name"]),
             "description": m.get("description", ""), "rating": m["rating"], "duration": m["duration"],
             "year": m["year"], "on_air": m["on_air"], "thumb": "%s/img/media/%d.png" % (host, mid),
             "tag": m.get("tag", ""), "type": "Container" if kids else "MediaObject",
             "children_count": len(kids), "channel": dict(self.channels[m["channel"]]),
             "files": m.get("files", self.d["default_files"]), "mark": self.mark(mid),
             "watch_status": self.watch_status.get(uid, {}).get(mid, "NOT_WATCHED"),
             "series_num": m.get("series_num", 0)}
        if "parent" in m:
            o["parent"] = m["parent"]
            sibs = self.children[m["parent"]]
            i = sibs.index(m)
            if i > 0:
                o["prev_item"] = sibs[i - 1]["id"]
            if i < len(sibs) - 1:
                o["next_item"] = sibs[i + 1]["id"]
        return o

    def get_media(self, mid):
        m = self.media.get(mid)
        if m is None:
            raise not_found()
        return m

    def genre_tree(self, gid):
        ids = {gid}
        for g in self.d["genres"]:
            if g.get("parent") in ids and g["id"] not in ids:
                ids |= self.genre_tree(g["id"])
        return ids

    def catalogue(self, p, new_only):
        items = list(self.top)
        if new_only:
            since = time.time() - self.d["new_days"] * DAY
            items = [m for m in items if m["on_air"] >= since]
        ch = opt_int(p, "channel")
        if ch is not None:
            items = [m for m in items if m["channel"] == ch]
        g = opt_int(p, "genre")
        if g is not None:
            if g not in self.genres:
                raise not_found()
            tree = self.genre_tree(g)
            items = [m for m in items if tree & set(m["genres"])]
        letter = p.get("letter", "")
        if letter == "EN":
            items = [m for m in items if re.match(r"[A-Za-z]", m["name"])]
        elif letter == "NUM":
            items = [m for m in items if m["name"][:1].isdigit()]
        elif letter:
            items = [m for m in items if m["name"][:1].casefold() == letter.casefold()]
        return self.sorted(items, p, "on_air")

    def sorted(self, items, p, default):
        field = p.get("sort") or default
        if field not in SORT_KEYS:
            raise bad_param("sort")
        direction = p.get("dir") or "desc"
        if direction not in ("asc", "desc"):
            raise bad_param("dir")
        key = SORT_KEYS[field]
        items = sorted(items, key=lambda m: m["id"])
        return sorted(items, key=lambda m: key(self, m), reverse=direction == "desc")

    def page(self, items, p, uid, host):
        page = int_param(p, "page", 1)
        per = int_param(p, "per_page", 20)
        if page < 1:
            raise bad_param("page")
        if per < 1:
            raise bad_param("per_page")
        count = len(items)
        pages = max(1, -(-count // per))
        chunk = items[(page - 1) * per:page * per]
        return {"data": {"pagination": {"page": page, "pages": pages, "per_page": per, "count": count,
                                        "has_next": page < pages, "has_prev": page > 1},
                         "media": [self.media_json(m, uid, host) for m in chunk]}}

    def ids(self, ids):
        return [self.media[i] for i in ids if i in self.media]

    # ---- live

    def zone(self, name):
        z = self.zones.get(name)
        if z is None:
            raise bad_param("tz")
        return z

    def day_shows(self, ch, day):
        """Shows of one day of the channel's own wall clock (day = days since 1970), as
        (wall start, wall finish, template), wall times counted in seconds as if the clock were UTC."""
        t, end, i = day * DAY, (day + 1) * DAY, 0
        shows = ch["shows"]
        while t < end:
            tpl = shows[i % len(shows)]
            fin = min(t + tpl[1] * 60, end)
            yield t, fin, tpl
            t, i = fin, i + 1

    def schedule(self, ch, zone, day, now):
        """The shows starting on `day` (days since 1970) in the zone's wall clock, in Unix seconds at the
        time they play there: a zone behind the channel's own zone gets the channel delayed by the
        difference (same wall-clock times), a zone ahead sees it live."""
        c = self.zones[ch["tz"]]["utc_offset"]
        u = zone["utc_offset"]
        delay = max(0, c - u)
        shift = max(0, u - c)
        out = []
        for cday in (day - 1, day):
            for ws, wf, tpl in self.day_shows(ch, cday):
                if day * DAY <= ws + shift < (day + 1) * DAY:
                    start, finish = ws - c + delay, wf - c + delay
                    out.append({"media_id": ch["id"] * 10 ** 8 + ws // 60, "start_time": start,
                                "finish_time": finish, "name": tpl[0], "rating": tpl[2],
                                "current_show": start <= now < finish})
        return out

    def current_show(self, ch, zone, now):
        today = (now + zone["utc_offset"]) // DAY
        for day in (today - 1, today):
            for s in self.schedule(ch, zone, day, now):
                if s["current_show"]:
                    return {"title": s["name"], "start_time": s["start_time"], "end_time": s["finish_time"]}
        return None

    def live_json(self, ch, uid, zone, host, now):
        o = {"id": ch["id"], "name": ch["name"], "allowed": ch.get("allowed", True),
             "favorite": ch["id"] in self.favorites.get(uid, []), "format": "mp4",
             "thumb": "%s/img/live/%d.png" % (host, ch["id"]), "min_allowed_tz_name": ch["tz"],
             "files": ch.get("files", self.d["default_files"]),
             "allowed_schedule_offset_before": self.d["replay_window"][0],
             "allowed_schedule_offset_after": self.d["replay_window"][1]}
        cur = self.current_show(ch, zone, now)
        if cur:
            o["current_show"] = cur
        return o

    def get_live(self, cid):
        ch = self.live.get(cid)
        if ch is None:
            raise not_found()
        return ch

    # ---- streams

    def stream_token(self, prefix, kind, oid, uid, preview=False):
        tok = "%s_%d_%d_%s" % (prefix, oid, uid, secrets.token_hex(6))
        self.streams[tok] = {"kind": kind, "id": oid, "user": uid, "created": time.time(), "preview": preview}
        return tok

    def check_stream(self, tok, kind=None, oid=None):
        s = self.streams.get(tok or "")
        if (s is None or time.time() - s["created"] > self.d.get("stream_token_ttl", 3600)
                or (kind is not None and (s["kind"], s["id"]) != (kind, oid))):
            raise HttpError(403, {"error": "token_expired"})
        return s


class App:
    """Routes: (methods, pattern, handler, needs a Bearer token)."""

    def __init__(self, state):
        self.s = state
        api = r"^/api/v4\.0/"
        lists = "editors_choice|featured|top100|top7|last_arrivals|watched_now|personal_recs|history"
        self.routes = [
            ("GET", api + r"media/(%s)\.json$" % lists, self.media_list, True),
            ("GET", api + r"media/search\.json$", self.search, True),
            ("GET", api + r"media/(archive|new_arrivals)\.json$", self.archive, True),
            ("GET", api + r"media/(\d+)/children\.json$", self.children, True),
            ("GET", api + r"media/(\d+)\.json$", self.media_one, True),
            ("GET", api + r"media/(\d+)/watch_url\.json$", self.watch_url, True),
            ("POST", api + r"media/(\d+)/vote\.json$", self.vote, True),
            ("GET", api + r"bookmarks/items\.json$", self.bookmark_items, True),
            ("GET", api + r"bookmarks/folders\.json$", self.bookmark_folders, True),
            (("GET", "POST", "DELETE"), api + r"bookmarks/items/(\d+)\.json$", self.bookmark, True),
            ("GET", api + r"channels\.json$", self.channel_list, True),
            ("GET", api + r"genres\.json$", self.genre_list, True),
            ("GET", api + r"live/categories\.json$", self.live_categories, True),
            ("GET", api + r"live/channels\.json$", self.live_channels, True),
            ("GET", api + r"live/channels/(\d+)/schedule\.json$", self.live_schedule, True),
            ("GET", api + r"live/channels/(\d+)/watch_url\.json$", self.live_watch_url, True),
            (("POST", "DELETE"), api + r"live/favorites/(\d+)\.json$", self.favorite, True),
            ("GET", api + r"message\.json$", self.message, False),
            ("GET", api + r"device/settings\.json$", self.settings, False),
            ("GET", api + r"user/info\.json$", self.user_info, True),
            ("POST", api + r"user/logout\.json$", self.logout, True),
            ("POST", api + r"auth/info\.json$", self.auth_info, False),
            ("POST", api + r"oauth/device_code\.json$", self.device_code, False),
            ("POST", api + r"oauth/token\.json$", self.token, False),
            ("POST", api + r"auth/dealer_login\.json$", self.dealer_login, False),
            ("GET", r"^/(hls2?)/(vod|live)/(\d+)\.m3u8$", self.playlist, False),
            ("GET", r"^/(hls2?)/(vod|live)/(\d+)/(\d+)\.ts$", self.segment, False),
            ("GET", r"^/(CH\d{3})/(\d{8})/(\d{2})/(\d+)\.jpg$", self.screenshot, False),
            ("GET", r"^/img/(media|live)/(\d+)\.png$", self.image, False),
            ("GET", r"^/app/(live)/240x150/(\d+)\.png$", self.image, False),
            (("GET", "POST"), r"^/watcher/status\.json$", self.watcher, False),
            ("GET", r"^/update/updates\.json$", self.update_feed, False),
            ("GET", r"^/update/fenbevan_([0-9.]+)\.apk$", self.update_apk, False),
        ]

    def handle(self, method, path, p, headers, host):
        """Returns (status, content type, body bytes)."""
        allowed = False
        for methods, pattern, fn, auth in self.routes:
            m = re.match(pattern, path)
            if not m:
                continue
            if method not in (methods if isinstance(methods, tuple) else (methods,)):
                allowed = True
                continue
            uid = self.s.token_user(headers)
            if auth and uid is None:
                raise HttpError(401, {"error": "invalid_token"})
            req = {"method": method, "p": p, "uid": uid, "host": host}
            out = fn(req, *m.groups())
            if isinstance(out, tuple):
                return out
            return 200, "application/json; charset=utf-8", json.dumps(out, ensure_ascii=False).encode("utf-8")
        if allowed:
            raise HttpError(405, {"error": "method_not_allowed"})
        raise not_found()

    # ---- media

    def media_list(self, r, name):
        s, uid = self.s, r["uid"]
        if name in ("editors_choice", "featured", "watched_now"):
            items = s.ids(s.d["lists"][name])
        elif name == "personal_recs":
            items = s.ids(s.users[uid].get("recs", []))
        elif name == "history":
            items = s.ids(s.history[uid])
        elif name in ("top100", "top7"):
            items = sorted(s.top, key=lambda m: (-m["rating"], -s.mark(m["id"])["count"], m["id"]))
            items = items[:100 if name == "top100" else 7]
        else:  # last_arrivals
            items = sorted(s.top, key=lambda m: (-m["on_air"], m["id"]))
        return s.page(items, r["p"], uid, r["host"])

    def search(self, r):
        q = r["p"].get("q", "").strip().casefold()
        items = [m for m in self.s.top if q and q in m["name"].casefold()]
        items.sort(key=lambda m: (m["name"].casefold(), m["id"]))
        return self.s.page(items, r["p"], r["uid"], r["host"])

    def archive(self, r, which):
        items = self.s.catalogue(r["p"], which == "new_arrivals")
        return self.s.page(items, r["p"], r["uid"], r["host"])

    def children(self, r, mid):
        self.s.get_media(int(mid))
        items = self.s.sorted(self.s.children.get(int(mid), []), r["p"], "series_num")
        return self.s.page(items, r["p"], r["uid"], r["host"])

    def media_one(self, r, mid):
        return {"data": self.s.media_json(self.s.get_media(int(mid)), r["uid"], r["host"])}

    def watch_url(self, r, mid):
        m = self.s.get_media(int(mid))
        p = r["p"]
        tok = self.s.stream_token("vod", "vod", m["id"], r["uid"], flag(p, "preview"))
        prefix = "hls2" if flag(p, "other_server") else "hls"
        return {"data": {"url": "%s/%s/vod/%d.m3u8?u=%s&offset=0" % (r["host"], prefix, m["id"], quote(tok))}}

    def vote(self, r, mid):
        mid = int(mid)
        self.s.get_media(mid)
        mark = int_param(r["p"], "mark")
        if not 1 <= mark <= 10:
            raise bad_param("mark")
        v = self.s.votes[mid]
        old = self.s.user_votes.get((r["uid"], mid))
        if old is None:
            v[0] += 1
        else:
            v[1] -= old
        v[1] += mark
        self.s.user_votes[(r["uid"], mid)] = mark
        return {"data": self.s.mark(mid)}

    # ---- bookmarks

    def bookmark_items(self, r):
        marks = self.s.bookmarks[r["uid"]]
        folder = opt_int(r["p"], "folder")
        if folder is None:
            ids = []
            for f in self.s.folders:
                ids += [i for i in marks.get(f, []) if i not in ids]
        elif folder in self.s.folders:
            ids = marks.get(folder, [])
        else:
            raise not_found()
        return self.s.page(self.s.ids(ids), r["p"], r["uid"], r["host"])

    def bookmark_folders(self, r):
        marks = self.s.bookmarks[r["uid"]]
        return {"data": {"folders": [{"id": f["id"], "title": f["title"], "items_count": len(marks.get(f["id"], []))}
                                     for f in self.s.d["folders"]]}}

    def bookmark(self, r, mid):
        mid = int(mid)
        self.s.get_media(mid)
        marks = self.s.bookmarks[r["uid"]]
        if r["method"] == "GET":
            if any(mid in ids for ids in marks.values()):
                return {"data": {"bookmarked": True}}
            raise not_found()
        if r["method"] == "POST":
            folder = opt_int(r["p"], "folder")
            if folder is None:
                folder = self.s.d["folders"][0]["id"]
            elif folder not in self.s.folders:
                raise not_found()
            ids = marks.setdefault(folder, [])
            if mid not in ids:
                ids.insert(0, mid)
        else:
            for ids in marks.values():
                if mid in ids:
                    ids.remove(mid)
        return {"data": {}}

    # ---- catalogue lists

    def channel_list(self, r):
        return {"data": [dict(c) for c in self.s.d["channels"]]}

    def genre_list(self, r):
        s, p = self.s, r["p"]
        parent = opt_int(p, "parent")
        if parent is not None and parent not in s.genres:
            raise not_found()
        base = {k: v for k, v in p.items() if k == "channel"}
        new_only = flag(p, "new_only")
        out = []
        for g in s.d["genres"]:
            if g.get("parent") != parent:
                continue
            count = len(s.catalogue(dict(base, genre=str(g["id"])), new_only))
            if count:
                out.append({"id": g["id"], "name": g["name"], "count": count})
        return {"data": out}

    # ---- live

    def live_categories(self, r):
        return {"data": [dict(c) for c in self.s.d["live_categories"]]}

    def live_channels(self, r):
        zone = self.s.zone(r["p"].get("tz") or "Europe/Moscow")
        cat = opt_int(r["p"], "category")
        now = int(time.time())
        return {"data": [self.s.live_json(c, r["uid"], zone, r["host"], now) for c in self.s.d["live_channels"]
                         if cat is None or c["category"] == cat]}

    def live_schedule(self, r, cid):
        ch = self.s.get_live(int(cid))
        zone = self.s.zone(r["p"].get("tz") or "Europe/Moscow")
        now = int(time.time())
        date = r["p"].get("date")
        if date:
            try:
                day = datetime.date.fromisoformat(date).toordinal() - EPOCH_ORDINAL
            except ValueError:
                raise bad_param("date")
        else:
            day = (now + zone["utc_offset"]) // DAY
        body = json.dumps(self.s.schedule(ch, zone, day, now), ensure_ascii=False).encode("utf-8")
        return 200, "application/json; charset=utf-8", body

    def live_watch_url(self, r, cid):
        ch = self.s.get_live(int(cid))
        p = r["p"]
        if p.get("tz"):
            self.s.zone(p["tz"])
        if not ch.get("allowed", True):
            raise HttpError(403, {"error": "not_allowed"})
        offset = opt_int(p, "offset") or 0
        if offset < 0:
            raise bad_param("offset")
        tok = self.s.stream_token(ch["alias"], "live", ch["id"], r["uid"])
        prefix = "hls2" if flag(p, "other_server") else "hls"
        return {"data": {"url": "%s/%s/live/%d.m3u8?u=%s&offset=%d" % (r["host"], prefix, ch["id"], quote(tok), offset)}}

    def favorite(self, r, cid):
        ch = self.s.get_live(int(cid))
        favs = self.s.favorites[r["uid"]]
        if r["method"] == "POST":
            if ch["id"] not in favs:
                favs.append(ch["id"])
        elif ch["id"] in favs:
            favs.remove(ch["id"])
        return {"data": {}}

    # ---- service

    def message(self, r):
        return {"data": dict(self.s.d["message"])}

    def settings(self, r):
        w = dict(self.s.d["watcher"], url="%s/watcher/status.json" % r["host"])
        return {"data": {"timezones": [dict(z) for z in self.s.d["timezones"]], "watcher": w}}

    def user_info(self, r):
        u = self.s.users[r["uid"]]
        o = {k: u[k] for k in ("username", "safe_email", "plan_name", "plan_status", "balance")}
        if "limitation_live_recording" in u:
            o["limitation_live_recording"] = u["limitation_live_recording"]
        if "dealer" in u:
            o["dealer"] = self.s.dealer_json(u["dealer"])
        return {"data": o}

    def logout(self, r):
        s, uid = self.s, r["uid"]
        for t in [t for t, e in s.access.items() if e[0] == uid]:
            del s.access[t]
        for t in [t for t, u in s.refresh.items() if u == uid]:
            del s.refresh[t]
        dev = r["p"].get("device_id")
        if dev in s.bindings:
            del s.bindings[dev]
        return {"code": "ok"}

    # ---- sign-in

    def auth_info(self, r):
        s = self.s
        dev = r["p"].get("device_id")
        if not dev:
            raise HttpError(400, {"error": "invalid_request", "error_description": "device_id missing"})
        out = {"code": "ok", "dealer": s.dealer_json(s.d["devices"].get(dev, s.d["default_dealer"]))}
        if dev in s.bindings:
            out["user"] = s.user_with_tokens(s.bindings[dev])
        return out

    def device_code(self, r):
        dev = r["p"].get("device_id")
        if not dev:
            raise HttpError(400, {"error": "invalid_request", "error_description": "device_id missing"})
        code = secrets.token_hex(16)
        user_code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
        self.s.device_codes[code] = {"device_id": dev, "polls": 0}
        return {"device_code": code, "user_code": user_code}

    def token(self, r):
        s, p = self.s, r["p"]
        grant = p.get("grant_type")
        if grant == "device_code":
            entry = s.device_codes.get(p.get("code", ""))
            if entry is None:
                raise HttpError(400, {"error": "invalid_grant", "error_description": "Неизвестный или использованный код"})
            entry["polls"] += 1
            if entry["polls"] <= 2:
                return {"error": "authorization_pending", "error_description": "Код ещё не подтверждён"}
            del s.device_codes[p["code"]]
            uid = s.d["device_code_user"]
            s.bindings[p.get("device_id") or entry["device_id"]] = uid
        elif grant == "refresh_token":
            uid = s.refresh.get(p.get("refresh_token", ""))
            if uid is None:
                raise HttpError(400, {"error": "invalid_grant", "error_description": "Недействительный refresh token"})
        else:
            raise HttpError(400, {"error": "unsupported_grant_type", "error_description": "Неизвестный grant_type"})
        a, t = s.issue_tokens(uid)
        return {"access_token": a, "refresh_token": t, "token_type": "bearer",
                "expires_in": s.d.get("access_token_ttl", 3600)}

    def dealer_login(self, r):
        s, p = self.s, r["p"]
        name = s.d["dealer_codes"].get(p.get("code", ""))
        if name is None:
            return {"code": "invalid_code"}
        uid = s.by_name[name]["id"]
        if p.get("device_id"):
            s.bindings[p["device_id"]] = uid
        return {"code": "ok", "user": s.user_with_tokens(uid)}

    # ---- streams, pictures, watcher, updates

    def playlist(self, r, prefix, kind, oid):
        oid = int(oid)
        tok = r["p"].get("u")
        st = self.s.check_stream(tok, kind, oid)
        q = "?u=" + quote(tok)
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT]
        if kind == "vod":
            m = self.s.get_media(oid)
            n = PREVIEW_SEGMENTS if st["preview"] else max(1, -(-m["duration"] // SEGMENT))
            lines += ["#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MEDIA-SEQUENCE:0"]
            for i in range(n):
                dur = min(SEGMENT, m["duration"] - i * SEGMENT) if not st["preview"] else SEGMENT
                lines += ["#EXTINF:%d.0," % max(1, dur), "%d/%d.ts%s" % (oid, i, q)]
            lines.append("#EXT-X-ENDLIST")
        else:
            offset = opt_int(r["p"], "offset") or 0
            last = (int(time.time()) - offset) // SEGMENT
            lines.append("#EXT-X-MEDIA-SEQUENCE:%d" % (last - LIVE_WINDOW + 1))
            for seq in range(last - LIVE_WINDOW + 1, last + 1):
                lines += ["#EXTINF:%d.0," % SEGMENT, "%d/%d.ts%s" % (oid, seq, q)]
        return 200, "application/vnd.apple.mpegurl", ("\n".join(lines) + "\n").encode()

    def segment(self, r, prefix, kind, oid, seq):
        self.s.check_stream(r["p"].get("u"), kind, int(oid))
        return 200, "video/mp2t", ts_segment(int(seq))

    def screenshot(self, r, alias, day, hour, ts):
        if alias not in {c["alias"] for c in self.s.live.values()}:
            raise not_found()
        self.s.check_stream(r["p"].get("u"))
        return 200, "image/png", png(160, 90, colour(int(ts) // 60))

    def image(self, r, kind, oid):
        oid = int(oid)
        if kind == "media":
            self.s.get_media(oid)
        else:
            self.s.get_live(oid)
        return 200, "image/png", png(160, 90, colour(oid + (0 if kind == "media" else 50)))

    def watcher(self, r):
        s = self.s
        if r["method"] == "GET":
            return {"data": list(s.watcher)}
        p = r["p"]
        pp = p.get("pp_name")
        if not pp:
            raise bad_param("pp_name")
        sec = int_param(p, "sec")
        rec = {"pp_name": pp, "sec": sec, "time": int(time.time())}
        st = s.streams.get(pp)
        if st:
            rec["user_id"] = st["user"]
            if st["kind"] == "vod":
                mid = st["id"]
                rec["media_id"] = mid
                done = sec >= s.media[mid]["duration"] * 0.9
                s.watch_status[st["user"]][mid] = "WATCHED" if done else "STARTED"
                hist = s.history[st["user"]]
                if mid in hist:
                    hist.remove(mid)
                hist.insert(0, mid)
            else:
                rec["live_channel_id"] = st["id"]
        s.watcher.append(rec)
        return {"code": "ok"}

    def update_feed(self, r):
        v = self.s.d["update_version"]
        return {"id": "com.fenbevan.android", "version": v, "url": "%s/update/fenbevan_%s.apk" % (r["host"], v)}

    def update_apk(self, r, version):
        if version != self.s.d["update_version"]:
            raise not_found()
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            z.writestr("stand-in.txt", "Stand-in update package, version %s\n" % version)
        return 200, "application/vnd.android.package-archive", buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    app = None
    lock = threading.Lock()

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def dispatch(self, method):
        url = urlsplit(self.path)
        p = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if body and "x-www-form-urlencoded" in self.headers.get("Content-Type", "x-www-form-urlencoded"):
            p.update({k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()})
        host = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        try:
            with self.lock:
                status, ctype, data = self.app.handle(method, url.path, p, self.headers, host)
        except HttpError as e:
            status, ctype = e.status, "application/json; charset=utf-8"
            data = json.dumps(e.body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code="-", size="-"):
        sys.stderr.write("%s %s %s\n" % (self.command, self.path, code))

    def log_message(self, fmt, *args):
        sys.stderr.write((fmt % args) + "\n")


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: server.py PORT DATA.json")
    port = int(sys.argv[1])
    with open(sys.argv[2], encoding="utf-8") as f:
        Handler.app = App(State(json.load(f)))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("API stand-in listening on http://127.0.0.1:%d/api/v4.0/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
