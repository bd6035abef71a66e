#!/usr/bin/env bash
# The README's start command: starts the host side (broker and server stand-in) and launches the
# app in Robolectric, its host here, printing the text each screen shows.
# Usage: bash build/start.sh [user-id password]   (with them it logs in through the login form)
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-host.sh
trap 'bash stubs/start-host.sh stop' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapp.user="${1:-}" -Dapp.password="${2:-}"
