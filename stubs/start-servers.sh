#!/usr/bin/env bash
# Starts the stand-ins for the app's servers on this machine (the real ones cannot be had), each in
# the background, and waits until they accept connections:
#   - prosody, the XMPP server for chat.service.example and voip.server.example (127.0.0.1:5222)
#   - the account server, stubs/account-server/account_server.py (127.0.0.1:8082), and its system
#     account "support" on chat.service.example, which sends the server's notices over XMPP
#   - the file server, stubs/file-server/file_server.py (127.0.0.1:80: upload.example, downloads.example)
# stubs/hosts points the app's host names at 127.0.0.1.
# A server that is already running is left alone, so running this twice is safe.
# `start-servers.sh stop` stops them.
# Data, logs and pids go to $CHAT_SERVERS_DIR (default ${TMPDIR:-/tmp}/chat-servers), one folder
# per server; prosody.cfg.lua and account_server.py read the same variable.
set -eu

STUBS=$(cd "$(dirname "$0")" && pwd)
export CHAT_SERVERS_DIR="${CHAT_SERVERS_DIR:-${TMPDIR:-/tmp}/chat-servers}"
PROSODY_CONFIG="$STUBS/prosody/prosody.cfg.lua"

# running PIDFILE NAME: is the process in PIDFILE alive and its command line holds NAME?
running() {
    [ -s "$1" ] || return 1
    local pid
    pid=$(cat "$1")
    kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" 2>/dev/null | grep -q -- "$2"
}

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

# wait_port PORT NAME LOG: waits up to 30 s for the port, else shows the log and fails.
wait_port() {
    for _ in $(seq 300); do
        port_open "$1" && { echo "$2 is up on 127.0.0.1:$1"; return 0; }
        sleep 0.1
    done
    echo "$2 did not open 127.0.0.1:$1; see $3:" >&2
    tail -n 20 "$3" >&2 || true
    return 1
}

# stop PIDFILE NAME
stop() {
    if running "$1" "$2"; then
        kill "$(cat "$1")"
        for _ in $(seq 50); do running "$1" "$2" || break; sleep 0.1; done
        echo "stopped $2"
    fi
    rm -f "$1"
}

# start NAME PIDFILE PORT LOG COMMAND...
start() {
    local name=$1 pidfile=$2 port=$3 log=$4
    shift 4
    if running "$pidfile" "$name"; then
        echo "$name is already running (pid $(cat "$pidfile"))"
    else
        if port_open "$port"; then
            echo "port $port is taken by another program; $name cannot start" >&2
            return 1
        fi
        rm -f "$pidfile"
        setsid nohup "$@" >>"$log" 2>&1 </dev/null &
    fi
    wait_port "$port" "$name" "$log"
}

PROSODY_DIR="$CHAT_SERVERS_DIR/prosody"
ACCOUNT_DIR="$CHAT_SERVERS_DIR/account-server"
FILE_DIR="$CHAT_SERVERS_DIR/file-server"
mkdir -p "$PROSODY_DIR/data" "$PROSODY_DIR/certs" "$ACCOUNT_DIR" "$FILE_DIR"

if [ "${1:-}" = stop ]; then
    stop "$FILE_DIR/file_server.pid" file_server.py
    stop "$ACCOUNT_DIR/account_server.pid" account_server.py
    stop "$PROSODY_DIR/prosody.pid" prosody
    exit 0
fi

# XMPP server (prosody writes its own pidfile and log, see prosody.cfg.lua)
start prosody "$PROSODY_DIR/prosody.pid" 5222 "$PROSODY_DIR/prosody.log" \
    prosody --config "$PROSODY_CONFIG" -F

# The account server's system account on the chat host, "support" (as net/jabber/SystemJabberAccess
# names it), which sends the server's notices over XMPP; its password is made once and kept.
[ -s "$ACCOUNT_DIR/system_password" ] || head -c 12 /dev/urandom | base64 >"$ACCOUNT_DIR/system_password"
prosodyctl --config "$PROSODY_CONFIG" register support chat.service.example "$(cat "$ACCOUNT_DIR/system_password")"

# Account server (writes its own pidfile; its state is in $ACCOUNT_DIR)
start account_server.py "$ACCOUNT_DIR/account_server.pid" 8082 "$ACCOUNT_DIR/account_server.log" \
    python3 "$STUBS/account-server/account_server.py"

# File server (upload and download; writes its own pidfile)
start file_server.py "$FILE_DIR/file_server.pid" 80 "$FILE_DIR/file_server.log" \
    python3 "$STUBS/file-server/file_server.py"
