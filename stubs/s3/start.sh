#!/usr/bin/env bash
# Stands in for Amazon S3 (the firmware repository): starts the s3rver package on 127.0.0.1 and
# creates the repository bucket named in lms-default-properties.properties. Idempotent.
# S3_PORT (default 4569); data and log under stubs/s3/target. Keys: S3RVER / S3RVER.
set -e
cd "$(dirname "$0")"
port=${S3_PORT:-4569}
bucket=$(sed -n 's/^firmware\.version\.s3repo\.bucketName=//p' ../../blogic/src/main/resources/lms-default-properties.properties)
answers() { (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; }
answers && { echo "s3rver already answers on $port"; exit 0; }
[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p target/data
nohup node_modules/.bin/s3rver -d target/data -a 127.0.0.1 -p "$port" --no-vhost-buckets \
    --configure-bucket "$bucket" > target/s3rver.log 2>&1 &
echo $! > target/s3rver.pid
for i in $(seq 60); do answers && { echo "s3rver on http://127.0.0.1:$port, bucket $bucket"; exit 0; }; sleep 0.5; done
echo "s3rver did not start, see $PWD/target/s3rver.log" >&2; exit 1
