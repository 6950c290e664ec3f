#!/usr/bin/env python3
"""Stand-in for the Ambient Line service that AmbientLineClient calls (its `-Dambient.line.base`),
together with the media server's rooms and the SIP bridge's part of putting a telephone caller
into a line's room. It also serves stubs/livekit-client.js, the stand-in for the media server's
browser client that BrowserRtcProvider's page loads (`-Dambient.rtc.sdk`).

It carries no audio: a room here is only who is in it.

    python3 stubs/line_service.py --port 8790 --line +15550100123:4711:1

Every --line is NUMBER[:CLAIM_CODE[:SEATS]]; a line without a claim code is listed but accepts
no machines. Lines are matched on their digits, so "+1 555 010 0123" names the same line.

Endpoints (GET, JSON; a refusal is {"ok":false,"error":…,"detail":…}):
  /health                      the deployment's lines
  /claim?line&enumId&code      seat a machine on a line
  /calls?line&enumId           the call waiting on the line (seated machines only)
  /rtc?line&enumId             a ticket for the line's room (seated machines only)
  /hangup?line[&enumId]        end the call: the caller leaves the room (no enumId: the
                               telephone hangs up)
  /dial?line&enumId&to         refused: outbound dialling is not provisioned
  /ring?line&from              a telephone rings the line: sip_<from> enters the line's room
  /room/join|peers|leave|dtmf?token   what livekit-client.js calls for a ticket's holder
  /livekit-client.js           the browser client stand-in
"""
import argparse
import json
import os
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TICKET_SECONDS = 3600
SDK_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "livekit-client.js")


def digits(s):
    return "".join(c for c in (s or "") if c.isdigit())


class Line:
    def __init__(self, spec):
        number, code, seats = (spec.split(":") + ["", ""])[:3]
        self.number = number.strip()
        self.code = code.strip() or None
        self.seats = int(seats) if seats.strip() else 1
        self.seated = []  # enumIds, in claim order
        # The room name the console shows for a line: "ambient-" and its last ten digits.
        self.room = "ambient-" + digits(self.number)[-10:]
        self.people = {}  # identity -> {"name", "since"}


class Service:
    def __init__(self, specs):
        self.lines = [Line(s) for s in specs]
        self.tickets = {}  # token -> (line, identity, expires_at)
        self.lock = threading.Lock()

    def line(self, raw):
        d = digits(raw)
        # A bare ten-digit number is a North American line, as LineBinding.normalise reads it.
        if len(d) == 10:
            d = "1" + d
        return next((l for l in self.lines if d and digits(l.number) == d), None)

    def ticket(self, token):
        t = self.tickets.get(token or "")
        if t and t[2] < time.time():
            del self.tickets[token]
            return None
        return t


def refuse(error, detail=None, status=200):
    return status, {"ok": False, "error": error, "detail": detail}


def seated_line(svc, q):
    """The line named by the request when the requesting machine holds a seat on it."""
    l = svc.line(q.get("line"))
    if l is None:
        return None, refuse("line_unassigned", "no such line on this deployment")
    if q.get("enumId", "") not in l.seated:
        return None, refuse("not_seated", "this machine has not claimed " + l.number)
    return l, None


def health(svc, q, host):
    return 200, {"ok": True, "service": "ambient-line stand-in", "lines": [l.number for l in svc.lines]}


def claim(svc, q, host):
    l = svc.line(q.get("line"))
    machine = q.get("enumId", "")
    if l is None:
        return refuse("line_unassigned", "no such line on this deployment")
    if not machine:
        return refuse("bad_request", "enumId is required")
    if l.code is None:
        return refuse("claiming_disabled", l.number + " is not accepting machines")
    if q.get("code", "") != l.code:
        return refuse("bad_claim_code", "that claim code is not right")
    if machine in l.seated:
        return 200, {"ok": True, "already": True}
    if len(l.seated) >= l.seats:
        return refuse("line_full", "%s already has its %d machine(s)" % (l.number, l.seats))
    l.seated.append(machine)
    log("claim", l.number, "seated", machine)
    return 200, {"ok": True, "already": False}


def calls(svc, q, host):
    l, no = seated_line(svc, q)
    if no:
        return no
    callers = [(i, p) for i, p in l.people.items() if i.startswith("sip_")]
    # A call waits while a caller is in the room and no machine of the line has joined it.
    waiting = bool(callers) and not any(m in l.people for m in l.seated)
    out = {"ok": True, "room": l.room, "waiting": waiting}
    if callers:
        identity, p = callers[0]
        out["call"] = {"from": identity[4:], "since": p["since"], "participants": len(l.people)}
    return 200, out


def rtc(svc, q, host):
    l, no = seated_line(svc, q)
    if no:
        return no
    token = secrets.token_hex(16)
    identity = q["enumId"]
    svc.tickets[token] = (l, identity, time.time() + TICKET_SECONDS)
    # The media URL is this stand-in itself, as the machine reached it.
    return 200, {"ok": True, "url": "http://" + host, "room": l.room, "token": token,
                 "identity": identity, "expires_in": TICKET_SECONDS}


def hangup(svc, q, host):
    # Without an enumId it is the telephone's side hanging up, as the SIP bridge would report it.
    l, no = seated_line(svc, q) if "enumId" in q else (svc.line(q.get("line")), None)
    if no or l is None:
        return no or refuse("line_unassigned", "no such line on this deployment")
    gone = [i for i in l.people if i.startswith("sip_")]
    for i in gone:
        del l.people[i]
    log("hangup", l.room, "left:", ", ".join(gone) or "nobody")
    return 200, {"ok": True}


def dial(svc, q, host):
    l, no = seated_line(svc, q)
    if no:
        return no
    return refuse("not_provisioned",
                  "outbound dialling is not provisioned on this deployment: it needs an outbound "
                  "SIP trunk holding carrier SIP credentials")


def ring(svc, q, host):
    l = svc.line(q.get("line"))
    caller = q.get("from", "").strip()
    if l is None:
        return refuse("line_unassigned", "no such line on this deployment", 404)
    if not caller:
        return refuse("bad_request", "from is required", 400)
    identity = "sip_" + caller
    l.people.setdefault(identity, {"name": caller, "since": time.time()})
    log("ring", l.room, "entered:", identity)
    return 200, {"ok": True, "room": l.room, "identity": identity}


def room_peers(l, identity):
    return [{"identity": i, "name": p["name"]} for i, p in l.people.items() if i != identity]


def room(svc, q, host, action):
    t = svc.ticket(q.get("token"))
    if t is None:
        return refuse("bad_token", "no such ticket, or it has expired", 401)
    l, identity, _ = t
    if action == "join":
        l.people[identity] = {"name": identity, "since": time.time()}
        log("join", l.room, identity)
    elif identity not in l.people:
        # Left already, or never joined: the client reads this as being disconnected.
        return refuse("not_in_room", identity + " is not in " + l.room, 410)
    elif action == "leave":
        del l.people[identity]
        log("leave", l.room, identity)
        return 200, {"ok": True}
    elif action == "dtmf":
        log("dtmf", l.room, identity, "sent", q.get("digit", "?"))
        return 200, {"ok": True}
    return 200, {"ok": True, "room": l.room, "identity": identity, "peers": room_peers(l, identity)}


ROUTES = {
    "/health": health, "/claim": claim, "/calls": calls, "/rtc": rtc, "/hangup": hangup,
    "/dial": dial, "/ring": ring,
    "/room/join": lambda s, q, h: room(s, q, h, "join"),
    "/room/peers": lambda s, q, h: room(s, q, h, "peers"),
    "/room/leave": lambda s, q, h: room(s, q, h, "leave"),
    "/room/dtmf": lambda s, q, h: room(s, q, h, "dtmf"),
}


def log(*words):
    print(time.strftime("%H:%M:%S"), *words, flush=True)


class Handler(BaseHTTPRequestHandler):
    svc = None

    def do_GET(self):
        u = urlsplit(self.path)
        if u.path == "/livekit-client.js":
            with open(SDK_FILE, "rb") as f:
                return self.reply(200, "application/javascript", f.read())
        route = ROUTES.get(u.path)
        if route is None:
            return self.reply(404, "application/json", b'{"ok":false,"error":"not_found"}')
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        with self.svc.lock:
            status, body = route(self.svc, q, self.headers.get("Host", "127.0.0.1"))
        self.reply(status, "application/json", json.dumps(body).encode())

    def reply(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        # The media page is served from another loopback port; its client calls the rooms here.
        self.send_header("Access-Control-Allow-Origin", "*")
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass  # The room and seat changes are logged instead of every poll.


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Ambient Line service.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--line", action="append", metavar="NUMBER[:CODE[:SEATS]]",
                    help="a line of this deployment (repeat for more)")
    a = ap.parse_args()
    Handler.svc = Service(a.line or ["+15550100123:4711:1"])
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    for l in Handler.svc.lines:
        log("line", l.number, "room", l.room, "seats", l.seats,
            "claim code " + l.code if l.code else "claiming disabled")
    log("listening on http://%s:%d" % (a.host, srv.server_address[1]))
    srv.serve_forever()


if __name__ == "__main__":
    main()
