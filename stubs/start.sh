#!/usr/bin/env bash
# Starts the stand-ins on this machine: the chain node (Hardhat, 127.0.0.1:8545) with the app's
# contracts set up on it, and the price feed and thesis board (127.0.0.1:8546). Their process ids
# go to stubs/.pids, which stop.sh reads.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --ignore-scripts --no-audit --no-fund
"$(dirname "$0")/stop.sh" 2>/dev/null || true
export HARDHAT_DISABLE_TELEMETRY_PROMPT=true
node node_modules/hardhat/internal/cli/bootstrap.js node --hostname 127.0.0.1 --port 8545 > node.log 2>&1 &
echo $! > .pids
node server.js 8546 > server.log 2>&1 &
echo $! >> .pids
for _ in $(seq 1 60); do
  curl -s -o /dev/null -X POST -H 'content-type: application/json' \
    --data '{"jsonrpc":"2.0","id":1,"method":"eth_chainId","params":[]}' http://127.0.0.1:8545 && break
  sleep 1
done
kill -0 "$(head -1 .pids)" || { echo "The chain node did not start: see stubs/node.log" >&2; exit 1; }
node chain-setup.js http://127.0.0.1:8545
