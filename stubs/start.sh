#!/usr/bin/env bash
# The start command: makes the localhost certificate, starts the backend stand-in on a free port
# (printing its URL), then boots the app under Robolectric against it and feeds it the keys given
# as the first argument, e.g. stubs/start.sh "DOWN,OK,MENU,BACK". Screens go to target/screens/.
# Stops what it started.
set -euo pipefail
cd "$(dirname "$0")/.."
tls="$(bash stubs/tls.sh)"
bash stubs/media.sh
out="$(mktemp)"
python3 stubs/backend.py --port 0 --cert "$tls/localhost.pem" --key "$tls/localhost.key" > "$out" &
backend=$!
trap 'kill $backend 2>/dev/null; rm -f "$out"' EXIT
for _ in $(seq 50); do [ -s "$out" ] && break; sleep 0.1; done
base="$(head -1 "$out")"
echo "backend stand-in: $base/status"
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dbackend="$base/status" -Dkeys="${1:-}" \
    -Djavax.net.ssl.trustStore="$tls/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 | grep -v "^\[\|^$" || true
echo "screenshots: target/screens/"
