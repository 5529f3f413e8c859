#!/bin/sh
# Avvia Flashlight Torch in MicroEmulator (dispositivo 240x320) dal JAD,
# con lo stand-in del server di pubblicità su localhost:8765 (3 pubblicità).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
CP=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
java -cp target/classes adserver.AdServer 8765 "${ADS:-3}" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$CP" org.microemu.app.Main --device org/microemu/device/large/device.xml Flashlight.jad
