#!/usr/bin/env python3
"""Stand-in for the desktop peer that Federation and NovaService probe: its AmbientMachineApi
(/api/hello, /api/assistant/status; Federation's default http://127.0.0.1:8801) and its Action Bus
(/v1/health; default http://127.0.0.1:8792). With it running the boot shows eBUS and Ambient
Network READY; stopped, they go UNAVAILABLE.

    python3 stubs/federation_peer.py [--api-port 8801] [--bus-port 8792] [--machine NAME] [--enum-id ID]
"""
import argparse
import json
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


def handler_for(routes, label):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            answer = routes.get(urlsplit(self.path).path)
            status, body = (200, answer()) if answer else (404, {"ok": False, "error": "not_found"})
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            print(time.strftime("%H:%M:%S"), label, fmt % args, flush=True)
    return Handler


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the desktop AmbientMachineApi peer and Action Bus.")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--api-port", type=int, default=8801)
    ap.add_argument("--bus-port", type=int, default=8792)
    ap.add_argument("--machine", default="desktop-peer-standin", help="the peer's machine id in /api/hello")
    ap.add_argument("--enum-id", default="EVM-STANDIN-0001", help="the Action Bus enum_id in /v1/health")
    a = ap.parse_args()
    started = time.time()

    api = {
        # Federation needs HTTP 200, the AmbientMachineApi signature and a "machine" id.
        "/api/hello": lambda: {"signature": "AmbientMachineApi", "machine": a.machine,
                               "uptime_s": int(time.time() - started)},
        # NovaService counts any HTTP 200 here as Nova being reachable.
        "/api/assistant/status": lambda: {"ok": True, "assistant": "nova", "machine": a.machine},
    }
    bus = {
        # Federation needs HTTP 200, the evm-action-bus signature and an "enum_id".
        "/v1/health": lambda: {"service": "evm-action-bus", "status": "ok", "enum_id": a.enum_id},
    }
    servers = [ThreadingHTTPServer((a.host, a.api_port), handler_for(api, "api")),
               ThreadingHTTPServer((a.host, a.bus_port), handler_for(bus, "bus"))]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("AmbientMachineApi on http://%s:%d, Action Bus on http://%s:%d"
          % (a.host, servers[0].server_address[1], a.host, servers[1].server_address[1]), flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
