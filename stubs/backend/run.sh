#!/usr/bin/env bash
# Stand-in launcher for the backend the desktop toolkit talks to: compiles the project and starts
# the backend stand-in server (backend.BackendServer) from the repository root.
# Options: --port 8787 --data target/backend --seed stubs/backend/seed.json --releases <data>/releases
set -e
cd "$(dirname "$0")/../.."
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" backend.BackendServer "$@"
