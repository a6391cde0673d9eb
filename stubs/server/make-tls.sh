#!/usr/bin/env bash
# Makes the TLS files of the stand-in conference server (stubs/server, serving data.json):
#   target/tls/server.jks      self-signed key pair for the example host names (storepass changeit)
#   target/tls/truststore.jks  that certificate alone, for -Djavax.net.ssl.trustStore
#   target/tls/hosts           the example host names on 127.0.0.1, for -Djdk.net.hosts.file
# Each file is made only if missing. Run from the project root (or anywhere: it goes there).
# An argument names another folder for the three files (relative to the project root).
set -euo pipefail

cd "$(dirname "$0")/../.."
DIR="${1:-target/tls}"
PASS=changeit
ALIAS=conference-server
KEYTOOL=keytool
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then KEYTOOL="$JAVA_HOME/bin/keytool"; fi
HOSTS="ws.conference-host.example api.conference-host.example orders.conference-host.example"

# keytool's notes (e.g. on the JKS format) are shown only when it fails.
kt() {
    local out
    if ! out=$("$KEYTOOL" "$@" 2>&1); then echo "$out" >&2; return 1; fi
}

mkdir -p "$DIR"

if [ ! -f "$DIR/server.jks" ]; then
    rm -f "$DIR/truststore.jks" "$DIR/server.crt"
    SAN=""
    for h in $HOSTS localhost; do SAN="${SAN}dns:$h,"; done
    kt -genkeypair -alias "$ALIAS" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=conference-host.example, O=Conference server stand-in" \
        -ext "SAN=${SAN}ip:127.0.0.1" \
        -storetype JKS -keystore "$DIR/server.jks" -storepass "$PASS" -keypass "$PASS"
fi

if [ ! -f "$DIR/truststore.jks" ]; then
    kt -exportcert -rfc -alias "$ALIAS" -keystore "$DIR/server.jks" -storepass "$PASS" \
        -file "$DIR/server.crt"
    kt -importcert -noprompt -alias "$ALIAS" -file "$DIR/server.crt" \
        -storetype JKS -keystore "$DIR/truststore.jks" -storepass "$PASS"
fi

if [ ! -f "$DIR/hosts" ]; then
    {
        # With jdk.net.hosts.file set, the JVM resolves names from this file only.
        echo "127.0.0.1 localhost"
        for h in $HOSTS; do echo "127.0.0.1 $h"; done
    } > "$DIR/hosts"
fi
