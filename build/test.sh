#!/usr/bin/env bash
# Installs what the build and the local server need (when missing), starts the local Parse
# server, builds the app and runs its tests, and stops the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
bash stubs/parse-server/server.sh start
trap 'bash stubs/parse-server/server.sh stop' EXIT
mvn -B test "$@"
