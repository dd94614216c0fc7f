"""Stand-in for the shops' web sites, the shop admin and the DeepL API,
used by stubs/run and the tests.

python3 stubs/sites.py [port]   (default 8899)

An HTTP proxy on 127.0.0.1:port. "CONNECT host:443" is answered with 200,
then TLS is spoken on the same socket with a self-signed certificate for
every host in HOSTS (stubs/.tls/cert.pem; Java trust store
stubs/.tls/truststore.p12, password "changeit"). Plain "GET http://host/..."
requests are answered too.

A request for host H, path P and query Q is answered with the file
stubs/sites/H/P, "?Q" appended to the file name when there is a query;
"index.html" for a path that ends in "/". A site folder may hold a page
"_default.html" served for every path it lacks. HANDLERS may answer a host
in code before the files are looked at.
"""
import json
import mimetypes
import os
import re
import shutil
import ssl
import subprocess
import sys
import tempfile
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STUBS = os.path.dirname(os.path.abspath(__file__))
SITES = os.path.join(STUBS, "sites")
TLS = os.path.join(STUBS, ".tls")

HOSTS = [
    "rozetka.com.ua", "google.com", "product-api.rozetka.com.ua",
    "alpharexusa.com", "www.bajadesigns.com", "dv8offroad.com",
    "www.iconvehicledynamics.com", "www.rigidindustries.com", "r2p.com.ua",
    "selrelor.ua", "www.solvedor.eu", "valtator.in.ua", "valvatra.com.ua",
    "shop.example", "api.deepl.com", "api-free.deepl.com",
]

# host -> function(method, path, query, headers, body) returning
# (status, content_type, bytes), or None to fall through to the files.
# path is URL-decoded, query is as sent, body is bytes (b"" when none).
HANDLERS = {}


def valtator(method, path, query, headers, body):
    """valtator.in.ua: an AJAX POST to [/ru]/catalog/load-modification/<product>/<property>/
    with the product's selected values answers the link of the product's variant that has
    the posted value of <property> and most of the other posted values (_variants.json)."""
    m = re.fullmatch(r"(/ru)?/catalog/load-modification/([^/]+)/([^/]+)/", path)
    if method != "POST" or not m:
        return None
    if headers.get("X-Requested-With") != "XMLHttpRequest":
        return 400, "application/json", b'{"error": "not an AJAX request"}'
    ru, product, prop = m.groups()
    posted = dict(urllib.parse.parse_qsl(body.decode("utf-8")))
    with open(os.path.join(SITES, "valtator.in.ua", "_variants.json"), encoding="utf-8") as f:
        variants = [v for v in json.load(f).get(product, []) if v["values"].get(prop) == posted.get(prop)]
    if not variants:
        return 404, "application/json", b'{"error": "no such modification"}'
    best = max(variants, key=lambda v: sum(posted.get(k) == x for k, x in v["values"].items()))
    return 200, "application/json", json.dumps({"response": {"link": (ru or "") + best["link"]}}).encode()


HANDLERS["valtator.in.ua"] = valtator


def valvatra(method, path, query, headers, body):
    """valvatra.com.ua: pages in the language of the "language" cookie (uk-ua without it),
    from the site folder of that language (ru-ru/ holds the Russian pages)."""
    cookies = dict(c.strip().partition("=")[::2] for c in (headers.get("Cookie") or "").split(";"))
    name, ctype = find_file(os.path.join("valvatra.com.ua", cookies.get("language") or "uk-ua"), path, query)
    if name is None:
        return 404, "text/html; charset=utf-8", b"<html><body>Not found</body></html>"
    with open(name, "rb") as f:
        return 200, ctype, f.read()


HANDLERS["valvatra.com.ua"] = valvatra


shop_lock = threading.Lock()
shop_products = None  # the shop admin's product list in this process: _products.json, copied


def shop(method, path, query, headers, body):
    """shop.example: a Webasyst shop admin. Its product list is _products.json, copied at the
    first request and again on GET /_reset; the file itself never changes. In /webasyst/shop/
    (the login cookie "webasyst" wanted): ?module=products&view=table&text=T lists the products
    whose name or sku holds T, ?action=products is the products page with the _csrf input (the
    value of the _csrf cookie), a POST of ?module=products&action=deleteList with that _csrf
    deletes the posted product_id[]. Pictures in /wa-data/ only go to a shop.example Referer."""
    global shop_products
    if path == "/_reset" or shop_products is None:
        with shop_lock, open(os.path.join(SITES, "shop.example", "_products.json"), encoding="utf-8") as f:
            shop_products = json.load(f)
        if path == "/_reset":
            print("shop.example: products reset:", " ".join(p["id"] for p in shop_products), flush=True)
            return 200, "text/plain; charset=utf-8", b"reset\n"
    if path.startswith("/wa-data/"):
        if not (headers.get("Referer") or "").startswith("https://shop.example/"):
            return 403, "text/html; charset=utf-8", b"<html><body>Forbidden</body></html>"
        return None
    if path != "/webasyst/shop/":
        return None
    q = dict(urllib.parse.parse_qsl(query, keep_blank_values=True))
    form = urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True)
    cookies = dict(c.strip().split("=", 1) for c in (headers.get("Cookie") or "").split(";") if "=" in c)
    seen = "cookie webasyst=%s _csrf=%s" % (cookies.get("webasyst"), cookies.get("_csrf"))
    if not cookies.get("webasyst"):
        print("shop.example: not logged in:", method, query, seen, flush=True)
        return 403, "text/html; charset=utf-8", b"<html><body><form id=\"login\"></form></body></html>"
    if method == "GET" and q.get("module") == "products" and "text" in q:
        text = q["text"].lower()
        with shop_lock:
            found = [p for p in shop_products if text in p["name"].lower() or text in p["sku"].lower()]
        print("shop.example: search %r (%s) found: %s" % (q["text"], seen, " ".join(p["id"] for p in found)), flush=True)
        return 200, "text/html; charset=utf-8", (
            "<div id=\"product-list\"></div>\n<script type=\"text/javascript\">\n$.product_list.init({\n"
            "    products: %s,\n    total_count: %d,\n    view: \"table\"\n});\n</script>\n"
            % (json.dumps(found), len(found))).encode()
    if method == "GET" and q.get("action") == "products":
        print("shop.example: products page (%s)" % seen, flush=True)
        return 200, "text/html; charset=utf-8", (
            "<html><head><title>Products</title></head><body><form>"
            "<input type=\"hidden\" name=\"_csrf\" value=\"%s\"></form></body></html>"
            % cookies.get("_csrf", "")).encode()
    if method == "POST" and q.get("module") == "products" and q.get("action") == "deleteList":
        csrf = dict(form).get("_csrf", "")
        if not csrf or csrf != cookies.get("_csrf"):
            print("shop.example: deleteList refused, posted _csrf=%s (%s)" % (csrf, seen), flush=True)
            return 403, "text/html; charset=utf-8", b"<html><body>CSRF Protection</body></html>"
        ids = [v for k, v in form if k == "product_id[]"]
        with shop_lock:
            deleted = [p["id"] for p in shop_products if p["id"] in ids]
            shop_products = [p for p in shop_products if p["id"] not in ids]
            left = [p["id"] for p in shop_products]
        print("shop.example: deleteList _csrf=%s (%s) product_id[]=%s deleted: %s left: %s"
              % (csrf, seen, ",".join(ids), " ".join(deleted), " ".join(left)), flush=True)
        return 200, "application/json", json.dumps({"status": "ok", "data": {"deleted": deleted}}).encode()
    return 404, "application/json", b'{"status": "fail", "errors": ["Unknown action"]}'


HANDLERS["shop.example"] = shop


def deepl(method, path, query, headers, body):
    """api.deepl.com: POST /v2/translate answers each posted text marked with the target language
    ("[RU] text"), the terms of the glossary_id's glossary put in first; GET /v2/glossaries lists
    the glossaries of _glossaries.json. Any "DeepL-Auth-Key ..." is let in."""
    def answer(status, obj):
        return status, "application/json", json.dumps(obj, ensure_ascii=False).encode("utf-8")

    if not (headers.get("Authorization") or "").startswith("DeepL-Auth-Key "):
        return answer(403, {"message": "Authorization failure, check auth_key"})
    with open(os.path.join(SITES, "api.deepl.com", "_glossaries.json"), encoding="utf-8") as f:
        glossaries = json.load(f)
    if path == "/v2/glossaries" and method == "GET":
        return answer(200, {"glossaries": [dict({k: v for k, v in g.items() if k != "entries"},
                                                ready=True, entry_count=len(g["entries"])) for g in glossaries]})
    if path != "/v2/translate" or method not in ("GET", "POST"):
        return answer(404, {"message": "Not found"})
    params = urllib.parse.parse_qsl(query + "&" + body.decode("utf-8"), keep_blank_values=True)
    texts = [v for k, v in params if k == "text"]
    p = dict(params)
    target, source = p.get("target_lang", "").upper(), p.get("source_lang", "").upper()
    if not texts:
        return answer(400, {"message": "Parameter 'text' not specified."})
    if not target:
        return answer(400, {"message": "Value for 'target_lang' not supported."})
    entries = {}
    if p.get("glossary_id"):
        g = next((g for g in glossaries if g["glossary_id"] == p["glossary_id"]), None)
        if g is None:
            return answer(404, {"message": "Glossary not found"})
        if (g["source_lang"].upper(), g["target_lang"].upper()) != (source, target):
            return answer(400, {"message": "Glossary and language pair do not match"})
        entries = g["entries"]
    out = []
    for text in texts:
        for term, meaning in entries.items():
            text = re.sub(r"\b%s\b" % re.escape(term), meaning, text, flags=re.IGNORECASE)
        out.append({"detected_source_language": source or "EN", "text": "[%s] %s" % (target, text)})
    print("api.deepl.com: translate %s->%s glossary=%s texts=%d" % (source or "auto", target, p.get("glossary_id"), len(texts)), flush=True)
    return answer(200, {"translations": out})


HANDLERS["api.deepl.com"] = HANDLERS["api-free.deepl.com"] = deepl


def make_tls():
    """Makes stubs/.tls/ (certificate, key, trust store) unless it is up to date."""
    hosts = "\n".join(HOSTS) + "\n"

    def current():
        try:
            with open(os.path.join(TLS, "hosts")) as f:
                return f.read() == hosts
        except OSError:
            return False

    if current():
        return
    tmp = tempfile.mkdtemp(prefix=".tls-", dir=STUBS)
    with open(os.path.join(tmp, "openssl.cnf"), "w") as f:
        f.write("[req]\ndistinguished_name = dn\nx509_extensions = ext\nprompt = no\n"
                "[dn]\nCN = stand-in sites\n[ext]\n"
                "subjectAltName = " + ",".join("DNS:" + h for h in HOSTS) + "\n"
                "basicConstraints = critical,CA:TRUE\n"
                "keyUsage = critical,digitalSignature,keyEncipherment,keyCertSign\n"
                "extendedKeyUsage = serverAuth\n"
                "subjectKeyIdentifier = hash\nauthorityKeyIdentifier = keyid:always\n")

    def run(*cmd):
        subprocess.run(cmd, cwd=tmp, check=True, stdout=subprocess.DEVNULL)

    run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
        "-nodes", "-days", "3650", "-config", "openssl.cnf", "-keyout", "key.pem", "-out", "cert.pem")
    run("keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", "cert.pem",
        "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", "changeit")
    with open(os.path.join(tmp, "hosts"), "w") as f:
        f.write(hosts)
    # the folder appears whole: a concurrent starter sees either the old one or the new one
    if current():  # another starter was quicker
        shutil.rmtree(tmp)
        return
    if os.path.exists(TLS):
        old = TLS + "-old-%d" % os.getpid()
        try:
            os.rename(TLS, old)
            shutil.rmtree(old)
        except OSError:
            pass
    try:
        os.rename(tmp, TLS)
    except OSError:  # another starter was quicker
        shutil.rmtree(tmp)


def find_file(host, path, query):
    site = os.path.join(SITES, host)
    rel = path.lstrip("/")
    if rel == "" or rel.endswith("/"):
        rel += "index.html"
    name = os.path.normpath(os.path.join(site, rel + ("?" + query if query else "")))
    if not name.startswith(site + os.sep):
        return None, None
    ctype = mimetypes.guess_type(rel)[0] or "text/html"
    if not os.path.isfile(name):
        name, ctype = os.path.join(site, "_default.html"), "text/html"
        if not os.path.isfile(name):
            return None, None
    if ctype.startswith("text/"):
        ctype += "; charset=utf-8"
    return name, ctype


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60
    tunnel = None  # host of the CONNECT, once TLS is spoken

    def do_CONNECT(self):
        self.url = self.path
        self.send_response(200, "Connection established")
        self.end_headers()
        try:
            conn = CONTEXT.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            self.log_message("TLS with %s failed: %s", self.path, e)
            self.close_connection = True
            return
        self.rfile.close()
        self.connection, self.tunnel = conn, self.path.rsplit(":", 1)[0]
        self.rfile, self.wfile = conn.makefile("rb"), conn.makefile("wb")
        self.close_connection = False  # go on reading the requests inside the tunnel

    def answer(self):
        if self.tunnel:
            host, target = self.tunnel, self.path
            self.url = "https://" + host + target
        else:
            self.url = self.path
            u = urllib.parse.urlsplit(self.path)
            host, target = u.hostname or "", u.path + ("?" + u.query if u.query else "")
        host = host.lower()
        path, _, query = target.partition("?")
        path = urllib.parse.unquote(path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        res = None
        if host in HANDLERS:
            res = HANDLERS[host](self.command, path, query, self.headers, body)
        if res is None:
            name, ctype = (None, None) if host in ("", ".", "..") or "/" in host \
                else find_file(host, path, query)
            if name is None:
                res = 404, "text/html; charset=utf-8", b"<html><body>Not found</body></html>"
            else:
                with open(name, "rb") as f:
                    res = 200, ctype, f.read()
        status, ctype, data = res
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_HEAD = do_POST = answer

    def finish(self):
        super().finish()
        if self.tunnel:
            self.connection.close()

    def log_request(self, code="-", size="-"):
        print(self.command, getattr(self, "url", self.path), code, flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8899
    make_tls()
    CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CONTEXT.load_cert_chain(os.path.join(TLS, "cert.pem"), os.path.join(TLS, "key.pem"))
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stand-in sites on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
