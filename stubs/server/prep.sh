#!/usr/bin/env bash
# Build step for the server stand-in: under target/stub-server, the hosts file with a loopback
# address of this checkout's own, and a throw-away TLS key pair for those hosts (server.p12) with
# a trust store holding its certificate (trust.p12). Made once per target/, again when hosts changes.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=$base/target/stub-server
mkdir -p "$out"
if [ ! -f "$out/hosts" ] || [ "$base/stubs/server/hosts" -nt "$out/hosts" ]; then
  ip=127.$((RANDOM % 254 + 1)).$((RANDOM % 254 + 1)).$((RANDOM % 254 + 1))
  sed "s/^127\.0\.0\.1 /$ip /" "$base/stubs/server/hosts" > "$out/hosts"
  rm -f "$out"/*.p12
fi
if [ ! -f "$out/trust.p12" ]; then
  san=$(grep -v '^#' "$out/hosts" | cut -d' ' -f2- | tr ' ' '\n' | sed 's/^/dns:/' | paste -sd, -)
  k=(-storepass stubserver -alias server)
  keytool -genkeypair -keystore "$out/server.p12" "${k[@]}" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=stub-server -ext "san=$san" 2>/dev/null
  keytool -exportcert -keystore "$out/server.p12" "${k[@]}" -file "$out/server.cer" 2>/dev/null
  keytool -importcert -noprompt -keystore "$out/trust.p12" "${k[@]}" -file "$out/server.cer" 2>/dev/null
fi
