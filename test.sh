#!/bin/bash
# Builds Brivezo Commander and runs every test under a virtual display and a D-Bus session whose
# Secret Service (gnome-keyring) is unlocked, as the credential store needs.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME_25:-/usr/lib/jvm/temurin-25-jdk-amd64}
# A fresh keyring folder for each run, so the daemon creates and unlocks its login keyring.
export XDG_DATA_HOME=$(mktemp -d)
exec xvfb-run -a -s "-screen 0 1600x1000x24" dbus-run-session -- bash -c \
	'echo -n test | gnome-keyring-daemon --unlock --components=secrets >/dev/null && mvn -B verify'
