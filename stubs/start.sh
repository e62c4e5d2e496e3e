#!/usr/bin/env bash
# Starts the local stand-ins for BrowserStack: chromedriver on 9515 and stubs/BrowserStackStub.java on 443 (HTTPS).
# Usage: stubs/start.sh        start (if not already up) and print the JVM settings to use
#        stubs/start.sh stop   kill the processes recorded in stubs/.pids
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
KEYSTORE="$DIR/.keystore"
PIDS="$DIR/.pids"
STUB_PORT="${STUB_PORT:-443}"

listening() { timeout 1 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }
alive() { [ -n "$1" ] && kill -0 "$1" 2>/dev/null; }

if [ "${1:-}" = stop ]; then
  if [ -f "$PIDS" ]; then
    while read -r pid; do
      alive "$pid" || continue
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 20); do alive "$pid" || break; sleep 0.25; done
      alive "$pid" && kill -9 "$pid" 2>/dev/null || true
    done < "$PIDS"
    rm -f "$PIDS"
  fi
  exit 0
fi

if [ ! -f "$KEYSTORE" ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias stub -dname "CN=*.browserstack.com" \
    -ext "SAN=dns:*.browserstack.com,dns:localhost,ip:127.0.0.1" -validity 3650 \
    -keystore "$KEYSTORE" -storepass changeit -keypass changeit >&2
fi
[ -f "$DIR/accounts" ] || echo "demo_user:demo_key" > "$DIR/accounts"

# keep only PIDs that are still alive, then add the ones started now
started=()
if [ -f "$PIDS" ]; then
  while read -r pid; do alive "$pid" && started+=("$pid"); done < "$PIDS"
fi

if ! listening 9515; then
  nohup chromedriver --port=9515 > "$DIR/.chromedriver.log" 2>&1 < /dev/null &
  started+=("$!")
fi
stub_pid=""
if ! listening "$STUB_PORT"; then
  STUB_PORT="$STUB_PORT" STUB_KEYSTORE="$KEYSTORE" STUB_ACCOUNTS="${STUB_ACCOUNTS:-$DIR/accounts}" \
    nohup java "$DIR/BrowserStackStub.java" > "$DIR/.stub.log" 2>&1 < /dev/null &
  stub_pid="$!"
  started+=("$stub_pid")
fi
printf '%s\n' "${started[@]}" > "$PIDS"

for _ in $(seq 60); do
  listening 9515 && listening "$STUB_PORT" && break
  if [ -n "$stub_pid" ] && ! alive "$stub_pid"; then
    echo "BrowserStack stub exited; see $DIR/.stub.log:" >&2; tail -20 "$DIR/.stub.log" >&2; exit 1
  fi
  sleep 0.5
done
if ! listening 9515 || ! listening "$STUB_PORT"; then
  echo "timed out waiting for chromedriver (9515) and the stub ($STUB_PORT)" >&2; exit 1
fi

echo "-Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit"
