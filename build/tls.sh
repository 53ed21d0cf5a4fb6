#!/usr/bin/env bash
# Makes the stub server's self-signed key and the trust store that the tests' JVM reads.
# Usage: build/tls.sh <out dir> <java home>
set -euo pipefail
out="$1"; keytool="$2/bin/keytool"
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=bus.example \
    -ext SAN=dns:bus.example,dns:api.example,dns:audio.example,dns:downloads.example,dns:updates.example,dns:www.bustour.example \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -alias stub -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -file "$out/stub.crt"
"$keytool" -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
