#!/usr/bin/env bash
# Démarre la box de remplacement (stubs/BoxStub.java) sur un fichier de données, puis l'écran
# demandé sous Robolectric (StartScreen) : bash start.sh [main|tv|preferences] [données.json]
set -u
cd "$(dirname "$0")"
java stubs/BoxStub.java "${2:-stubs/sample.json}" &
box=$!
trap 'kill $box 2>/dev/null' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    kill -0 $box 2>/dev/null || exit 1
    sleep 0.1
done
mvn -q -B test -Dtest=StartScreen -Dscreen="${1:-main}"
