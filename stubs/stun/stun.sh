#!/usr/bin/env bash
# The app's STUN/TURN server for tests: Debian's coturn 4.6 (package coturn) on loopback (127.0.0.1:3478 UDP and TCP,
# with 127.0.0.2 and port 3479 for the RFC 3489 / RFC 5780 "change address" answers), run from a run directory by this
# script, configured from stubs/stun/turnserver.conf.
# It installs nothing: the Debian packages "coturn" and "python3" must be installed (.ci/run does that).
# No systemd, no /etc edits: config, user database, pid file and log live in the run directory. The server runs in
# the background as the current user (root in CI).
#
# Usage:
#   stun.sh start [RUNDIR]                   write the config, start coturn, wait for port 3478
#   stun.sh stop [RUNDIR]                    stop it
#   stun.sh adduser USER PASSWORD [RUNDIR]   add a TURN user (or set a new password); before start or while running
# RUNDIR defaults to $STUN_RUN, else /tmp/anchor-stun.
# Environment: TURN_REALM (realm of the long-term credentials; default: the realm the run directory was started
# with, else localhost).
# The app's TURN credential is its user name and PIN: add it with "stun.sh adduser USERNAME PIN".
# Users are kept in RUNDIR/users (USER<TAB>PASSWORD, plain text: test accounts only) and, as coturn reads them, as
# long-term keys in the SQLite database RUNDIR/turndb.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
NAME=stun
PROC=turnserver
. "$HERE/../server.sh"
PORT=3478
SCHEMA=/usr/share/coturn/schema.sql

usage() {
    sed -n '9,12p' "${BASH_SOURCE[0]}" | sed 's/^# \{0,1\}//' >&2
    exit 2
}

# Sets RUN (absolute), REALM and the file names for the given run directory argument.
set_run() {
    RUN="${1:-${STUN_RUN:-/tmp/anchor-stun}}"
    mkdir -p "$RUN"
    RUN="$(cd "$RUN" && pwd)"
    CFG="$RUN/turnserver.conf"
    PIDFILE="$RUN/turnserver.pid"
    USERS="$RUN/users"
    DB="$RUN/turndb"
    if [ -n "${TURN_REALM:-}" ]; then
        REALM="$TURN_REALM"
    elif [ -s "$RUN/realm" ]; then
        REALM="$(cat "$RUN/realm")"
    else
        REALM=localhost
    fi
}

# write_keys add|replace FILE: writes the long-term keys (MD5 of USER:REALM:PASSWORD, as turnadmin does) of the
# USER<TAB>PASSWORD lines of FILE into the database, creating it from coturn's schema when missing. With "replace"
# the database holds exactly these users afterwards.
write_keys() {
    python3 - "$DB" "$SCHEMA" "$REALM" "$1" "$2" <<'EOF'
import hashlib, sqlite3, sys
db, schema, realm, mode, users = sys.argv[1:6]
con = sqlite3.connect(db)
if not con.execute("select name from sqlite_master where type='table' and name='turnusers_lt'").fetchone():
    with open(schema) as f:
        con.executescript(f.read())
if mode == "replace":
    con.execute("delete from turnusers_lt")
for line in open(users, encoding="utf-8").read().split("\n"):
    if "\t" not in line:
        continue
    user, password = line.split("\t", 1)
    key = hashlib.md5(("%s:%s:%s" % (user, realm, password)).encode("utf-8")).hexdigest()
    con.execute("insert or replace into turnusers_lt (realm, name, hmackey) values (?, ?, ?)", (realm, user, key))
con.commit()
con.close()
EOF
    chmod 600 "$DB"
}

# The config written from the template, and the database rebuilt from the users file for the current realm.
prepare() {
    sed -e "s|@RUN@|$RUN|g" -e "s|@REALM@|$REALM|g" "$HERE/turnserver.conf" > "$CFG.tmp"
    mv "$CFG.tmp" "$CFG"
    printf '%s\n' "$REALM" > "$RUN/realm"
    touch "$USERS"
    chmod 600 "$USERS"
    write_keys replace "$USERS"
}

start() {
    local pid
    if pid="$(running_pid)"; then
        echo "stun: already running (pid $pid, realm $(cat "$RUN/realm"), run dir $RUN)"
        return 0
    fi
    free_port /run/turnserver/turnserver.pid /var/run/turnserver.pid || return 1
    prepare
    rm -f "$PIDFILE"
    nohup setsid turnserver -c "$CFG" </dev/null >>"$RUN/turnserver.out" 2>&1 &
    wait_started "$RUN/turnserver.out" "$RUN/turnserver.log" || return 1
    echo "stun: coturn running (pid $(cat "$PIDFILE")) on 127.0.0.1:$PORT (UDP, TCP; alternate 127.0.0.2:3479)," \
        "realm $REALM, $(grep -c . "$USERS" || true) user(s)"
}

adduser() {
    save_user "$1" "$2"
    # coturn looks keys up in the database at each authentication, so a running server sees the user at once.
    write_keys add <(printf '%s\t%s\n' "$1" "$2")
    echo "stun: TURN user $1 added (realm $REALM)"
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
    adduser)
        [ $# -ge 2 ] || usage
        set_run "${3:-}"
        adduser "$1" "$2"
        ;;
    *)
        usage
        ;;
esac
