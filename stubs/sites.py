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
import mimetypes
import os
import shutil
import ssl
import subprocess
import sys
import tempfile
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
