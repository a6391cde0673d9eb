#!/usr/bin/env bash
# Starts the stand-in conference server (stubs/server) serving stubs/server/data.json, or the data
# file given as the first argument, on 127.0.0.1:443 (HTTPS and WSS) until it is killed.
# Port 443 needs root. Extra JVM options go in JAVA_OPTS, e.g.
#   JAVA_OPTS=-Dconference.server.port=8443 stubs/server/run.sh my-data.json
set -euo pipefail

ARGS=()
if [ $# -gt 0 ]; then ARGS=("$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"); fi
cd "$(dirname "$0")/../.."
OUT=target/conference-server

bash stubs/server/make-tls.sh

# The libraries (Undertow, Gson) are those of the project's pom.xml, test scope.
mkdir -p "$OUT"
if [ ! -s "$OUT/classpath.txt" ] || [ pom.xml -nt "$OUT/classpath.txt" ]; then
    mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$OUT/classpath.txt"
fi
CP="$(cat "$OUT/classpath.txt")"

rm -rf "$OUT/classes"
javac -nowarn -d "$OUT/classes" -cp "$CP" stubs/server/java/conferenceserver/*.java

# shellcheck disable=SC2086
exec java ${JAVA_OPTS:-} \
    -Djdk.net.hosts.file=target/tls/hosts \
    -Djavax.net.ssl.trustStore=target/tls/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -Dconference.server.keystore=target/tls/server.jks \
    -cp "$OUT/classes:$CP" conferenceserver.ConferenceServer "${ARGS[@]}"
