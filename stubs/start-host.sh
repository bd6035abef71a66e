#!/bin/bash
# Stands in for the company's host side: starts the broker (stubs/broker/start.sh) and the company
# server stand-in (stubs/server) in the background; work files and logs in target/host/
# (mosquitto.log, server.log). Idempotent.
# Usage: stubs/start-host.sh          start (or keep running)
#        stubs/start-host.sh stop     stop both
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
REPO="$(cd "$HERE/.." && pwd)"
WORK="$REPO/target/host"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

stop() {
    for pidfile in "$WORK/server.pid" "$WORK/mosquitto.pid"; do
        if running "$pidfile"; then
            pid="$(cat "$pidfile")"
            kill "$pid"
            for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$pidfile"
    done
    echo "host stopped"
}

if [ "${1:-}" = "stop" ]; then
    stop
    exit 0
fi

"$HERE/broker/start.sh" "$WORK"

if running "$WORK/server.pid"; then
    echo "server stand-in already running (pid $(cat "$WORK/server.pid"))"
    exit 0
fi

if ! mvn -q -B -f "$HERE/server/pom.xml" compile > "$WORK/server-build.log" 2>&1; then
    cat "$WORK/server-build.log" >&2
    exit 1
fi
: > "$WORK/server.log"
nohup java -cp "$WORK/server-build/classes:$(cat "$WORK/server-build/classpath.txt")" \
    team.uplink.stub.server.HostServer "$HERE/server/seed.json" "$WORK" >> "$WORK/server.log" 2>&1 &
echo $! > "$WORK/server.pid"

for _ in $(seq 1 300); do
    if grep -q "subscribed to in/#" "$WORK/server.log"; then
        echo "server stand-in running (pid $(cat "$WORK/server.pid")), media on https port 8042; logs in $WORK"
        exit 0
    fi
    running "$WORK/server.pid" || break
    sleep 0.1
done
echo "server stand-in did not start; see $WORK/server.log" >&2
exit 1
