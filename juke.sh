#!/usr/bin/env bash
# Builds the mod and the stand-in host once, then runs the launcher in the working directory:
#   ./juke.sh [-Dname=value]... server [--port P] [--op NAME]... [--vanilla] [--dir DIR]
set -e
root="$(cd "$(dirname "$0")" && pwd)"
jvm=()
while [[ $1 == -D* ]]; do jvm+=("$1"); shift; done
mkdir -p "$root/target"
flock "$root/target/.build.lock" mvn -B -q -ntp -Dstyle.color=never -f "$root/pom.xml" compile dependency:build-classpath \
    -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" "${jvm[@]}" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" juke.host.Launcher "$@"
