#!/usr/bin/env python3
"""Stand-in for the game's server, not the real one: answers /api.php on this machine so that the
program's calls run, over HTTPS. Usage: game_server.py [--port 443] [--width 6] [--height 4] (the land
in tiles) [--cert target/tls/cert.pem] [--key target/tls/key.pem] (the build makes both).
It checks each call's signature, keeps sessions in memory, and answers every purchase unpaid."""
import argparse, gzip, hashlib, json, secrets, ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=443)
parser.add_argument("--width", type=int, default=6)
parser.add_argument("--height", type=int, default=4)
parser.add_argument("--cert", default="target/tls/cert.pem")
parser.add_argument("--key", default="target/tls/key.pem")
args = parser.parse_args()
sessions = {}  # session token -> what the server keeps for it


def call(method, p, query):
    st = query.get("st", "")
    signed = st + method + p + query.get("ctx", "")
    if hashlib.sha1(signed.encode()).hexdigest() != query.get("sh"):
        return {"callResult": {"success": False, "requestErrorCode": 1}}
    if method == "login":
        token = secrets.token_hex(16)
        sessions[token] = {"userInfo": {"landWidth": args.width, "landHeight": args.height}}
        return {"callResult": {"success": True},
                "gameData": {"session": {"token": token}, "userInfo": sessions[token]["userInfo"],
                             "systemDataVersion": "1"}}
    if st not in sessions:
        return {"callResult": {"success": False, "serverErrorCode": "sessionTimeOut"}}
    if method == "setDeviceToken":
        sessions[st]["deviceToken"] = json.loads(p).get("deviceToken")
        return {"callResult": {"success": True}, "gameData": {"userInfo": sessions[st]["userInfo"]}}
    # processAndroidMarketTransactions and processAmazonMarketTransaction: the billing check always
    # answers unpaid and credits nothing; any other method fails too
    return {"callResult": {"success": False}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(parse_qs(urlparse(self.path).query))

    def do_POST(self):
        self.answer(parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()))

    def answer(self, form):
        if urlparse(self.path).path != "/api.php":
            return self.send_error(404)
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}
        method, p = query.get("method", ""), form.get("p", [""])[0]
        print(method, p, flush=True)
        body = json.dumps(call(method, p, query)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        if "gzip" in self.headers.get("Accept-Encoding", ""):
            body = gzip.compress(body)
            self.send_header("Content-Encoding", "gzip")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(args.cert, args.key)
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
