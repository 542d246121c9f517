#!/usr/bin/env bash
# Kafka broker stand-in: stops the broker that start.sh started (pid in $KAFKA_WORK, default /tmp/lms-kafka).
work=${KAFKA_WORK:-/tmp/lms-kafka}
[ -f "$work/broker.pid" ] || { echo "No Kafka broker started by start.sh"; exit 0; }
pid=$(cat "$work/broker.pid")
if kill "$pid" 2>/dev/null; then
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "Kafka broker (pid $pid) stopped"
fi
rm -f "$work/broker.pid"
