#!/bin/bash
# Builds Brivezo Commander and starts it with the stand-ins from stubs/:
# the local servers (plugin blacklist, analytics, connectivity probe) and the fs panel plugin.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME_25:-/usr/lib/jvm/temurin-25-jdk-amd64}
HOME_DIR=${BRIVEZO_HOME:-$HOME/.brivezo-commander}
PORT=${STUB_PORT:-18080}

mvn -q -B package -DskipTests
mkdir -p "$HOME_DIR/plugins"
cp -r target/plugins/. "$HOME_DIR/plugins/"

"$JAVA_HOME/bin/java" stubs/servers/src/dev/brivezo/stubs/StubServers.java "$PORT" &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null && break; sleep 0.2; done

RUN=("$JAVA_HOME/bin/java" --enable-native-access=ALL-UNNAMED -cp "target/classes:$(cat target/classpath.txt)"
	-Dbrivezo.home="$HOME_DIR"
	-Dcommander.profile=local
	-Dcommander.analytics.local.url="http://localhost:$PORT/analytics"
	-Dplugin.blacklist.url="http://localhost:$PORT/blacklist"
	-Dconnectivity.probe.url="http://localhost:$PORT/probe"
	dev.brivezo.commander.BrivezoCommander)
[ -n "${DISPLAY:-}" ] || RUN=(xvfb-run -a -s "-screen 0 1600x1000x24" "${RUN[@]}")
[ -n "${DBUS_SESSION_BUS_ADDRESS:-}" ] || ! command -v dbus-run-session >/dev/null || RUN=(dbus-run-session -- "${RUN[@]}")
"${RUN[@]}"
