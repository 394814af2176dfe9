#!/usr/bin/env bash
# Starts the driver app under Robolectric with the back office and backseat stand-ins (run as root).
# The two tablets get a network namespace each, joined by a veth pair: the app's end is named
# wlan0, like a hotspot, and every address of 192.168.43.0/24 but the app's is local on the
# backseat's side, so the app's probes of the /24 all land on the backseat stand-in.
# Usage: bash stubs/start.sh [seconds]; each line on its input, a MessageType and JSON fields,
# goes to the driver tablet as a passenger message: 3001 {"Tip":"2.50"}
set -eu
cd "$(dirname "$0")/.."
RUN_SECONDS=${1:-60}
DRIVER=hcc-driver
PIM=hcc-pim
VEHICLE=$(sed -n 's/^VehicleID=//p' stubs/device.properties)

mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# Fetches what the offline run below needs, and runs no test.
mvn -q test -Dtest=NoTest -Dsurefire.failIfNoSpecifiedTests=false
CLASSPATH=target/test-classes:target/classes:$(cat target/classpath.txt)
export CLASSPATH

cleanup() {
    kill $(jobs -p) 2>/dev/null || true
    ip netns del $DRIVER 2>/dev/null || true
    ip netns del $PIM 2>/dev/null || true
}
trap cleanup EXIT
cleanup
ip netns add $DRIVER
ip netns add $PIM
ip link add hcc-wlan0 type veth peer name hcc-pim0
ip link set hcc-wlan0 netns $DRIVER
ip link set hcc-pim0 netns $PIM
ip -n $DRIVER link set hcc-wlan0 name wlan0
ip -n $DRIVER addr add 192.168.43.1/24 dev wlan0
ip -n $PIM addr add 192.168.43.2/24 dev hcc-pim0
ip -n $DRIVER link set lo up
ip -n $DRIVER link set wlan0 up
ip -n $PIM link set lo up
ip -n $PIM link set hcc-pim0 up
ip -n $PIM route add local 192.168.43.0/24 dev lo
ip -n $PIM route add 192.168.43.1/32 dev hcc-pim0 table local

ip netns exec $DRIVER java stubs.BackOffice stubs/backoffice.properties &
ip netns exec $PIM java stubs.BackSeatTablet 192.168.43.2 "$VEHICLE" true <&0 &
ip netns exec $DRIVER mvn -o -q test -Dtest=AppLauncher -Dlaunch.seconds="$RUN_SECONDS" -Dlaunch.settings=stubs/device.properties
