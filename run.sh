#!/bin/sh
# Builds the game and starts it in MicroEmulator's window (device profile: device/cityTycoon).
set -e
cd "$(dirname "$0")"
mvn -B -q compile
ME="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
exec java -cp "target/classes:device:$ME" org.microemu.app.Main \
	--device cityTycoon/device.xml cz.dj.simtown.CityTycoonMidlet
