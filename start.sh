#!/bin/bash
# Starts the program as on a gateway tablet, for the given seconds (default 120): Debian's mosquitto, the IoT-cloud and
# device stand-ins (stubs/standin), then the app under Robolectric from Welcome to MainActivity, printing what its
# screens show and what changes. Like the tests it runs in a network namespace of its own (build/test.sh); it prints
# the JVM's pid, so that cloud commands reach its broker with: nsenter -t <pid> -n mosquitto_pub -h 127.0.0.1 ...
# usage: bash start.sh [seconds]
cd "$(dirname "$0")"
exec bash build/test.sh -q -Dtest=RunGateway -Dgateway.seconds="${1:-120}"
