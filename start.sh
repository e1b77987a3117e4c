#!/usr/bin/env bash
# Starts the app under Robolectric, its host here: the keyboard service shown over a text field and
# SettingsActivity as the launcher opens it (checking for updates against the stand-in server in
# stubs/update-server). Saves a PNG of each screen and prints where.
set -euo pipefail
cd "$(dirname "$0")"
port="${UPDATE_PORT:-8765}"
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/update-server >/dev/null 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null' EXIT
sleep 1
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dupdate.base.url="http://127.0.0.1:$port" | sed 's/\x1b\[[0-9;]*m//g' | grep -aoE '(SCREEN|Keyboard over|Settings shows|Update status).*'
