#!/usr/bin/env bash
# Starts or stops the real ZooKeeper and Kafka broker (127.0.0.1:2181 and :9092) from the
# project's own Maven classpath, with conf/zookeeper.properties and conf/kafka.properties.
# Usage, from the repo root: bin/kafka.sh start | stop
set -e
cd "$(dirname "$0")/.."
run=target/run
mkdir -p $run
case "$1" in
start)
    [ -s $run/classpath ] || mvn -q dependency:build-classpath -Dmdep.outputFile=$run/classpath
    java -cp "$(cat $run/classpath)" -Dlogback.configurationFile=conf/logback-kafka.xml \
        org.apache.zookeeper.server.ZooKeeperServerMain conf/zookeeper.properties > $run/zookeeper.log 2>&1 &
    echo $! > $run/zookeeper.pid
    until (echo > /dev/tcp/127.0.0.1/2181) 2>/dev/null; do sleep 0.5; done
    : > $run/kafka.log
    java -cp "$(cat $run/classpath)" -Dlogback.configurationFile=conf/logback-kafka.xml kafka.Kafka conf/kafka.properties > $run/kafka.log 2>&1 &
    echo $! > $run/kafka.pid
    for i in $(seq 60); do grep -q "KafkaServer id=0\] started" $run/kafka.log && exit 0; sleep 0.5; done
    echo "kafka did not start, see $run/kafka.log" >&2; exit 1
    ;;
stop)
    for p in kafka zookeeper; do
        [ -f $run/$p.pid ] && kill $(cat $run/$p.pid) 2>/dev/null && while kill -0 $(cat $run/$p.pid) 2>/dev/null; do sleep 0.5; done
        rm -f $run/$p.pid
    done
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
