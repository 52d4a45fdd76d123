#!/bin/sh
# Builds the stand-in for the "ID Prime MD" PKCS#11 module (idprime-shim.c, a
# forwarder to SoftHSM) as <out-dir>/libidprime-shim.so.
# Usage: build.sh <out-dir>   (needs gcc and libp11-kit-dev for pkcs11.h)
set -eu

if [ $# -ne 1 ]; then
    echo "usage: $0 <out-dir>" >&2
    exit 2
fi
HERE=$(cd "$(dirname "$0")" && pwd)
if [ ! -f /usr/include/p11-kit-1/p11-kit/pkcs11.h ]; then
    echo "pkcs11.h missing: apt-get install -y libp11-kit-dev" >&2
    exit 1
fi
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -Wextra -fvisibility=hidden \
    -I/usr/include/p11-kit-1 \
    -o "$1/libidprime-shim.so" "$HERE/idprime-shim.c" -ldl -lpthread
echo "$1/libidprime-shim.so"
