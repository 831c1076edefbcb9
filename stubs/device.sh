#!/bin/bash
# Stand-in for the app's Wi-Fi storage device (not the device itself), for running and testing the app.
#   stubs/device.sh start [--addr 127.0.0.x] [--data DIR]   (default 127.0.0.1, DIR = RUN/data)
#   stubs/device.sh stop  [--addr 127.0.0.x]
# Starts lighttpd + mod_webdav on ADDR:8081 (Digest auth admin/admin) over DIR, which holds the memory
# card (SD/) and the USB drive (USB/), and stubs/DeviceStub.java on ADDR:8080 (admin pages and CGIs,
# mDNS _drive._tcp.local.). RUN = $PWS_DEVICE_RUN or /tmp/pws-device-ADDR holds device.properties
# (copied from stubs/ at each start; edit it there to change a setting while running), networks.txt,
# the logs and the pid files; stop ends only the processes whose ids those files hold.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
CMD=$1; shift || true
ADDR=127.0.0.1; DATA=
while [ $# -gt 0 ]; do
	case $1 in
		--addr) ADDR=$2; shift 2;;
		--data) DATA=$(mkdir -p "$2" && cd "$2" && pwd); shift 2;;
		*) echo "unknown option: $1" >&2; exit 2;;
	esac
done
RUN=${PWS_DEVICE_RUN:-/tmp/pws-device-$ADDR}
DATA=${DATA:-$RUN/data}

stop() {
	for f in "$RUN"/admin.pid "$RUN"/lighttpd.pid; do
		[ -f "$f" ] || continue
		p=$(cat "$f"); rm -f "$f"
		# only a process started for this runtime folder
		grep -qa "$RUN" "/proc/$p/cmdline" 2>/dev/null || continue
		kill "$p" 2>/dev/null || true
		for i in $(seq 50); do grep -qa "$RUN" "/proc/$p/cmdline" 2>/dev/null || break; sleep 0.1; done
	done
}

wait_port() {
	for i in $(seq 120); do
		(exec 3<>"/dev/tcp/$ADDR/$1") 2>/dev/null && return 0
		kill -0 "$2" 2>/dev/null || break
		sleep 0.5
	done
	echo "stand-in device: nothing on $ADDR:$1, see $RUN/*.log" >&2; tail -20 "$RUN"/*.log >&2; stop; exit 1
}

case $CMD in
stop) stop;;
start)
	stop
	mkdir -p "$RUN/gone"; rm -f "$RUN"/*.log
	cp "$HERE/device.properties" "$HERE/networks.txt" "$RUN/"
	printf 'admin:PWS:%s\n' "$(printf 'admin:PWS:admin' | md5sum | cut -d' ' -f1)" > "$RUN/htdigest"
	M2=${M2_REPO:-$HOME/.m2/repository}
	[ -f "$M2/org/jmdns/jmdns/3.6.5/jmdns-3.6.5.jar" ] || mvn -q dependency:get -Dartifact=org.jmdns:jmdns:3.6.5 >&2
	SLF4J=$(ls "$M2"/org/slf4j/slf4j-api/*/slf4j-api-*.jar | grep -v -e sources -e javadoc | sort -V | tail -1)
	nohup java -cp "$M2/org/jmdns/jmdns/3.6.5/jmdns-3.6.5.jar:$SLF4J" "$HERE/DeviceStub.java" \
		--addr "$ADDR" --data "$DATA" --run "$RUN" > "$RUN/admin.log" 2>&1 < /dev/null &
	echo $! > "$RUN/admin.pid"
	wait_port 8080 "$(cat "$RUN/admin.pid")"
	cat > "$RUN/lighttpd.conf" <<-EOF
		server.modules = ("mod_auth", "mod_authn_file", "mod_webdav")
		server.bind = "$ADDR"
		server.port = 8081
		server.document-root = "$DATA"
		server.errorlog = "$RUN/lighttpd.log"
		server.upload-dirs = ("$RUN")
		webdav.activate = "enable"
		auth.backend = "htdigest"
		auth.backend.htdigest.userfile = "$RUN/htdigest"
		auth.require = ("/" => ("method" => "digest", "realm" => "PWS", "require" => "valid-user"))
		mimetype.assign = (".jpg" => "image/jpeg", ".jpeg" => "image/jpeg", ".png" => "image/png", ".gif" => "image/gif",
			".bmp" => "image/bmp", ".mp3" => "audio/mpeg", ".m4a" => "audio/mp4", ".wav" => "audio/x-wav",
			".mp4" => "video/mp4", ".3gp" => "video/3gpp", ".txt" => "text/plain", ".pdf" => "application/pdf",
			"" => "application/octet-stream")
		include "$RUN/storage.conf"
	EOF
	nohup lighttpd -D -f "$RUN/lighttpd.conf" >> "$RUN/lighttpd.log" 2>&1 < /dev/null &
	echo $! > "$RUN/lighttpd.pid"
	wait_port 8081 "$(cat "$RUN/lighttpd.pid")"
	echo "stand-in device on $ADDR (admin :8080, WebDAV :8081), data $DATA, settings $RUN/device.properties";;
*) sed -n 2,9p "$0" >&2; exit 2;;
esac
