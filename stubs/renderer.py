#!/usr/bin/env python3
"""Stand-in for DLNA media renderers (a TV or box is a device that can't be had here).

A plain replacement that lets DlnaCast run: it answers SSDP M-SEARCH on a loopback UDP port, serves
each renderer's description (friendly name, AVTransport control URL), accepts SetAVTransportURI and
Play over UPnP SOAP, and prints what it was told to play: "PLAY <name> | <url> | <title>".
Usage: python3 stubs/renderer.py [--port N] [--names "客厅电视,卧室盒子"]
(prints "renderer ssdp on PORT"; point the app at it with -Ddlna.ssdp=127.0.0.1:PORT)
"""
import html, re, socket, sys, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

AVT = "urn:schemas-upnp-org:service:AVTransport:1"
arg = lambda k, d: sys.argv[sys.argv.index(k) + 1] if k in sys.argv else d
NAMES = arg("--names", "客厅电视,卧室盒子").split(",")
STATE = [{"uri": "", "title": ""} for _ in NAMES]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body):
        body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", 'text/xml; charset="utf-8"')
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        m = re.fullmatch(r"/(\d+)/desc\.xml", self.path)
        if not m or int(m.group(1)) >= len(NAMES):
            return self.send(404, "")
        i = int(m.group(1))
        self.send(200, '<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><device>'
                  "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                  "<friendlyName>%s</friendlyName><UDN>uuid:renderer-%d</UDN><serviceList>"
                  "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/%d/rc</controlURL></service>"
                  "<service><serviceType>%s</serviceType><controlURL>/%d/control</controlURL></service>"
                  "</serviceList></device></root>" % (html.escape(NAMES[i]), i, i, AVT, i))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0)).decode("utf-8", "replace")
        m = re.fullmatch(r"/(\d+)/control", self.path)
        action = (self.headers.get("SOAPACTION") or "").strip('"').rpartition("#")[2]
        if not m or int(m.group(1)) >= len(NAMES) or action not in ("SetAVTransportURI", "Play"):
            return self.send(500, "")
        st = STATE[int(m.group(1))]
        if action == "SetAVTransportURI":
            uri = re.search(r"<CurrentURI>(.*?)</CurrentURI>", body, re.S)
            meta = re.search(r"<CurrentURIMetaData>(.*?)</CurrentURIMetaData>", body, re.S)
            title = re.search(r"<dc:title>(.*?)</dc:title>", html.unescape(meta.group(1)) if meta else "", re.S)
            st["uri"] = html.unescape(uri.group(1)) if uri else ""
            st["title"] = html.unescape(title.group(1)) if title else ""
        elif not st["uri"]:
            return self.send(500, "")
        else:
            print("PLAY %s | %s | %s" % (NAMES[int(m.group(1))], st["uri"], st["title"]), flush=True)
        self.send(200, '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>'
                  '<u:%sResponse xmlns:u="%s"/></s:Body></s:Envelope>' % (action, AVT))


def ssdp(sock, http_port):
    while True:
        data, addr = sock.recvfrom(4096)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH") or "ssdp:discover" not in text:
            continue
        st = re.search(r"(?im)^ST:\s*(\S+)", text)
        if st and st.group(1) not in (AVT, "ssdp:all", "urn:schemas-upnp-org:device:MediaRenderer:1"):
            continue
        for i in range(len(NAMES)):
            sock.sendto(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:%d/%d/desc.xml\r\n"
                         "ST: %s\r\nUSN: uuid:renderer-%d::%s\r\n\r\n" % (http_port, i, AVT, i, AVT)).encode(), addr)


def main():
    srv = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", int(arg("--port", "1900"))))
    threading.Thread(target=ssdp, args=(sock, srv.server_port), daemon=True).start()
    print("renderer ssdp on %d" % sock.getsockname()[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
