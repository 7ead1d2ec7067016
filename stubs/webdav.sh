#!/usr/bin/env bash
# Starts the custom WebDAV source (Debian's apache2, stubs/webdav.conf) on a free port in the
# foreground, printing its URL once it listens; it stops with this script. Needs stubs/tls.sh and stubs/media.sh to have run.
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
export WEBDAV_PORT="$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')"
export WEBDAV_RUN="$(mktemp -d)" WEBDAV_TLS="$stubs/tls" WEBDAV_ROOT="$stubs/data/media"
mkdir -p "$WEBDAV_RUN/lock"
chmod 755 "$WEBDAV_RUN"
htpasswd -bc "$WEBDAV_RUN/htpasswd" demo dav-pass 2>/dev/null
chmod 644 "$WEBDAV_RUN/htpasswd"
chown -R www-data "$WEBDAV_RUN/lock"
chmod -R o+rX "$stubs/data" "$WEBDAV_TLS"
/usr/sbin/apache2 -f "$stubs/webdav.conf" -DFOREGROUND &
server=$!
trap 'kill $server 2>/dev/null; wait $server; rm -rf "$WEBDAV_RUN"' EXIT
trap 'exit 0' TERM INT
for _ in $(seq 50); do [ -f "$WEBDAV_RUN/apache2.pid" ] && break; sleep 0.1; done
echo "https://localhost:$WEBDAV_PORT/dav"
wait $server
