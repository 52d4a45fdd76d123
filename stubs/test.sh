#!/bin/bash
# Builds the project and runs all tests with the stand-ins: the PC/SC daemon with the virtual
# readers, the eID module path linked to SoftHSM, and the ID Prime shim. The tests start the
# backend stand-in, the virtual cards and the SoftHSM tokens themselves.
set -e
cd "$(dirname "$0")/.."
SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
$SUDO stubs/card/start-pcscd.sh
$SUDO stubs/softhsm/link-eid-module.sh
stubs/idprime/build.sh target/idprime
# trayer gives the virtual display a system tray for the tray menu
xvfb-run -a -s "-screen 0 1280x1024x24" bash -c \
    'trayer --edge top --align right --widthtype pixel --width 200 --height 32 & sleep 1; mvn -B test'
