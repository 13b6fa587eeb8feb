#!/usr/bin/env bash
# The app's XMPP server for tests: Debian's Prosody 0.12 on loopback (127.0.0.1:5222, STARTTLS required), run from a
# run directory by this script, configured from stubs/xmpp/prosody.cfg.lua and stubs/xmpp/mod_muc_allowinvites_field.lua.
# It installs nothing: the Debian packages "prosody" and "openssl" must be installed (.ci/run does that).
# No systemd, no /etc edits: config, data, pid file, log and the self-signed certificate live in the run directory.
#
# Usage:
#   xmpp.sh start [RUNDIR]                  make the certificate and config, start Prosody, wait for port 5222
#   xmpp.sh stop [RUNDIR]                   stop it
#   xmpp.sh register USER PASSWORD [RUNDIR] create the account USER@DOMAIN (prosodyctl register)
#   xmpp.sh unregister USER [RUNDIR]        delete it
# RUNDIR defaults to $XMPP_RUN, else /tmp/anchor-xmpp.
# Environment: XMPP_DOMAIN (the service name the back-end stand-in hands out as "xmpp_domain"; default: the domain
# the run directory was started with, else localhost), XMPP_LOG_LEVEL (info or debug; default info).
# The certificate the app must trust is RUNDIR/certs/DOMAIN.crt (self-signed, CN and subjectAltName = DOMAIN).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
NAME=xmpp
PROC=prosody
. "$HERE/../server.sh"
PORT=5222

usage() {
    sed -n '7,12p' "${BASH_SOURCE[0]}" | sed 's/^# \{0,1\}//' >&2
    exit 2
}

# Sets RUN (absolute) and DOMAIN for the given run directory argument.
set_run() {
    RUN="${1:-${XMPP_RUN:-/tmp/anchor-xmpp}}"
    mkdir -p "$RUN"
    RUN="$(cd "$RUN" && pwd)"
    CFG="$RUN/prosody.cfg.lua"
    PIDFILE="$RUN/prosody.pid"
    if [ -n "${XMPP_DOMAIN:-}" ]; then
        DOMAIN="$XMPP_DOMAIN"
    elif [ -s "$RUN/domain" ]; then
        DOMAIN="$(cat "$RUN/domain")"
    else
        DOMAIN=localhost
    fi
    # The app lower-cases the service name (Locale.UK); so does the server.
    DOMAIN="$(printf '%s' "$DOMAIN" | tr '[:upper:]' '[:lower:]')"
}

# Self-signed certificate whose name matches the domain, and the config written from the template.
prepare() {
    mkdir -p "$RUN/data" "$RUN/certs"
    chmod 700 "$RUN/data" "$RUN/certs"
    if [ ! -s "$RUN/certs/$DOMAIN.crt" ] || [ ! -s "$RUN/certs/$DOMAIN.key" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
            -subj "/CN=$DOMAIN" \
            -addext "subjectAltName=DNS:$DOMAIN,DNS:conference.$DOMAIN" \
            -keyout "$RUN/certs/$DOMAIN.key" -out "$RUN/certs/$DOMAIN.crt" >/dev/null 2>&1
        chmod 600 "$RUN/certs/$DOMAIN.key"
    fi
    sed -e "s|@DOMAIN@|$DOMAIN|g" -e "s|@RUN@|$RUN|g" -e "s|@PLUGINS@|$HERE|g" \
        -e "s|@LOGLEVEL@|${XMPP_LOG_LEVEL:-info}|g" "$HERE/prosody.cfg.lua" > "$CFG.tmp"
    mv "$CFG.tmp" "$CFG"
    printf '%s\n' "$DOMAIN" > "$RUN/domain"
}

start() {
    local pid
    if pid="$(running_pid)"; then
        echo "xmpp: already running (pid $pid, domain $(cat "$RUN/domain"), run dir $RUN)"
        return 0
    fi
    free_port /run/prosody/prosody.pid || return 1
    prepare
    rm -f "$PIDFILE"
    prosody --config "$CFG" -D </dev/null >>"$RUN/prosody.out" 2>&1 || {
        echo "xmpp: prosody failed to start; see $RUN/prosody.out and $RUN/prosody.log" >&2
        tail -20 "$RUN/prosody.out" "$RUN/prosody.log" >&2 2>/dev/null || true
        return 1
    }
    wait_started "$RUN/prosody.out" "$RUN/prosody.log" || return 1
    echo "xmpp: Prosody running (pid $(cat "$PIDFILE")) on 127.0.0.1:$PORT, domain $DOMAIN," \
        "MUC conference.$DOMAIN, certificate $RUN/certs/$DOMAIN.crt"
}

cmd="${1:-}"
[ $# -gt 0 ] && shift
case "$cmd" in
    start)
        set_run "${1:-}"
        start
        ;;
    stop)
        set_run "${1:-}"
        stop
        ;;
    register)
        [ $# -ge 2 ] || usage
        set_run "${3:-}"
        [ -s "$CFG" ] || prepare
        prosodyctl --config "$CFG" register "$1" "$DOMAIN" "$2"
        ;;
    unregister)
        [ $# -ge 1 ] || usage
        set_run "${2:-}"
        [ -s "$CFG" ] || prepare
        prosodyctl --config "$CFG" unregister "$1" "$DOMAIN"
        ;;
    *)
        usage
        ;;
esac
