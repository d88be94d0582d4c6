#!/usr/bin/env bash
# The start: builds, then launches the app under Robolectric and plays the Delphi program's jobs.
# Inputs are -D properties (see README), for example: ./start.sh -Djobs=launch
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q initialize
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djava.library.path="target/natives/nu/pattern/opencv/linux/$arch" "$@" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" host.HostStart
