#!/usr/bin/env bash
# Starts the program: the stand-in server from stubs/ on 127.0.0.1:8089, then the launcher under Robolectric
# (the phone). Leaves target/launcher.png and, when an entry is named (e.g. ./run.sh Audio460555),
# target/<entry>.png of that entry opened from the launcher.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/StandInServer.java 8089 & server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -Dentry="${1:-}"
