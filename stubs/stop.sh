#!/usr/bin/env bash
# Stops the stand-ins that start.sh started, by the process ids it wrote.
cd "$(dirname "$0")"
[ -f .pids ] || exit 0
while read -r pid; do kill "$pid" 2>/dev/null || true; done < .pids
rm -f .pids
