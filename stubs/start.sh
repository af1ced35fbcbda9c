#!/usr/bin/env bash
# Starts the stand-ins the program talks to instead of the real hardware and servers:
#   - socat: a pty pair as the serial cable, $GIMBAL_PORT (default /tmp/ttyGIMBAL0, the program's
#     end) <-> $BOARD_PORT (default /tmp/ttySIM0, the board's end);
#   - BoardSimulator.java, the gimbal controller board, on the board's end
#     (extra arguments go to it, e.g. --usb);
#   - UpdateServer.java, the firmware update server, on localhost:$UPDATE_SERVER_PORT (default 8443,
#     the port in conf/bgc.properties), TLS with the key in update-server.p12.
# Runs until Ctrl+C or until one of them ends, then stops all of them.
# Usage: stubs/start.sh [--usb]
set -euo pipefail
cd "$(dirname "$0")"

GIMBAL_PORT=${GIMBAL_PORT:-/tmp/ttyGIMBAL0}
BOARD_PORT=${BOARD_PORT:-/tmp/ttySIM0}
pids=()

stop_all() {
    trap - EXIT INT TERM
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
    wait || true
}
trap stop_all EXIT
trap 'exit 130' INT TERM

rm -f "$GIMBAL_PORT" "$BOARD_PORT"
socat "pty,raw,echo=0,link=$GIMBAL_PORT" "pty,raw,echo=0,link=$BOARD_PORT" &
pids+=($!)
for _ in $(seq 50); do
    [ -e "$GIMBAL_PORT" ] && [ -e "$BOARD_PORT" ] && break
    sleep 0.1
done
if [ ! -e "$GIMBAL_PORT" ] || [ ! -e "$BOARD_PORT" ]; then
    echo "start.sh: socat did not create $GIMBAL_PORT and $BOARD_PORT" >&2
    exit 1
fi
echo "start.sh: cable $GIMBAL_PORT <-> $BOARD_PORT" >&2

java BoardSimulator.java "$BOARD_PORT" "$@" &
pids+=($!)

UPDATE_SERVER_PORT=${UPDATE_SERVER_PORT:-8443}
java UpdateServer.java "$UPDATE_SERVER_PORT" . &
pids+=($!)

wait -n
