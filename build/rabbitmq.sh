#!/usr/bin/env bash
# Debian's rabbitmq-server for a run: a TLS listener on localhost:50671 (Configuration.RABBITMQ_PORT)
# with a certificate made at each start, state in a temporary folder.
# Usage: build/rabbitmq.sh start | stop | ctl ARGS (rabbitmqctl on that broker)
set -euo pipefail
D=${TMPDIR:-/tmp}/collectmydata-rabbitmq; B=/usr/lib/rabbitmq/bin
export HOME=$D RABBITMQ_NODENAME=collectmydata@localhost RABBITMQ_CONFIG_FILE=$D/rabbitmq \
  RABBITMQ_MNESIA_BASE=$D/mnesia RABBITMQ_LOG_BASE=$D/log RABBITMQ_PID_FILE=$D/pid RABBITMQ_DIST_PORT=25671 \
  RABBITMQ_ENABLED_PLUGINS_FILE=$D/enabled_plugins ERL_EPMD_ADDRESS=127.0.0.1 \
  RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
case "${1:-}" in
start)
  [ -f $D/pid ] && $B/rabbitmqctl -q stop >/dev/null 2>&1 || true
  rm -rf $D; mkdir -p $D; echo "[]." > $D/enabled_plugins
  openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost -keyout $D/key.pem -out $D/cert.pem 2>/dev/null
  cat > $D/rabbitmq.conf <<EOF
listeners.tcp = none
listeners.ssl.default = 127.0.0.1:50671
ssl_options.certfile = $D/cert.pem
ssl_options.keyfile = $D/key.pem
ssl_options.verify = verify_none
ssl_options.fail_if_no_peer_cert = false
EOF
  nohup $B/rabbitmq-server > $D/server.log 2>&1 &
  $B/rabbitmqctl -q wait --timeout 120 $D/pid
  for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/50671) 2>/dev/null && exit 0; sleep 1; done
  echo "rabbitmq: no TLS listener on 50671" >&2; tail -20 $D/server.log >&2; exit 1 ;;
stop)
  [ -f $D/pid ] && $B/rabbitmqctl -q stop $D/pid >/dev/null || true ;;
ctl) shift; $B/rabbitmqctl -q "$@" ;;
*) echo "usage: $0 start|stop|ctl ARGS" >&2; exit 2 ;;
esac
