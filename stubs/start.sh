#!/usr/bin/env bash
# Starts the stand-ins the program talks to instead of the real hardware and servers:
#   - socat: a pty pair as the serial cable, $GIMBAL_PORT (default /tmp/ttyGIMBAL0, the program's
#     end) <-> $BOARD_PORT (default /tmp/ttySIM0, the board's end);
#   - BoardSimulator.java, the gimbal controller board, on the board's end
#     (extra arguments go to it, e.g. --usb);
#   - (to come) the update server.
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

# --- Update server (DESIGN.md section 6): start stubs/UpdateServer.java here and add its pid ---

wait -n
