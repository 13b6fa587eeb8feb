# Shared by the test servers' scripts (stubs/xmpp/xmpp.sh, stubs/sip/sip.sh, stubs/stun/stun.sh), which source it
# after setting NAME (their prefix in messages), PROC (the process name), PORT, and through set_run RUN and PIDFILE.

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

# Pid of the server started from this run directory, if it is running.
running_pid() {
    local pid
    [ -s "$PIDFILE" ] || return 1
    pid="$(cat "$PIDFILE")"
    kill -0 "$pid" 2>/dev/null || return 1
    ps -p "$pid" -o args= 2>/dev/null | grep -q "$PROC" || return 1
    echo "$pid"
}

# free_port PIDFILE...: Debian's own service (started by the package install where nothing stops it) may hold the
# port; it is stopped. Fails if something else holds it.
free_port() {
    local syspid i f
    port_open || return 0
    for f in "$@"; do
        syspid="$(cat "$f" 2>/dev/null || true)"
        if [ -n "$syspid" ] && kill -0 "$syspid" 2>/dev/null; then
            echo "$NAME: stopping Debian's $PROC service (pid $syspid), which holds port $PORT"
            kill "$syspid" || true
            for i in $(seq 1 50); do port_open || break; sleep 0.2; done
        fi
    done
    if port_open; then
        echo "$NAME: port 127.0.0.1:$PORT is taken by another program" >&2
        return 1
    fi
}

# wait_started LOG...: waits up to 30 s for the port and the pid (and READY, a command, when set); on failure shows
# the end of the logs.
wait_started() {
    local i
    for i in $(seq 1 150); do
        if port_open && running_pid >/dev/null && ${READY:-true}; then
            return 0
        fi
        sleep 0.2
    done
    echo "$NAME: $PROC did not open port $PORT within 30 s; see $RUN" >&2
    tail -20 "$@" >&2 2>/dev/null || true
    return 1
}

stop() {
    local pid i
    if ! pid="$(running_pid)"; then
        echo "$NAME: not running (run dir $RUN)"
        rm -f "$PIDFILE"
        return 0
    fi
    kill "$pid"
    for i in $(seq 1 50); do
        kill -0 "$pid" 2>/dev/null || break
        sleep 0.2
    done
    if kill -0 "$pid" 2>/dev/null; then
        kill -9 -- "-$pid" 2>/dev/null || kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$PIDFILE"
    echo "$NAME: stopped (pid $pid)"
}

# save_user USER PASSWORD: the user (or their new password) into RUN/users (USER<TAB>PASSWORD).
save_user() {
    local user="$1" pass="$2"
    case "$user$pass" in
        *$'\t'*|*$'\n'*) echo "$NAME: user name and password must not hold tabs or line breaks" >&2; return 2 ;;
    esac
    [ -n "$user" ] || usage
    touch "$USERS"
    chmod 600 "$USERS"
    awk -F '\t' -v u="$user" '$1 != u' "$USERS" > "$USERS.tmp"
    printf '%s\t%s\n' "$user" "$pass" >> "$USERS.tmp"
    mv "$USERS.tmp" "$USERS"
}
