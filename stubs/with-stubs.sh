#!/usr/bin/env bash
# Runs a command with the stand-ins up (start.sh), and stops them after it, whatever it returns.
cd "$(dirname "$0")/.."
stubs/start.sh
trap stubs/stop.sh EXIT
"$@"
