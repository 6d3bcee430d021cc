#!/usr/bin/env bash
# The start command (README): builds the app, then runs it under Robolectric with the stand-ins, reading
# commands from standard input until EOF. Option: --device TOKEN starts as a device activated earlier.
set -euo pipefail
cd "$(dirname "$0")"
device=""
if [ "${1:-}" = "--device" ]; then device="${2:?--device needs a device token}"; fi
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -Dstart.device="$device" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.valtavo.stubs.StartCommand
