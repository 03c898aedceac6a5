#!/usr/bin/env bash
# Starts the game the way a player does (net.syretra.Main from the jar), in the current directory.
# Builds the jars if they are missing and writes the stand-in data file spae.pa if no data file is
# there (see stubs/spa-generator). On a machine without a sound device (no /dev/snd) the stand-in
# sound device from stubs/sound-device goes on the class path. Extra arguments go to the game.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
jar=$top/001_syretra/target/syretra-1.0-SNAPSHOT.jar
stub=$top/stubs/sound-device/target/sound-device-1.0-SNAPSHOT.jar
[ -f "$jar" ] && [ -f "$stub" ] || mvn -B -q -f "$top/pom.xml" package -DskipTests
if [ -z "$(ls spae.pa spau.pa spad.pa spaf.pa data/spa?.pa 2>/dev/null)" ]; then
  java -cp "$top/001_syretra/target/classes" "$top/stubs/spa-generator/SpaGenerator.java" spae.pa
fi
cp=$jar
[ -e /dev/snd ] || cp=$cp:$stub
exec java -cp "$cp" net.syretra.Main "$@"
