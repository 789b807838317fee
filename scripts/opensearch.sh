#!/usr/bin/env bash
# Runs a real two-node OpenSearch cluster on loopback with our plugin installed.
# Usage: scripts/opensearch.sh start|stop|start-node <1|2>|stop-node <1|2>|status
#   start       stop stale nodes, re-unpack both node dirs, install the newest plugin zip, start both
#   start-node  restart one node, reusing its existing install dir and data
# Node N lives in target/opensearch-nodeN (data in data/, logs in logs/bpc-test.log, launcher
# output in logs/console.log).
# node-1: http 9200, transport 9300, websocket 8887, sole cluster manager; node-2: 9201/9301/8888.
#
# OpenSearch refuses to run as root. As root (e.g. CI) the nodes run as the system user
# "opensearch"; the node dirs stay under target/ and every ancestor directory of target/
# that lacks it gets o+x (traverse only, no read), e.g. when the clone lives under /root.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
TARGET="$ROOT/target"
OS_VERSION=2.19.6
DIST_DIR="$TARGET/opensearch-dist"
DIST_ZIP="$DIST_DIR/opensearch-$OS_VERSION.zip"
RUN_USER=opensearch
TIMEOUT=180

node_dir()  { echo "$TARGET/opensearch-node$1"; }
http_port() { echo $((9199 + $1)); }
log_tail()  { echo "--- node-$1 log ---" >&2; tail -n 40 "$(node_dir "$1")"/logs/{console,bpc-test}.log >&2 2>/dev/null || true; }
node_count(){ curl -s --max-time 5 "http://127.0.0.1:${1:-9200}/_cat/nodes" 2>/dev/null | grep -c . || true; }
answers()   { curl -s -o /dev/null --max-time 5 "http://127.0.0.1:$1"; }

java_home() {
  if [ -n "${OPENSEARCH_JAVA_HOME:-}" ]; then echo "$OPENSEARCH_JAVA_HOME"; return; fi
  dirname "$(dirname "$(readlink -f "$(command -v java)")")"
}

prepare_user() {
  [ "$(id -u)" -eq 0 ] || return 0
  id -u "$RUN_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$RUN_USER"
  local d="$TARGET"
  while [ "$d" != "/" ]; do
    [ -n "$(find "$d" -maxdepth 0 -perm -o+x)" ] || chmod o+x "$d"
    d="$(dirname "$d")"
  done
}

install_node() { # $1 = node number; fresh unpack, config, plugin
  local n=$1 dir plugin tmp
  dir="$(node_dir "$n")"
  plugin="$(ls -t "$TARGET"/releases/os-bpc-plugin-*.zip 2>/dev/null | head -n 1 || true)"
  [ -n "$plugin" ] || { echo "No plugin zip target/releases/os-bpc-plugin-*.zip: build it first (mvn package)" >&2; exit 1; }
  if [ ! -f "$DIST_ZIP" ]; then
    mkdir -p "$DIST_DIR"
    # run outside the project dir so Maven does not read (a possibly half-edited) pom.xml
    (cd "$DIST_DIR" && mvn -B -q -Dstyle.color=never dependency:copy \
      -Dartifact=org.opensearch.distribution.integ-test-zip:opensearch:$OS_VERSION:zip -DoutputDirectory="$DIST_DIR")
  fi
  mkdir -p "$TARGET"; rm -rf "$dir"; tmp="$(mktemp -d "$TARGET/unpack.XXXXXX")"
  unzip -q "$DIST_ZIP" -d "$tmp" && mv "$tmp/opensearch-$OS_VERSION" "$dir" && rmdir "$tmp"
  local roles='[cluster_manager, data, ingest]'; [ "$n" -eq 1 ] || roles='[data, ingest]'
  cat > "$dir/config/opensearch.yml" <<EOF
cluster.name: bpc-test
node.name: node-$n
node.roles: $roles
network.host: 127.0.0.1
http.port: $(http_port "$n")
transport.port: $((9299 + n))
discovery.seed_hosts: ["127.0.0.1:9300"]
cluster.initial_cluster_manager_nodes: [node-1]
path.data: $dir/data
path.logs: $dir/logs
cluster.routing.allocation.disk.threshold_enabled: false
os-bpc-plugin.websocket.port: $((8886 + n))
EOF
  printf -- '-Xms512m\n-Xmx512m\n' > "$dir/config/jvm.options.d/heap.options"
  OPENSEARCH_JAVA_HOME="$(java_home)" "$dir/bin/opensearch-plugin" install --batch "file://$plugin"
}

launch_node() { # $1 = node number; start daemonized
  local dir; dir="$(node_dir "$1")"
  [ -x "$dir/bin/opensearch" ] || { echo "node-$1 is not installed: run '$0 start' first" >&2; exit 1; }
  if [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; then echo "node-$1 is already running"; return 0; fi
  mkdir -p "$dir/logs"
  local jh=""; [ -x "$dir/jdk/bin/java" ] || jh="$(java_home)"
  if [ "$(id -u)" -eq 0 ]; then
    prepare_user; chown -R "$RUN_USER:" "$dir"
    (cd "$dir" && runuser -u "$RUN_USER" -- env OPENSEARCH_JAVA_HOME="$jh" bin/opensearch -d -p "$dir/pid" >>"$dir/logs/console.log" 2>&1)
  else
    (cd "$dir" && OPENSEARCH_JAVA_HOME="$jh" bin/opensearch -d -p "$dir/pid" >>"$dir/logs/console.log" 2>&1)
  fi
}

stop_node() { # $1 = node number; SIGTERM and wait until gone
  local pidfile pid i; pidfile="$(node_dir "$1")/pid"
  [ -f "$pidfile" ] || return 0
  pid="$(cat "$pidfile")"
  if kill -0 "$pid" 2>/dev/null; then
    echo "stopping node-$1 (pid $pid)"; kill -TERM "$pid"
    for i in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && { echo "node-$1 did not stop in 60 s, killing" >&2; kill -KILL "$pid"; sleep 1; }
  fi
  rm -f "$pidfile"
}

wait_for() { # $1 = description, rest = condition command
  local what=$1 i; shift
  for i in $(seq "$TIMEOUT"); do "$@" && return 0; sleep 1; done
  echo "timed out after $TIMEOUT s waiting for $what" >&2; log_tail 1; log_tail 2; exit 1
}
two_nodes() { [ "$(node_count 9200)" -eq 2 ]; }
one_node()  { [ "$(node_count 9200)" -eq 1 ]; }

check_n() { [[ "${1:-}" =~ ^[12]$ ]] || { echo "node must be 1 or 2" >&2; exit 2; }; }

case "${1:-}" in
  start)
    stop_node 2; stop_node 1
    for p in 9200 9201; do answers "$p" && { echo "port $p already answers: another cluster is running" >&2; exit 1; }; done
    install_node 1; install_node 2
    launch_node 1; launch_node 2
    wait_for "node-1 on 9200" answers 9200; wait_for "node-2 on 9201" answers 9201
    wait_for "2 nodes in the cluster" two_nodes
    curl -s "http://127.0.0.1:9200/_cat/nodes?v" ;;
  stop) stop_node 2; stop_node 1 ;;
  start-node)
    check_n "${2:-}"; launch_node "$2"
    wait_for "node-$2 on $(http_port "$2")" answers "$(http_port "$2")"
    wait_for "2 nodes in the cluster" two_nodes
    curl -s "http://127.0.0.1:9200/_cat/nodes?v" ;;
  stop-node)
    check_n "${2:-}"; stop_node "$2"
    if [ "$2" -eq 2 ]; then wait_for "node-1 to see 1 node" one_node; fi ;;
  status) curl -s "http://127.0.0.1:9200/_cat/nodes?v" || { echo "node-1 (9200) does not answer" >&2; exit 1; } ;;
  *) echo "usage: $0 start|stop|start-node <1|2>|stop-node <1|2>|status" >&2; exit 2 ;;
esac
