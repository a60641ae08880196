#!/usr/bin/env bash
# Starts the app in its host: the local Parse server, then Robolectric creating the app from the
# manifest and launching its launcher activity (StartApp). Prints the first screen's texts and
# saves target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
bash stubs/parse-server/server.sh start
trap 'bash stubs/parse-server/server.sh stop' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
