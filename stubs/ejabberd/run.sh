#!/usr/bin/env bash
# Starts Debian's ejabberd (a real server) configured for the chat service (002_chat): see
# ejabberd.yml beside this script for what it serves.
#
# Usage: stubs/ejabberd/run.sh [start|foreground|stop|status]
#   start       (default) installs ejabberd if missing, prepares the work dir, starts ejabberd in
#               the BACKGROUND (detached Erlang node) and returns once ports 5222 and 5443 answer
#   foreground  the same, but ejabberd stays attached to this shell (Ctrl-C stops it)
#   stop        stops the node started by this script
#   status      ejabberdctl status
#
# Work dir: $EJABBERD_WORK_DIR, default /tmp/just-ejabberd. It holds everything ejabberd writes
# (db/ = Mnesia, log/) and what this script makes:
#   etc/ejabberd.yml     ejabberd.yml with @WORK_DIR@ replaced
#   tls/localhost.crt    self-signed certificate (localhost, chat.localhost, pubsub.chat.localhost,
#                        127.0.0.1); the chat service trusts it through its SSL bundle "just"
#   tls/ejabberd.pem     that certificate + its key, for ejabberd
#   jwt/ejabberd-jwt.jwk the HS256 key of the login tokens, made from
#                        just.common.jwt.ejabberd.secretKey in 002_chat's application.yml
# The certificate is kept across runs (the truststore stays valid); the JWT key is rewritten on
# every start, so it always follows application.yml.
# Needs root (apt-get; Debian's ejabberdctl runs the node as the user "ejabberd").
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
APP_YML="${CHAT_APPLICATION_YML:-$REPO/002_chat/src/main/resources/application.yml}"
WORK="${EJABBERD_WORK_DIR:-/tmp/just-ejabberd}"
NODE="ejabberd-chat@localhost"
ACTION="${1:-start}"

if [ "$(id -u)" -ne 0 ]; then
    if command -v sudo >/dev/null 2>&1; then
        exec sudo -E "$0" "$@"
    fi
    echo "run.sh: needs root (apt-get, ejabberdctl)" >&2
    exit 1
fi

ctl() {
    ejabberdctl --config-dir "$WORK/etc" --config "$WORK/etc/ejabberd.yml" \
        --ctl-config "$WORK/etc/ejabberdctl.cfg" --logs "$WORK/log" --spool "$WORK/db" \
        --node "$NODE" "$@"
}

install_ejabberd() {
    if ! command -v ejabberdctl >/dev/null 2>&1; then
        echo "run.sh: installing ejabberd from Debian"
        export DEBIAN_FRONTEND=noninteractive
        apt-get update -qq
        apt-get install -y -qq --no-install-recommends ejabberd openssl >/dev/null
    fi
    # The package's own service (its /etc config) is not used; make sure it does not hold the ports.
    if [ -d /run/systemd/system ]; then
        systemctl stop ejabberd >/dev/null 2>&1 || true
    fi
}

# The base64 secret under just.common.jwt.ejabberd.secretKey (the one secretKey under "ejabberd:").
read_secret() {
    awk '
        /^[[:space:]]*ejabberd:[[:space:]]*$/ { e = 1; next }
        e && /^[[:space:]]*secretKey:/ {
            sub(/^[[:space:]]*secretKey:[[:space:]]*/, ""); gsub(/["'\'' \r]/, ""); print; exit
        }' "$APP_YML"
}

prepare() {
    mkdir -p "$WORK"/{etc,tls,jwt,db,log}

    # Config: ejabberd.yml with the work dir filled in; ejabberdctl settings of our own (not /etc).
    sed "s|@WORK_DIR@|$WORK|g" "$HERE/ejabberd.yml" >"$WORK/etc/ejabberd.yml"
    cat >"$WORK/etc/ejabberdctl.cfg" <<'EOF'
# ejabberdctl settings for stubs/ejabberd/run.sh (instead of /etc/default/ejabberd)
ERL_OPTIONS="-env ERL_CRASH_DUMP_BYTES 0"
EJABBERD_BYPASS_WARNINGS=true
INET_DIST_INTERFACE=127.0.0.1
ERL_EPMD_ADDRESS=127.0.0.1
EOF
    [ -f /etc/ejabberd/inetrc ] && cp /etc/ejabberd/inetrc "$WORK/etc/inetrc"

    # Self-signed certificate, made once.
    if [ ! -s "$WORK/tls/localhost.crt" ] || [ ! -s "$WORK/tls/localhost.key" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
            -subj "/CN=localhost" \
            -addext "subjectAltName=DNS:localhost,DNS:chat.localhost,DNS:pubsub.chat.localhost,IP:127.0.0.1,IP:::1" \
            -keyout "$WORK/tls/localhost.key" -out "$WORK/tls/localhost.crt" 2>/dev/null
    fi
    cat "$WORK/tls/localhost.crt" "$WORK/tls/localhost.key" >"$WORK/tls/ejabberd.pem"

    # JWT key: the secret's bytes (base64 in application.yml) as a JWK; "k" is base64url, no padding.
    local secret
    secret="$(read_secret)"
    if [ -z "$secret" ] || ! printf '%s' "$secret" | base64 -d >/dev/null 2>&1; then
        echo "run.sh: no base64 just.common.jwt.ejabberd.secretKey in $APP_YML" >&2
        exit 1
    fi
    printf '{"kty":"oct","k":"%s"}\n' "$(printf '%s' "$secret" | tr '+/' '-_' | tr -d '=')" \
        >"$WORK/jwt/ejabberd-jwt.jwk"

    # ejabberdctl runs the node as "ejabberd": it owns the work dir; keys are for it alone.
    chown -R ejabberd:ejabberd "$WORK"
    chmod 600 "$WORK/tls/localhost.key" "$WORK/tls/ejabberd.pem" "$WORK/jwt/ejabberd-jwt.jwk"
    chmod 644 "$WORK/tls/localhost.crt"
    chmod 755 "$WORK" "$WORK/tls"
}

wait_ports() {
    local i
    for i in $(seq 1 60); do
        if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5443) 2>/dev/null; then
            return 0
        fi
        sleep 1
    done
    echo "run.sh: ejabberd did not open 5222/5443; see $WORK/log/" >&2
    return 1
}

case "$ACTION" in
    start)
        install_ejabberd
        if ctl status >/dev/null 2>&1; then
            echo "run.sh: ejabberd ($NODE) is already running"
            exit 0
        fi
        prepare
        ctl start
        ctl started || { echo "run.sh: ejabberd did not start; see $WORK/log/" >&2; exit 1; }
        wait_ports
        echo "run.sh: ejabberd runs in the background: XMPP localhost:5222 (STARTTLS)," \
             "REST https://localhost:5443/api/, certificate $WORK/tls/localhost.crt, logs $WORK/log/"
        ;;
    foreground)
        install_ejabberd
        prepare
        exec ejabberdctl --config-dir "$WORK/etc" --config "$WORK/etc/ejabberd.yml" \
            --ctl-config "$WORK/etc/ejabberdctl.cfg" --logs "$WORK/log" --spool "$WORK/db" \
            --node "$NODE" foreground
        ;;
    stop)
        if command -v ejabberdctl >/dev/null 2>&1 && [ -f "$WORK/etc/ejabberd.yml" ] && ctl status >/dev/null 2>&1; then
            ctl stop >/dev/null
            ctl stopped || true
            echo "run.sh: ejabberd stopped"
        else
            echo "run.sh: ejabberd ($NODE) is not running"
        fi
        ;;
    status)
        ctl status
        ;;
    *)
        echo "usage: $0 [start|foreground|stop|status]" >&2
        exit 2
        ;;
esac
