#!/bin/bash
# The local XMPP server (Debian's ejabberd) on 127.0.0.1:5222, domain "localhost".
# usage: bash server/xmpp-server.sh start|stop   (as root; runtime files in $XMPP_RUN_DIR, default /tmp/locatim-xmpp)
set -eu
CONF="$(cd "$(dirname "$0")" && pwd)"
RUN="${XMPP_RUN_DIR:-/tmp/locatim-xmpp}"
PID_FILE="$RUN/run/ejabberd.pid"

listening() { ss -ltn | grep -q '127\.0\.0\.1:5222 '; }

case "${1:-}" in
start)
	if ! command -v ejabberdctl >/dev/null; then
		export DEBIAN_FRONTEND=noninteractive
		apt-get install -y ejabberd >/dev/null || { apt-get update >/dev/null && apt-get install -y ejabberd >/dev/null; }
	fi
	if ss -ltn | grep -q ':5222 '; then echo "port 5222 is already taken" >&2; exit 1; fi
	# a fresh database each start: no users or rosters left from earlier runs
	rm -rf "$RUN"
	install -d -o ejabberd -g ejabberd "$RUN" "$RUN/etc" "$RUN/spool" "$RUN/log" "$RUN/run"
	# the server runs as user ejabberd, which may not read the checkout: its own copy of the config
	install -o ejabberd -g ejabberd -m 644 "$CONF/ejabberd.yml" "$CONF/ejabberdctl.cfg" "$CONF/inetrc" "$RUN/etc"
	ejabberdctl --config-dir "$RUN/etc" --spool "$RUN/spool" --logs "$RUN/log" start
	for i in $(seq 1 300); do
		if listening; then echo "ejabberd listens on 127.0.0.1:5222"; exit 0; fi
		sleep 0.1
	done
	echo "ejabberd did not start, see $RUN/log" >&2
	exit 1
	;;
stop)
	if [ ! -f "$PID_FILE" ]; then echo "not running"; exit 0; fi
	PID="$(cat "$PID_FILE")"
	kill -TERM "$PID" 2>/dev/null || true
	for i in $(seq 1 300); do
		if ! kill -0 "$PID" 2>/dev/null; then rm -f "$PID_FILE"; echo "stopped"; exit 0; fi
		sleep 0.1
	done
	echo "ejabberd ($PID) did not stop" >&2
	exit 1
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
