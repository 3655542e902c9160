# Stand-in for the WTJ server (the real one can't be had): mapping points in memory, coverage
# within 1 km, straight-line routes. Usage: python3 stubs/wtj_server.py [port]
import json, math, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

points = []

def dist(a, b):
    (y1, x1), (y2, x2) = map(lambda p: map(math.radians, p), (a, b))
    h = math.sin((y2 - y1) / 2) ** 2 + math.cos(y1) * math.cos(y2) * math.sin((x2 - x1) / 2) ** 2
    return 12742000 * math.asin(math.sqrt(h))

class Handler(BaseHTTPRequestHandler):
    def reply(self, obj):
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(obj).encode())

    def do_GET(self):
        q = parse_qs(self.path.split("?")[1])
        c = (float(q["lat"][0]), float(q["lon"][0]))
        self.reply({"points": [p for p in points if dist(p, c) <= 1000]})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.path == "/mapping":
            points.extend([p["lat"], p["lon"]] for p in body["points"])
            return self.reply({"received": len(body["points"]), "pending": False})
        a, b = [(body[k]["lat"], body[k]["lon"]) for k in ("from", "to")]
        d = dist(a, b)
        self.reply({"points": [a, b], "distance": d, "duration": d / (1.4 if body["walk"] else 11)})

server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
print(server.server_port, flush=True)
server.serve_forever()
