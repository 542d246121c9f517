#!/usr/bin/env bash
# Kafka broker stand-in: starts the real Apache Kafka broker (org.apache.kafka:kafka_2.13 4.1.1 from
# Maven Central), single node in KRaft mode, on localhost:9092, in the background.
# Does nothing when a broker already answers on the port. Storage is formatted in $KAFKA_WORK
# (default /tmp/lms-kafka) on the first start; the broker log is $KAFKA_WORK/broker.log.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=${KAFKA_WORK:-/tmp/lms-kafka}
port=9092

answers() { (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null; }

if answers; then
    echo "Kafka already answers on localhost:$port"
    exit 0
fi

mkdir -p "$work"
if [ ! -s "$work/classpath.txt" ]; then
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt"
fi
cp=$(cat "$work/classpath.txt")

cat > "$work/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:$port,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$work/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS

if [ ! -f "$work/data/meta.properties" ]; then
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
        -c "$work/server.properties" >> "$work/broker.log" 2>&1
fi

nohup java -Xmx512m -Dorg.apache.logging.log4j.level=INFO -cp "$cp" kafka.Kafka "$work/server.properties" \
    >> "$work/broker.log" 2>&1 &
echo $! > "$work/broker.pid"

for _ in $(seq 1 60); do
    if answers; then
        echo "Kafka started on localhost:$port (pid $(cat "$work/broker.pid"), log $work/broker.log)"
        exit 0
    fi
    sleep 1
done
echo "Kafka did not answer on localhost:$port within 60 s; see $work/broker.log" >&2
exit 1
