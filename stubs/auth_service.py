#!/usr/bin/env python3
"""Stand-in for the sign-in service, not the real one: accounts and tokens live in memory, and
the one-time codes that the service would e-mail are printed on standard output instead.
Run: python3 stubs/auth_service.py PORT"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {
    "/register": ("email", "password"),
    "/verify": ("email", "code"),
    "/login": ("email", "password"),
    "/forgot": ("email",),
    "/reset": ("email", "code", "password"),
    "/logout": ("token",),
}
accounts = {}  # email -> {"password", "verified", "code" (register), "reset" (forgot)}
tokens = {}  # token -> email


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def new_code(kind, email):
    code = f"{secrets.randbelow(10 ** 6):06d}"
    print(f"{kind} code for {email}: {code}", flush=True)
    return code


def signed_in(email):
    token = secrets.token_hex(16)
    tokens[token] = email
    return {"token": token, "email": email}


def handle(path, req):
    for field in FIELDS[path]:
        if not str(req.get(field, "")).strip():
            raise Refused(400, f"{field} is required")
    if path == "/logout":
        tokens.pop(req["token"], None)
        return {"message": "logged out"}
    email = req["email"]
    account = accounts.get(email)
    if path == "/register":
        if account:
            raise Refused(409, "this email is already registered")
        accounts[email] = {"password": req["password"], "verified": False, "code": new_code("register", email)}
        return {"message": "a code was sent to your email"}
    if not account:
        raise Refused(404, "no account for this email")
    if path == "/verify":
        if account.get("code") != req["code"]:
            raise Refused(400, "wrong code")
        account.update(verified=True, code=None)
        return signed_in(email)
    if path == "/login":
        if account["password"] != req["password"]:
            raise Refused(401, "wrong email or password")
        if not account["verified"]:
            raise Refused(403, "verify your email first")
        return signed_in(email)
    if path == "/forgot":
        account["reset"] = new_code("reset", email)
        return {"message": "a reset code was sent to your email"}
    if account.get("reset") != req["code"]:
        raise Refused(400, "wrong reset code")
    account.update(password=req["password"], reset=None)
    return {"message": "password changed"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            if self.path not in FIELDS:
                raise Refused(404, "unknown path")
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            status, reply = 200, handle(self.path, req)
        except Refused as e:
            status, reply = e.status, {"message": str(e)}
        except ValueError:
            status, reply = 400, {"message": "body is not JSON"}
        body = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
