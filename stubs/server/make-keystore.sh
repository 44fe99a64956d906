#!/usr/bin/env bash
# Makes the backend replacement's TLS key (server.p12) and the trust store that lets the app's JVM
# trust it (trust.p12), with keytool, unless they are there. Usage: make-keystore.sh <folder>
set -euo pipefail
dir=$1 pass=changeit
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.cer"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=127.0.0.1, O=Backend replacement" -ext "SAN=ip:127.0.0.1,dns:localhost" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias backend -file "$dir/server.cer" \
  -storetype PKCS12 -keystore "$dir/trust.p12" -storepass "$pass" >/dev/null 2>&1
