#!/usr/bin/env bash
# Builds the app and runs its tests from a clean checkout: installs the Debian packages the build needs when missing,
# starts the local XMPP server (ejabberd on 127.0.0.1:5222), runs Maven, stops the server.
set -euo pipefail
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v gcc >/dev/null || need="$need gcc"
command -v ejabberdctl >/dev/null || need="$need ejabberd"
if [ -n "$need" ]; then apt-get update -qq && apt-get install -y -qq $need; fi
bash server/xmpp-server.sh start
trap 'bash server/xmpp-server.sh stop' EXIT
rm -rf target
mvn -B "$@" test
