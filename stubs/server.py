#!/usr/bin/env python3
# Stand-in for every server the app calls (backend config, KuGou, rilds, QQ Music, Jamendo,
# chiasenhac, Kuwo, myfreemp3juices, YouTube, Google suggestions, Bmob): one local HTTP server that
# tells them apart by the Host header and answers from catalog.json and config.json, in the
# shapes the app's parsers read (see README.md).
# Usage: python3 stubs/server.py --port 8089 [--store FILE]
import argparse
import hashlib
import html
import json
import math
import os
import struct
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote_plus, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    SONGS = json.load(f)["songs"]
BY_ID = {s["id"]: s for s in SONGS}

BASE = ""
STORE = None
BMOB = {}
BMOB_LOCK = threading.Lock()


def search(q):
    q = q.strip().lower()
    if not q:
        return []
    return [s for s in SONGS if q in s["title"].lower() or q in s["artist"].lower()]


def find(key, value):
    for s in SONGS:
        if s[key] == value:
            return s
    return None


def audio_url(s):
    return "%s/audio/%s.mp3" % (BASE, s["id"])


def cover_url(s):
    return "%s/cover/%s.png" % (BASE, s["id"])


def num(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def wav(seconds):
    # 8 kHz, 8-bit unsigned, mono: a quiet 400 Hz tone (20 samples a period).
    period = bytes(128 + int(12 * math.sin(2 * math.pi * k / 20)) for k in range(20))
    data = period * (seconds * 8000 // 20)
    header = b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
    header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
    header += b"data" + struct.pack("<I", len(data))
    return header + data


def png(s):
    r, g, b = hashlib.md5(s["id"].encode()).digest()[:3]
    rows = b"".join(b"\x00" + bytes((r, g, b)) * 16 for _ in range(16))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def js(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False)


def text(body, status=200, ctype="text/plain; charset=utf-8"):
    return status, ctype, body


NOT_FOUND = (404, "text/plain; charset=utf-8", "not found")


def kugou_search(path, p):
    if path != "/api/v3/search/song":
        return NOT_FOUND
    size, page = num(p.get("pagesize"), 20), num(p.get("page"), 1)
    rows = search(p.get("keyword", ""))[(page - 1) * size:page * size]
    return js({"status": 1, "data": {"info": [
        {"songname": s["title"], "singername": s["artist"], "timeLength": s["duration"], "hash": s["kg"],
         "extra": {"hash320": ""}, "error": "", "album_id": s["kg_album"]} for s in rows]}})


def kugou_play(path, p):
    if path != "/yy/index.php" or p.get("r") != "play/getdata":
        return NOT_FOUND
    s = find("kg", p.get("hash", "").upper())
    if s is None or s["kg_album"] != p.get("album_id"):
        return js({"status": 0, "err_code": 20010, "data": []})
    return js({"status": 1, "err_code": 0, "data": {
        "hash": s["kg"], "song_name": s["title"], "author_name": s["artist"],
        "img": cover_url(s), "play_url": audio_url(s)}})


def kugou_tracker(path, p):
    if path != "/i/v2/":
        return NOT_FOUND
    h = p.get("hash", "")
    s = find("kg", h.upper())
    if s is None or p.get("key") != hashlib.md5((h + "kgcloudv2").encode()).hexdigest():
        return js({"status": 0, "error": "hash or key error"})
    return js({"status": 1, "url": [audio_url(s)]})


def rilds(path, p):
    prefix = "/song/215526588-"
    if not path.startswith(prefix):
        return NOT_FOUND
    items = "".join(
        '<li><div class="playlist-name"><span class="playlist-name-title"><a href="#"><em>%s</em></a></span>'
        ' - <span class="playlist-name-artist"><a href="#">%s</a></span></div>'
        '<div class="playlist-btn"><a class="playlist-play" href="#" data-url="%s">Play</a></div></li>\n'
        % (html.escape(s["title"]), html.escape(s["artist"]), html.escape(audio_url(s)))
        for s in search(path[len(prefix):].rstrip("/")))
    return text('<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>rilds</title></head><body>\n'
                '<ul class="playlist">\n%s</ul>\n</body></html>\n' % items, ctype="text/html; charset=utf-8")


def qq(path, p):
    if path != "/soso/fcgi-bin/client_search_cp":
        return NOT_FOUND
    size, page = num(p.get("n"), 20), num(p.get("p"), 1)
    found = search(p.get("w", ""))
    rows = found[(page - 1) * size:page * size]
    return js({"code": 0, "data": {"song": {"curpage": page, "curnum": len(rows), "totalnum": len(found), "list": [
        {"mid": s["qq"], "title": s["title"], "singer": {"name": s["artist"]}} for s in rows]}}})


def jamendo(path, p):
    if path.rstrip("/") != "/v3.0/tracks":
        return NOT_FOUND
    limit, offset = num(p.get("limit"), 20), num(p.get("offset"), 0)
    q = p.get("namesearch", "")
    rows = search(q)[offset:offset + limit]
    nxt = ("https://api.jamendo.com/v3.0/tracks/?client_id=%s&format=json&limit=%d&order=downloads_total"
           "&include=stats&imagesize=200&groupby=artist_id&namesearch=%s&offset=%d"
           % (quote(p.get("client_id", "")), limit, quote(q), offset + limit))
    return js({"headers": {"status": "success", "code": 0, "results_count": len(rows), "next": nxt}, "results": [
        {"id": s["jmd"], "name": s["title"], "artist_name": s["artist"], "album_id": s["kg_album"],
         "album_name": s["album"], "album_image": cover_url(s), "audio": audio_url(s)} for s in rows]})


def csn_search(path, p):
    if path != "/search/real":
        return NOT_FOUND
    rows = search(p.get("q", ""))[:num(p.get("rows"), 50)]
    return js([{"music": {"data": [
        {"music_id": s["vn"], "music_title": s["title"], "music_artist": s["artist"]} for s in rows]}}])


def csn_listen(path, p):
    if path != "/api/listen.php":
        return NOT_FOUND
    s = find("vn", p.get("m", ""))
    if s is None:
        return js({"error": "music not found"})
    return js({"music_info": {"music_id": s["vn"], "music_title": s["title"], "music_artist": s["artist"],
                              "file_url": audio_url(s)}})


def kuwo_search(path, p):
    if path != "/r.s":
        return NOT_FOUND
    size, page = num(p.get("rn"), 20), num(p.get("pn"), 0)
    found = search(p.get("all", ""))
    rows = found[page * size:(page + 1) * size]
    if p.get("mobi") == "1":
        items = [{"MUSICRID": "MUSIC_" + s["kw"], "SONGNAME": s["title"], "ARTIST": s["artist"],
                  "DURATION": str(s["duration"]), "MVPIC": ""} for s in rows]
    else:
        items = [{"DC_TARGETID": s["kw"], "NAME": s["title"], "ARTIST": s["artist"], "ALBUMID": s["kg_album"]}
                 for s in rows]
    return js({"TOTAL": str(len(found)), "PN": str(page), "RN": str(size), "abslist": items})


def kuwo_anti(path, p):
    if path != "/anti.s":
        return NOT_FOUND
    rid = p.get("rid", "")
    s = find("kw", rid[len("MUSIC_"):]) if rid.startswith("MUSIC_") else None
    if s is None:
        return text("failed", 404)
    return text(audio_url(s))


def juices(path, p):
    if path != "/api/search.php":
        return NOT_FOUND
    size, page = num(p.get("count"), 300), num(p.get("page"), 0)
    found = search(p.get("q", ""))
    rows = [{"title": s["title"], "artist": s["artist"], "url": audio_url(s)}
            for s in found[page * size:(page + 1) * size]]
    return text("(%s);" % json.dumps({"response": [len(found)] + rows}, ensure_ascii=False),
                ctype="application/javascript; charset=utf-8")


def youtube(path, p):
    if path == "/results":
        page = num(p.get("page"), 1)
        found = search(p.get("search_query", ""))
        rows = found[(page - 1) * 5:page * 5]
        return js({"items": [{"id": s["yt"], "title": s["title"], "uploader": s["artist"], "duration": s["duration"],
                              "thumbnail": cover_url(s)} for s in rows],
                   "nextPage": page + 1 if page * 5 < len(found) else None})
    if path == "/watch":
        s = find("yt", p.get("v", ""))
        if s is None:
            return js({"error": "Video unavailable"}, 404)
        return js({"id": s["yt"], "title": s["title"], "uploader": s["artist"], "duration": s["duration"],
                   "audio": [{"url": audio_url(s), "format": "M4A", "bitrate": 128},
                             {"url": audio_url(s), "format": "WEBMA", "bitrate": 160}]})
    return NOT_FOUND


def suggest(path, p):
    if path != "/complete/search":
        return NOT_FOUND
    q = p.get("q", "")
    if not q.strip():
        return js([])
    names = []
    for s in SONGS:
        for name in (s["title"], s["artist"]):
            if q.strip().lower() in name.lower() and name not in names:
                names.append(name)
    return js([q, names[:10]])


def bmob(method, path, body):
    parts = path.strip("/").split("/")
    if len(parts) != 3 or parts[:2] != ["1", "classes"]:
        return NOT_FOUND
    cls = parts[2]
    if method == "GET":
        with BMOB_LOCK:
            return js({"results": list(BMOB.get(cls, []))})
    try:
        obj = json.loads(body.decode("utf-8"))
    except ValueError:
        obj = None
    if not isinstance(obj, dict):
        return js({"code": 107, "error": "invalid json"}, 400)
    obj["objectId"] = uuid.uuid4().hex[:10]
    obj["createdAt"] = time.strftime("%Y-%m-%d %H:%M:%S")
    with BMOB_LOCK:
        BMOB.setdefault(cls, []).append(obj)
        if STORE:
            with open(STORE, "a", encoding="utf-8") as f:
                f.write(json.dumps(obj, ensure_ascii=False) + "\n")
    return js({"objectId": obj["objectId"], "createdAt": obj["createdAt"]}, 201)


GET_HOSTS = {
    "msearchcdn.kugou.com": kugou_search,
    "wwwapi.kugou.com": kugou_play,
    "trackercdn.kugou.com": kugou_tracker,
    "rilds.com": rilds,
    "c.y.qq.com": qq,
    "api.jamendo.com": jamendo,
    "chiasenhac.vn": csn_search,
    "old.chiasenhac.vn": csn_listen,
    "search.kuwo.cn": kuwo_search,
    "antiserver.kuwo.cn": kuwo_anti,
    "www.youtube.com": youtube,
    "suggestqueries.google.com": suggest,
}


def params(query):
    return {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}


def own(path):
    if path == "/config":
        with open(os.path.join(HERE, "config.json"), encoding="utf-8") as f:
            return text(f.read(), ctype="application/json; charset=utf-8")
    for prefix, ext, make, ctype in (("/audio/", ".mp3", lambda s: wav(s["duration"]), "audio/mpeg"),
                                     ("/cover/", ".png", png, "image/png")):
        if path.startswith(prefix) and path.endswith(ext):
            s = BY_ID.get(path[len(prefix):-len(ext)])
            return (200, ctype, make(s)) if s else NOT_FOUND
    return None


class Handler(BaseHTTPRequestHandler):

    def route(self, method):
        url = urlsplit(self.path)
        path = unquote_plus(url.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        if method != "POST":
            answer = own(url.path)
            if answer:
                return answer
        if host == "api.bmob.cn":
            length = num(self.headers.get("Content-Length"), 0)
            return bmob(method, url.path, self.rfile.read(length) if method == "POST" else b"")
        if method == "POST" and host == "myfreemp3juices.cc":
            length = num(self.headers.get("Content-Length"), 0)
            return juices(url.path, params(self.rfile.read(length).decode("utf-8", "replace")))
        handler = GET_HOSTS.get(host)
        if method == "POST" or handler is None:
            return NOT_FOUND
        return handler(path, params(url.query))

    def answer(self, method):
        status, ctype, body = self.route("GET" if method == "HEAD" else method)
        if isinstance(body, str):
            body = body.encode("utf-8")
        try:
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if method != "HEAD":
                self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def do_GET(self):
        self.answer("GET")

    def do_HEAD(self):
        self.answer("HEAD")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, fmt, *args):
        pass


def main():
    global BASE, STORE
    ap = argparse.ArgumentParser(description="Stand-in server for the music app.")
    ap.add_argument("--port", type=int, default=8089)
    ap.add_argument("--store", help="file that posted Bmob objects are appended to, one JSON line each")
    args = ap.parse_args()
    BASE = "http://127.0.0.1:%d" % args.port
    STORE = args.store
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
