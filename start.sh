#!/usr/bin/env bash
# Starts the app on Robolectric (the phone's stand-in) against the local XMPP server and prints the home screen.
set -euo pipefail
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then apt-get update -qq && apt-get install -y -qq $need; fi
bash server/xmpp-server.sh start
trap 'bash server/xmpp-server.sh stop' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dbuild.dir="${BUILD_DIR:-$PWD/target}" "$@"
