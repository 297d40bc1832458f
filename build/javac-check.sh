#!/usr/bin/env bash
# Quick compile of all main sources into a private folder (for parallel work); prints javac errors.
# usage: bash build/javac-check.sh OUTDIR   (run `mvn -q generate-sources` once first)
cd "$(dirname "$0")/.."
out=${1:-/tmp/javac-check}; rm -rf "$out"; mkdir -p "$out"
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -source 8 -target 8 -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  $(find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null) 2>&1 | grep -v '^warning\|^Note:\|bootstrap class path'
