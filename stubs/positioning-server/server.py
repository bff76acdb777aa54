#!/usr/bin/env python3
"""Stand-in for the positioning server, which cannot be had here (see stubs/ in README.md).

Listens on 127.0.0.1 at the port given on the command line and answers each POST of the SDK's
payload ({"ble": [{"mac": "major:minor", "rssi", "txpower"}], "userid", "move", "rsp", "sys"})
with {"x", "y", "floor", "dr", "user"}: the signal-weighted centroid of the known beacons in
Web Mercator metres, the floor of the strongest one, and an error radius from their spread.
With no known beacon it answers x 0, y 0, floor "", which the SDK takes as invalid.

    python3 stubs/positioning-server/server.py PORT [BEACON_MAP]
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PATH_LOSS_EXPONENT = 2.0


def load_map(path):
    """One beacon a line: major minor x y floor; '#' starts a comment."""
    beacons = {}
    with open(path) as lines:
        for line in lines:
            fields = line.split("#")[0].split()
            if fields:
                major, minor, x, y, floor = fields
                beacons["%d:%d" % (int(major), int(minor))] = (float(x), float(y), floor)
    return beacons


def locate(payload, beacons):
    known = []
    for seen in payload.get("ble", []):
        place = beacons.get(seen.get("mac"))
        if place:
            # Estimated distance from the path loss: rssi = txpower - 10 n log10(d).
            distance = 10 ** ((seen["txpower"] - seen["rssi"]) / (10 * PATH_LOSS_EXPONENT))
            known.append((1 / max(distance, 0.1) ** 2, place))
    answer = {"x": 0, "y": 0, "floor": "", "dr": 0, "user": payload.get("userid", "")}
    if known:
        total = sum(weight for weight, _ in known)
        x = sum(weight * place[0] for weight, place in known) / total
        y = sum(weight * place[1] for weight, place in known) / total
        spread = sum(weight * ((place[0] - x) ** 2 + (place[1] - y) ** 2) for weight, place in known) / total
        answer.update(x=round(x, 2), y=round(y, 2), floor=max(known)[1][2], dr=round(math.sqrt(spread), 2))
    return answer


def handler_for(beacons):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                payload = json.loads(body)
                answer = json.dumps(locate(payload, beacons)).encode()
                status = 200
            except (ValueError, KeyError, TypeError, AttributeError) as error:
                answer, status = str(error).encode(), 400
            print("payload:", body.decode(errors="replace"), flush=True)
            print("answer: ", status, answer.decode(), flush=True)
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(answer)))
            self.end_headers()
            self.wfile.write(answer)

        def log_message(self, *args):
            pass

    return Handler


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: server.py PORT [BEACON_MAP]")
    port = int(sys.argv[1])
    map_path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "beacons.txt")
    beacons = load_map(map_path)
    server = HTTPServer(("127.0.0.1", port), handler_for(beacons))
    print("positioning server on 127.0.0.1:%d with %d beacons from %s" % (port, len(beacons), map_path), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
