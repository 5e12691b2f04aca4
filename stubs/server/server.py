#!/usr/bin/env python3
"""Stand-in for the company's parts server and search site, which cannot be had here.

It serves the app's downloads, searches and core credential check from the data files beside it:
  GET /web/mapRev                           the interchange version (mapRev.txt)
  GET /web/cpDropDownPartsMobile_Grouped    "group}part" lines (parts.txt)
  GET /web/cpMobileModels                   "make}model}firstYear}lastYear" lines (models.txt), encoded
                                            with the exact inverse of the app's decoding
  GET or POST /cgi-bin/search.cgi           an HTML page of the inventory rows (inventory.txt) that match
                                            the search, in the order it asks for
  GET /cgi-bin/reportAccess.cgi/coreprice   200 for the Basic credentials of a user in users.txt, else 401
It answers by path whatever the host, so it can also stand in, as an HTTPS proxy, for the core search hosts
search<ID>.vendor.example: a CONNECT tunnel ends here, in TLS with the certificate in vendor.pem
(*.vendor.example, self-signed, with its key), which the client is to trust.

Start: python3 stubs/server/server.py [port]   (8642 by default, where R.string.serverUrl points)
"""
import base64
import html
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "vendor.pem"))
COLUMNS = ["year", "make", "model", "part", "areas", "price", "condition", "grade", "zip", "yard"]


def lines(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return [line.rstrip("\n") for line in f if line.strip()]


def encode(line):
    """Shifts each printable character forward by an offset that runs 1..13, starting from the length."""
    out, offset = [], len(line) % 13 + 1
    for ch in line:
        c = ord(ch)
        out.append(chr((c - 32 + offset) % 95 + 32) if 31 < c < 127 else ch)
        offset = 1 if offset == 13 else offset + 1
    return "".join(out)


def distance(code, to):
    """How far a postal code is from the one searched: US ZIP codes by number, others by shared prefix."""
    if code[:5].isdigit() and to[:5].isdigit():
        return abs(int(code[:5]) - int(to[:5]))
    return 100000 - len(os.path.commonprefix([code.upper(), to.upper()]))


SORTS = {
    "price": lambda row, q: float(row["price"]),
    "condition": lambda row, q: int(row["condition"]),
    "grade": lambda row, q: row["grade"],
    "zip": lambda row, q: distance(row["zip"], q.get("zip", "")),
    "year": lambda row, q: int(row["year"]),
}


def search(q):
    rows = [dict(zip(COLUMNS, line.split("}"))) for line in lines("inventory.txt")]
    area = q.get("area", "All States")
    found = [row for row in rows
             if all(not q.get(k) or row[k] == q[k] for k in ("year", "make", "model"))
             and row["part"] == q.get("part")
             and (area == "All States" or area in row["areas"].split(","))]
    found.sort(key=lambda row: SORTS.get(q.get("sort"), SORTS["price"])(row, q))

    title = " ".join(q.get(k, "") for k in ("year", "make", "model", "part")).split()
    page = ["<html><head><title>Search results</title></head><body>",
            "<h3>%s</h3>" % html.escape(" ".join(title))]
    if q.get("vin"):
        page.append("<p>VIN: %s</p>" % html.escape(q["vin"]))
    page.append("<p>%d found</p><table>" % len(found))
    for row in found:
        page.append("<tr>" + "".join("<td>%s</td>" % html.escape(row[k]) for k in
                                     ("year", "make", "model", "part", "grade", "condition", "price", "zip", "yard"))
                    + "</tr>")
    page.append("</table></body></html>")
    return "\n".join(page)


def authorized(header):
    if not header or not header.startswith("Basic "):
        return False
    creds = base64.b64decode(header[6:]).decode("utf-8", "replace")
    return creds in {line.replace("}", ":", 1) for line in lines("users.txt")}


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        self.answer(urlsplit(self.path).query)

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))

    def answer(self, form):
        path = urlsplit(self.path).path
        q = {k: v[0] for k, v in parse_qs(form).items()}
        if path == "/web/mapRev":
            self.send(200, lines("mapRev.txt")[0])
        elif path == "/web/cpDropDownPartsMobile_Grouped":
            self.send(200, "\n".join(lines("parts.txt")))
        elif path == "/web/cpMobileModels":
            self.send(200, "\n".join(encode(line) for line in lines("models.txt")))
        elif path == "/cgi-bin/search.cgi":
            self.send(200, search(q), "text/html")
        elif path == "/cgi-bin/reportAccess.cgi/coreprice" and authorized(self.headers.get("Authorization")):
            self.send(200, "OK")
        elif path == "/cgi-bin/reportAccess.cgi/coreprice":
            self.send(401, "Unauthorized")
        else:
            self.send(404, "Not found")

    def send(self, status, body, content_type="text/plain"):
        data = body.encode("utf-8")
        self.send_response(status)
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="coreprice"')
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    print("parts server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
