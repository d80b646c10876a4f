#!/usr/bin/env bash
# Starts the two stand-ins from stubs/ (MongoDB and SendGrid) in the background, then the server,
# with example settings; a setting already in the environment wins. Ctrl-C stops all three.
set -euo pipefail
cd "$(dirname "$0")/.."

export MONGODB_URL="${MONGODB_URL:-mongodb://localhost:27017}"
export MONGODB_NAME="${MONGODB_NAME:-authfifido}"
export MONGODB_USER="${MONGODB_USER:-fido}"
export MONGODB_CRED="${MONGODB_CRED:-fido-example-password}"
export SERVER_URL="${SERVER_URL:-localhost}"
export NODE_ENV="${NODE_ENV:-development}"
export PORT="${PORT:-8080}"
export JWT_SECRET="${JWT_SECRET:-example-jwt-secret-of-at-least-32-bytes}"
export API_H_KEY="${API_H_KEY:-ZXhhbXBsZWFwaWtleWhtYWNzZWNyZXRmb3JycGFwaWtleXM=}"
export HMAC_KEY="${HMAC_KEY:-ZXhhbXBsZWhtYWNrZXlmb3J1c2VyaWRzYW5kbGljZW5jZQ==}"
export FIDO_CHALLENGE_SECRET="${FIDO_CHALLENGE_SECRET:-d2ViYXV0aG5zZXJ2ZXJleGFtcGxlY2hhbGxlbmdla2V5MQ==}"
export SENDGRID_API_KEY="${SENDGRID_API_KEY:-SG.example-key}"
export SENDGRID_HOST="${SENDGRID_HOST:-localhost:8025}"
export MAIL_DIR="${MAIL_DIR:-$PWD/target/mails}"
export REPORT_DIR="${REPORT_DIR:-$PWD/target/reports}"
export SYSTEM_EMAIL_RECEIVER="${SYSTEM_EMAIL_RECEIVER:-operator@example.com}"
export ROOT_EMAIL="${ROOT_EMAIL:-root@example.com}"
export ROOT_KEY_SERIAL="${ROOT_KEY_SERIAL:-ROOTKEY0001}"

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
mkdir -p "$REPORT_DIR"
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" stubs.MongoStandIn &
java -cp "$CP" stubs.SendGridStandIn &
sleep 2
java -cp "$CP" demo.webauthn.App
