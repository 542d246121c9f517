#!/usr/bin/env bash
# Starts the hosts the program and its tests need on this machine: MariaDB, the Kafka broker and the S3 stand-in.
# Each part does nothing when its host already answers.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"

# MariaDB at 127.0.0.1:3306 (root, no password)
if ! (echo > /dev/tcp/127.0.0.1/3306) 2>/dev/null; then
    if [ ! -x /usr/sbin/mariadbd ]; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
    fi
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 60); do (echo > /dev/tcp/127.0.0.1/3306) 2>/dev/null && break; sleep 1; done
    # A fresh install lets root in through the socket only; the program signs in over TCP without a password.
    mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('')" || true
fi

bash "$here/kafka/start.sh"
bash "$here/s3/start.sh"
