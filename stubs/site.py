#!/usr/bin/env python3
"""Stand-in for the video site's REST server (the real one can't be reached from here).

A small working replacement: it answers every call that com.telteza.app.Api makes, computing each
answer from site_data.json beside it, and serves its own plain posters, covers, inline images,
attachments and small real media (WAV clips, HLS playlists of silent MP3 frames).
Usage: python3 stubs/site.py [--port N]   (binds 127.0.0.1; prints "site listening on PORT")
"""
import json, os, random, re, struct, sys, urllib.request, wave, zlib, io
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs, quote

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "site_data.json"), encoding="utf-8"))
CATS, MOVIES, ARTICLES = DATA["categories"], DATA["movies"], DATA["articles"]
MOVIE_BY_ID = {m["id"]: m for m in MOVIES}
ARTICLE_BY_ID = {a["id"]: a for a in ARTICLES}
CRASHES = []


def cat_names(name):
    """A channel takes in its columns; a column or an unknown name stands for itself."""
    ids = [c["id"] for c in CATS if c["name"] == name and c["type"] != "art"]
    return {name} | {c["name"] for c in CATS if c["parentId"] in ids}


def categories():
    out = []
    for c in CATS:
        names = cat_names(c["name"]) if c["type"] != "art" else {c["name"]}
        out.append(dict(c, movieCount=sum(m["category"] in names for m in MOVIES) if c["type"] != "art" else 0,
                        articleCount=sum(a["category"] == c["name"] for a in ARTICLES) if c["type"] == "art" else 0))
    return {"categories": out}


def order(items, sort, seed, time_key):
    if sort == "rand":
        items = sorted(items, key=lambda x: x["id"])
        random.Random(seed).shuffle(items)
        return items
    key = {"views": "views", "rating": "rating"}.get(sort, time_key)
    return sorted(items, key=lambda x: (-x[key], x["id"]))


def page_of(items, q):
    page, size = max(1, int(q.get("page", "1") or 1)), max(1, int(q.get("pageSize", "20") or 20))
    return items[(page - 1) * size: page * size]


def movie_json(m, base):
    """A movie as the app reads it; direct stream links of this site go out as absolute addresses."""
    fix = lambda eps: [dict(e, url=base + e["url"] if e["url"].startswith("/hls/") else e["url"]) for e in eps]
    out = {k: v for k, v in m.items() if k != "tags"}
    if "episodes" in m:
        out["episodes"] = fix(m["episodes"])
    if "sources" in m:
        out["sources"] = [dict(s, episodes=fix(s["episodes"])) for s in m["sources"]]
    return out


def movies(q, base):
    items = MOVIES
    if q.get("category"):
        names = cat_names(q["category"])
        items = [m for m in items if m["category"] in names]
    if q.get("q"):
        items = [m for m in items if q["q"].lower() in m["title"].lower()]
    facets = {"areas": sorted({m["area"] for m in items}), "years": sorted({m["year"] for m in items}, reverse=True),
              "tags": sorted({t for m in items for t in m["tags"]})}
    for k in ("area", "year"):
        if q.get(k):
            items = [m for m in items if m[k] == q[k]]
    if q.get("tag"):
        items = [m for m in items if q["tag"] in m["tags"]]
    items = order(items, q.get("sort", ""), int(q.get("seed", "0") or 0), "updatedAt")
    return {"total": len(items), "items": [movie_json(m, base) for m in page_of(items, q)], "facets": facets}


def article_brief(a):
    return {k: v for k, v in a.items() if k not in ("content", "downloads")}


def articles(q):
    items = ARTICLES
    if q.get("category"):
        items = [a for a in items if a["category"] == q["category"]]
    if q.get("q"):
        items = [a for a in items if q["q"].lower() in a["title"].lower()]
    items = order(items, q.get("sort", ""), int(q.get("seed", "0") or 0), "createdAt")
    return {"total": len(items), "items": [article_brief(a) for a in page_of(items, q)]}


def png(name):
    """A small solid image whose colour comes from its name."""
    h = zlib.crc32(name.encode())
    rgb = bytes([64 + (h & 0x7F), 64 + (h >> 8 & 0x7F), 64 + (h >> 16 & 0x7F)])
    w, ht = 32, 24
    raw = b"".join(b"\0" + rgb * w for _ in range(ht))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, ht, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def wav(seconds=10.0, rate=8000):
    """Ten seconds of 8-bit mono silence."""
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(rate)
        w.writeframes(b"\x80" * int(rate * seconds))
    return buf.getvalue()


# One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes, all-zero side info.
MP3_SILENCE = b"\xff\xfb\x90\x64" + b"\0" * 413


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def relay(self, target):
        """Fetches an address on this machine only (a relative one is this site's own)."""
        if not target:
            return self.send(404, {"error": "no url"})
        u = urlsplit(target if "://" in target else self.base() + ("" if target.startswith("/") else "/") + target)
        if u.hostname not in ("127.0.0.1", "localhost", "::1"):
            return self.send(404, {"error": "not on this machine"})
        try:
            src = urllib.parse.urlunsplit(("http", u.netloc, u.path, u.query, ""))
            with urllib.request.urlopen(src, timeout=5) as r:
                body, ctype = r.read(), r.headers.get("Content-Type", "application/octet-stream")
            if body.startswith(b"#EXTM3U"):
                # A relayed playlist sends its segments through the relay too.
                body = "\n".join(l if not l.strip() or l.startswith("#") else
                                 "/api/hls?url=" + quote(urllib.parse.urljoin(src, l.strip()), safe="")
                                 for l in body.decode().split("\n")).encode()
            return self.send(200, body, ctype)
        except urllib.error.HTTPError as e:
            return self.send(e.code, e.read(), e.headers.get("Content-Type", "text/plain"))
        except Exception as e:
            return self.send(404, {"error": str(e)})

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        p = u.path
        m = re.fullmatch(r"/api/(movies|articles)/(\d+)", p)
        if p == "/api/categories":
            return self.send(200, categories())
        if p == "/api/movies":
            return self.send(200, movies(q, self.base()))
        if p == "/api/articles":
            return self.send(200, articles(q))
        if m and m.group(1) == "movies":
            mv = MOVIE_BY_ID.get(int(m.group(2)))
            return self.send(200, {"movie": movie_json(mv, self.base())}) if mv else self.send(404, {"error": "movie not found"})
        if m:
            a = ARTICLE_BY_ID.get(int(m.group(2)))
            if not a:
                return self.send(404, {"error": "article not found"})
            related = [article_brief(x) for x in ARTICLES if x["category"] == a["category"] and x["id"] != a["id"]][:6]
            return self.send(200, {"article": a, "related": related})
        if p == "/api/resolve-play":
            return self.send(200, self.resolve(q.get("url", "")))
        if p in ("/api/hls", "/api/img"):
            return self.relay(q.get("url", ""))
        if re.fullmatch(r"/img/[\w/]+\.png", p):
            return self.send(200, png(p), "image/png")
        m = re.fullmatch(r"/media/(\d+)-(\d+)\.wav", p)
        if m and self.episode(int(m.group(1)), int(m.group(2))):
            return self.send(200, wav(), "audio/wav")
        m = re.fullmatch(r"/hls/(\d+)/(\d+)\.m3u8", p)
        if m and self.episode(int(m.group(1)), int(m.group(2))):
            segs = "".join("#EXTINF:1.0,\nseg%d.mp3\n" % k for k in range(3))
            body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n" + segs + "#EXT-X-ENDLIST\n"
            return self.send(200, body.encode(), "application/vnd.apple.mpegurl")
        if re.fullmatch(r"/hls/(\d+)/seg\d\.mp3", p):
            return self.send(200, MP3_SILENCE * 38, "audio/mpeg")
        m = re.fullmatch(r"/files/(\d+)\.txt", p)
        if m and int(m.group(1)) in ARTICLE_BY_ID:
            return self.send(200, ("资料 %s\n" % ARTICLE_BY_ID[int(m.group(1))]["title"]).encode(), "text/plain; charset=utf-8")
        return self.send(404, {"error": "not found"})

    @staticmethod
    def episode(mid, n):
        mv = MOVIE_BY_ID.get(mid)
        if not mv:
            return False
        lists = [mv.get("episodes", [])] + [s["episodes"] for s in mv.get("sources", [])]
        return any(1 <= n <= len(l) for l in lists)

    def resolve(self, url):
        path = urlsplit(url).path if url.startswith(("http://", "https://")) else url
        m = re.fullmatch(r"/play/(\d+)/(\d+)", path)
        if re.search(r"\.(m3u8|mp4)", url.lower()):
            return {"ok": False, "error": "direct link needs no resolving"}
        if not m or not self.episode(int(m.group(1)), int(m.group(2))):
            return {"ok": False, "error": "unknown address"}
        return {"ok": True, "url": "%s/media/%s-%s.wav" % (self.base(), m.group(1), m.group(2))}

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0)).decode("utf-8", "replace")
        if urlsplit(self.path).path != "/api/appcrash":
            return self.send(404, {"error": "not found"})
        CRASHES.append(body)
        print("APPCRASH " + body.replace("\n", " "), flush=True)
        return self.send(200, {"ok": True})


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 8080
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("site listening on %d" % srv.server_port, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
