#!/bin/bash
# The README's test command: fetch and build with the network, then run the tests in a network namespace
# of their own with only loopback, so that the engine's multicast (224.8.6.1) and broadcast
# (255.255.255.255) packets never leave this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
# one loopback-only test online, so that surefire's JUnit provider is fetched too
mvn -B -q test -Dtest=ModbusTcpOperatorTest
exec unshare -n bash -c '
  ip link set lo up
  ip route add 224.0.0.0/4 dev lo
  ip route add 255.255.255.255/32 dev lo
  exec mvn -B -o test "$@"' bash "$@"
