#!/bin/sh
# Stand-in for the eID card's middleware: links the PKCS#11 module path the
# program looks for on Linux (/usr/lib/eID_klient/libpkcs11_x64*.so) to
# SoftHSM's library, so the "eID" SoftHSM token (make-tokens.sh) plays the card.
# Usage: link-eid-module.sh   (as root)
set -eu

TARGET=/usr/lib/softhsm/libsofthsm2.so
[ -f "$TARGET" ] || TARGET=$(dpkg -L softhsm2 | grep '/libsofthsm2\.so$' | head -n 1)
if [ ! -f "$TARGET" ]; then
    echo "SoftHSM's library not found (apt-get install softhsm2)" >&2
    exit 1
fi
mkdir -p /usr/lib/eID_klient
ln -sfn "$TARGET" /usr/lib/eID_klient/libpkcs11_x64.so
echo "/usr/lib/eID_klient/libpkcs11_x64.so -> $TARGET"
