#!/bin/bash
# Stands in for the company's broker host: builds the plugin (uplink_plugin.c), makes a self-signed
# certificate for broker.sample-resort.example with its Java truststore, points that host name at
# 127.0.0.1 and starts Debian's mosquitto in the background (TLS 8883, 127.0.0.1:1883).
# Usage: stubs/broker/start.sh [work folder]   (default: target/host). Idempotent.
# Needs the apt packages mosquitto, libmosquitto-dev, mosquitto-dev, gcc, openssl and a JDK (keytool).
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
WORK="$(mkdir -p "${1:-$REPO/target/host}" && cd "${1:-$REPO/target/host}" && pwd)"
HOST=broker.sample-resort.example
STOREPASS=changeit

# the plugin
if [ ! -f "$WORK/uplink_plugin.so" ] || [ "$HERE/uplink_plugin.c" -nt "$WORK/uplink_plugin.so" ]; then
    gcc -std=c99 -Wall -Wextra -O2 -fPIC -shared -o "$WORK/uplink_plugin.so" "$HERE/uplink_plugin.c"
fi

# certificate, PKCS12 key store (for the server stand-in's HTTPS) and truststore (for the JVM)
if [ ! -f "$WORK/broker-cert.pem" ] || [ ! -f "$WORK/broker-key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$HOST" \
        -addext "subjectAltName=DNS:$HOST,IP:127.0.0.1" \
        -keyout "$WORK/broker-key.pem" -out "$WORK/broker-cert.pem" 2>/dev/null
    rm -f "$WORK/keystore.p12" "$WORK/truststore.p12"
fi
if [ ! -f "$WORK/keystore.p12" ]; then
    openssl pkcs12 -export -name broker -passout "pass:$STOREPASS" \
        -inkey "$WORK/broker-key.pem" -in "$WORK/broker-cert.pem" -out "$WORK/keystore.p12"
fi
if [ ! -f "$WORK/truststore.p12" ]; then
    keytool -importcert -noprompt -alias broker -file "$WORK/broker-cert.pem" \
        -keystore "$WORK/truststore.p12" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1
fi

# host name -> 127.0.0.1
if ! grep -Eq "^127\.0\.0\.1[[:space:]].*\b$HOST\b" /etc/hosts; then
    echo "127.0.0.1 $HOST" >> /etc/hosts || echo "warning: cannot add '127.0.0.1 $HOST' to /etc/hosts" >&2
fi

# the credentials file is the server stand-in's; until it writes one, nobody can log in
[ -f "$WORK/credentials" ] || : > "$WORK/credentials"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ -f "$WORK/mosquitto.pid" ] && kill -0 "$(cat "$WORK/mosquitto.pid")" 2>/dev/null; then
    echo "mosquitto already running (pid $(cat "$WORK/mosquitto.pid"))"
else
    sed -e "s|@WORK@|$WORK|g" -e "s|@PLUGIN@|$WORK/uplink_plugin.so|g" -e "s|@USER@|$(id -un)|g" \
        "$HERE/mosquitto.conf.in" > "$WORK/mosquitto.conf"
    rm -f "$WORK/mosquitto.pid"
    mosquitto -c "$WORK/mosquitto.conf" -d 2>>"$WORK/mosquitto.log"
fi

for _ in $(seq 1 100); do
    if listening 8883 && listening 1883; then
        echo "mosquitto listening on 8883 (TLS) and 127.0.0.1:1883; work folder $WORK"
        exit 0
    fi
    sleep 0.1
done
echo "mosquitto did not start; see $WORK/mosquitto.log" >&2
exit 1
