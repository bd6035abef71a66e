#!/usr/bin/env bash
# The README's test command: starts the broker and the server stand-in, then runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-host.sh
trap 'bash stubs/start-host.sh stop' EXIT
mvn -B test
