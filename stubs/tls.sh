#!/usr/bin/env bash
# Makes a self-signed certificate for localhost and a Java trust store holding it, in stubs/tls/
# (kept out of git). The stand-ins serve with it; the start command's JVM trusts the store.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/tls"
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
        -keyout "$dir/localhost.key" -out "$dir/localhost.pem" 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$dir/localhost.pem" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
echo "$dir"
