#!/usr/bin/env bash
# Stops the s3rver process that stands in for Amazon S3 (started by start.sh).
cd "$(dirname "$0")"
[ -f target/s3rver.pid ] && kill "$(cat target/s3rver.pid)" 2>/dev/null; rm -f target/s3rver.pid
