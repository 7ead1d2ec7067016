#!/usr/bin/env bash
# The start command: makes the localhost certificate, starts the backend and EMBY stand-ins and the
# WebDAV share on free ports (printing their URLs), then boots the app under Robolectric against it and feeds it the keys given
# as the first argument, e.g. stubs/start.sh "DOWN,OK,MENU,BACK". Screens go to target/screens/.
# Stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
tls="$(bash stubs/tls.sh)"
bash stubs/media.sh
out="$(mktemp -d)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; rm -rf "$out"' EXIT
for server in backend emby; do
    python3 "stubs/$server.py" --port 0 --cert "$tls/localhost.pem" --key "$tls/localhost.key" > "$out/$server" &
    pids+=($!)
    for _ in $(seq 50); do [ -s "$out/$server" ] && break; sleep 0.1; done
done
bash stubs/webdav.sh > "$out/webdav" &
pids+=($!)
for _ in $(seq 50); do [ -s "$out/webdav" ] && break; sleep 0.1; done
base="$(head -1 "$out/backend")"
echo "backend stand-in: $base/status"
echo "EMBY stand-in: $(head -1 "$out/emby") (user demo, password demo-pass)"
echo "WebDAV share: $(head -1 "$out/webdav") (user demo, password dav-pass)"
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dbackend="$base/status" -Demby="$(head -1 "$out/emby")" -Dwebdav="$(head -1 "$out/webdav")" -Dkeys="${1:-}" \
    -Djavax.net.ssl.trustStore="$tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 | grep -v "^\[\|^$" || true
echo "screenshots: target/screens/"
