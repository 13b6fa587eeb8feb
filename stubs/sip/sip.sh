#!/usr/bin/env bash
# The app's SIP server for tests: Debian's Kamailio 5.6 (packages kamailio, kamailio-tls-modules) as TLS registrar and
# proxy on loopback (127.0.0.1:5061), run from a run directory by this script, configured from stubs/sip/kamailio.cfg.
# It installs nothing: the Debian packages "kamailio", "kamailio-tls-modules" and "openssl" must be installed (.ci/run
# does that). No systemd, no /etc edits: config, users, pid file, log, control socket and the self-signed certificate
# live in the run directory. Kamailio runs in the background as the current user (root in CI).
#
# Usage:
#   sip.sh start [RUNDIR]                   make the certificate and config, start Kamailio, wait for port 5061
#   sip.sh stop [RUNDIR]                    stop it
#   sip.sh adduser USER PASSWORD [RUNDIR]   add the user (or set a new password); works before start and while running
# RUNDIR defaults to $SIP_RUN, else /tmp/anchor-sip.
# Environment: SIP_DOMAIN (the SIP domain the back-end stand-in hands out as "sip"; default: the domain the run
# directory was started with, else 127.0.0.1), SIP_LOG_LEVEL (info or debug; default info). Keep the domain an IP
# address: with a host name (e.g. localhost) jain-sip clients were seen starting a second TLS handshake on their
# open connection after the heartbeat, which Kamailio refuses, and requests got lost.
# The certificate the app must trust is RUNDIR/certs/sip.crt (self-signed; subjectAltName IP:127.0.0.1, DNS:localhost
# and the domain); RUNDIR/certs/truststore.p12 (password "changeit") holds it for Java when keytool is on the PATH.
# Users are kept in RUNDIR/users (USER<TAB>PASSWORD, plain text: test accounts only).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
NAME=sip
PROC=kamailio
. "$HERE/../server.sh"
PORT=5061

usage() {
    sed -n '8,11p' "${BASH_SOURCE[0]}" | sed 's/^# \{0,1\}//' >&2
    exit 2
}

# Sets RUN (absolute), DOMAIN and the file names for the given run directory argument.
set_run() {
    RUN="${1:-${SIP_RUN:-/tmp/anchor-sip}}"
    mkdir -p "$RUN"
    RUN="$(cd "$RUN" && pwd)"
    CFG="$RUN/kamailio.cfg"
    PIDFILE="$RUN/kamailio.pid"
    CTL="unix:$RUN/kamailio_ctl"
    USERS="$RUN/users"
    if [ -n "${SIP_DOMAIN:-}" ]; then
        DOMAIN="$SIP_DOMAIN"
    elif [ -s "$RUN/domain" ]; then
        DOMAIN="$(cat "$RUN/domain")"
    else
        DOMAIN=127.0.0.1
    fi
    DOMAIN="$(printf '%s' "$DOMAIN" | tr '[:upper:]' '[:lower:]')"
}

is_ip() {
    [[ "$1" =~ ^[0-9]+\.[0-9]+\.[0-9]+\.[0-9]+$ ]]
}

# Self-signed certificate for the domain, a Java trust store holding it, and the config written from the template.
prepare() {
    local san
    mkdir -p "$RUN/certs"
    chmod 700 "$RUN/certs"
    if [ ! -s "$RUN/certs/sip.crt" ] || [ ! -s "$RUN/certs/sip.key" ] || [ "$(cat "$RUN/certs/domain" 2>/dev/null)" != "$DOMAIN" ]; then
        san="IP:127.0.0.1,DNS:localhost"
        if [ "$DOMAIN" != 127.0.0.1 ] && [ "$DOMAIN" != localhost ]; then
            if is_ip "$DOMAIN"; then san="IP:$DOMAIN,$san"; else san="DNS:$DOMAIN,$san"; fi
        fi
        openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
            -subj "/CN=$DOMAIN" -addext "subjectAltName=$san" \
            -keyout "$RUN/certs/sip.key" -out "$RUN/certs/sip.crt" >/dev/null 2>&1
        chmod 600 "$RUN/certs/sip.key"
        rm -f "$RUN/certs/truststore.p12"
        if command -v keytool >/dev/null 2>&1; then
            keytool -importcert -noprompt -alias anchor-sip -file "$RUN/certs/sip.crt" \
                -keystore "$RUN/certs/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 \
                || rm -f "$RUN/certs/truststore.p12"
        fi
        printf '%s\n' "$DOMAIN" > "$RUN/certs/domain"
    fi
    sed -e "s|@RUN@|$RUN|g" -e "s|@DOMAIN@|$DOMAIN|g" -e "s|@DEBUG@|$([ "${SIP_LOG_LEVEL:-info}" = debug ] && echo 3 || echo 2)|g" \
        -e "s|@SECRET@|$(openssl rand -hex 16)|g" "$HERE/kamailio.cfg" > "$CFG.tmp"
    mv "$CFG.tmp" "$CFG"
    printf '%s\n' "$DOMAIN" > "$RUN/domain"
    touch "$USERS"
    chmod 600 "$USERS"
}

# kamcmd over the run directory's control socket; "s:" keeps numeric user names and PINs strings.
rpc() {
    kamcmd -s "$CTL" "$@"
}

# Puts one user into the running server's table.
push_user() {
    rpc htable.sets users "s:$1" "s:$2" >/dev/null
}

load_users() {
    local user pass
    [ -s "$USERS" ] || return 0
    while IFS=$'\t' read -r user pass; do
        [ -n "$user" ] || continue
        push_user "$user" "$pass"
    done < "$USERS"
}

start() {
    local pid defines=()
    if pid="$(running_pid)"; then
        echo "sip: already running (pid $pid, domain $(cat "$RUN/domain"), run dir $RUN)"
        return 0
    fi
    free_port /run/kamailio/kamailio.pid || return 1
    prepare
    # A domain other than the listening address is made "myself" by an alias.
    if [ "$DOMAIN" != 127.0.0.1 ]; then
        defines=(-A WITH_DOMAIN_ALIAS)
    fi
    if ! kamailio -c -f "$CFG" "${defines[@]}" >"$RUN/kamailio-check.log" 2>&1; then
        echo "sip: the Kamailio config does not check; see $RUN/kamailio-check.log" >&2
        tail -20 "$RUN/kamailio-check.log" >&2
        return 1
    fi
    rm -f "$PIDFILE" "$RUN/kamailio_ctl"
    # -DD: the creator stays in the foreground of this background job; -E: log to stderr (the log file).
    nohup setsid kamailio -DD -E -f "$CFG" "${defines[@]}" -P "$PIDFILE" -Y "$RUN" -m 64 -M 8 \
        </dev/null >>"$RUN/kamailio.log" 2>&1 &
    READY="test -S $RUN/kamailio_ctl" wait_started "$RUN/kamailio.log" || return 1
    load_users
    echo "sip: Kamailio running (pid $(cat "$PIDFILE")) on tls:127.0.0.1:$PORT, domain $DOMAIN," \
        "$(grep -c . "$USERS" || true) user(s), certificate $RUN/certs/sip.crt"
}

adduser() {
    save_user "$1" "$2"
    if running_pid >/dev/null; then
        push_user "$1" "$2"
        echo "sip: user $1 added (server running)"
    else
        echo "sip: user $1 added (loaded at start)"
    fi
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
        rm -f "$RUN/kamailio_ctl"
        ;;
    adduser)
        [ $# -ge 2 ] || usage
        set_run "${3:-}"
        adduser "$1" "$2"
        ;;
    *)
        usage
        ;;
esac
