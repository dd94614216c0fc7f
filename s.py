# Fetches pages for util.PythonPipe: reads a URL a line from standard input,
# writes the page to the file "transfer" and answers with a line; "close" ends it.
# Proxy and certificates come from the environment (https_proxy, SSL_CERT_FILE).
import os
import ssl
import sys
import urllib.request

context = ssl.create_default_context(cafile=os.environ.get("SSL_CERT_FILE"))
opener = urllib.request.build_opener(urllib.request.HTTPSHandler(context=context))

for line in sys.stdin:
    url = line.strip()
    if url == "close":
        print("closed", flush=True)
        break
    try:
        with opener.open(url, timeout=60) as r:
            page = r.read().decode(r.headers.get_content_charset() or "utf-8", "replace")
    except Exception as e:
        print(url, e, file=sys.stderr, flush=True)
        page = ""
    with open("transfer", "w", encoding="utf-8") as f:
        f.write(page)
    print("done", flush=True)
