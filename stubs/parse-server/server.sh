#!/usr/bin/env bash
# Starts or stops the local Parse server stand-in: PostgreSQL with PostGIS (run as the postgres
# user, data in a temporary folder), parse-server on localhost:1337 and the link service on
# https://localhost:1338.
#   bash stubs/parse-server/server.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${SWEAT_RUN_DIR:-/tmp/sweat-parse}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
pgport=${SWEAT_PG_PORT:-54329}
export PARSE_DATA_DIR="$run/data"
export PARSE_MAIL_DIR="$run/mail"
export PARSE_PUSH_DIR="$run/push"
export LINK_TLS_KEY="$run/link.key"
export LINK_TLS_CERT="$run/link.crt"
export PARSE_DATABASE_URI="postgres://sweat:sweat@localhost:$pgport/sweat"

pg() { su postgres -s /bin/bash -c "$*"; }

start() {
    mkdir -p "$run" && chmod 777 "$run"
    if [ ! -d "$run/pg" ]; then
        pg "$pgbin/initdb -D $run/pg -A trust -U postgres" > "$run/initdb.log"
    fi
    pg "$pgbin/pg_ctl -D $run/pg -o '-p $pgport -k $run -c listen_addresses=localhost' -l $run/pg.log -w start" > /dev/null
    if ! pg "psql -h localhost -p $pgport -U postgres -tAc \"select 1 from pg_database where datname='sweat'\"" | grep -q 1; then
        pg "psql -h localhost -p $pgport -U postgres -qc \"create user sweat password 'sweat' superuser\""
        pg "psql -h localhost -p $pgport -U postgres -qc 'create database sweat owner sweat'"
        pg "psql -h localhost -p $pgport -U postgres -d sweat -qc 'create extension postgis'"
    fi
    mkdir -p "$PARSE_DATA_DIR"
    # The link service's certificate for localhost, and a trust store with it for the tests' JVM.
    if [ ! -f "$run/truststore.p12" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -keyout "$LINK_TLS_KEY" -out "$LINK_TLS_CERT" -days 3650 \
            -subj /CN=localhost -addext subjectAltName=DNS:localhost 2> /dev/null
        keytool -importcert -noprompt -alias sweat-links -file "$LINK_TLS_CERT" \
            -keystore "$run/truststore.p12" -storetype PKCS12 -storepass sweat-local > /dev/null 2>&1
    fi
    (cd "$PARSE_DATA_DIR" && exec nohup node "$here/index.js" > "$run/parse-server.log" 2>&1) &
    echo $! > "$run/parse-server.pid"
    for _ in $(seq 1 60); do
        curl -sf -H 'X-Parse-Application-Id: sweat-local' http://localhost:1337/parse/health > /dev/null && return 0
        sleep 1
    done
    cat "$run/parse-server.log"
    echo "parse-server did not start" >&2
    return 1
}

stop() {
    if [ -f "$run/parse-server.pid" ]; then
        kill "$(cat "$run/parse-server.pid")" 2> /dev/null || true
        rm -f "$run/parse-server.pid"
    fi
    if [ -d "$run/pg" ]; then
        pg "$pgbin/pg_ctl -D $run/pg -m fast -w stop" > /dev/null 2>&1 || true
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
