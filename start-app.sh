#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, with the backend stand-in served on this
# machine, and prints what the screen shows. Usage: bash start-app.sh [help URI]
set -eu
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/backend >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dhelp.uri="${1:-}"
