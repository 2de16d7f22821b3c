#!/usr/bin/env bash
# Builds $1/runtime/runtime.bundle.js (cheerio + crypto-js + src/main/js/runtime.js) with esbuild.
# Called by Maven with target/generated-assets, which aapt packages as assets beside src/main/assets.
set -euo pipefail
mkdir -p "${1:?output folder}/runtime"
out="$(cd "$1/runtime" && pwd)"
cd "$(dirname "$0")/.."
# npm ci only when node_modules is missing or older than the lock file, so builds work offline
if [ ! node_modules/.package-lock.json -nt package-lock.json ]; then
    npm ci --ignore-scripts --no-audit --no-fund --loglevel=error >/dev/null
fi
node_modules/.bin/esbuild src/main/js/runtime.js --bundle --platform=browser --format=iife \
    --target=es2020 --minify --legal-comments=none --log-level=warning \
    --outfile="$out/runtime.bundle.js"
