#!/bin/sh
# Stand-in for the PC/SC service of a desktop with card readers: starts pcscd
# (with the vpcd virtual readers from vsmartcard-vpcd's reader.conf) unless it
# runs already, and waits until PC/SC answers with its reader list.
# Usage: start-pcscd.sh
set -e

if ! pgrep -x pcscd >/dev/null 2>&1; then
    pcscd
fi

# Ask libpcsclite for the readers; succeed once the virtual readers show.
i=0
while [ $i -lt 100 ]; do
    if readers=$(/usr/bin/python3 - 2>/dev/null <<'PY'
import ctypes
lib = ctypes.CDLL('libpcsclite.so.1')
ctx = ctypes.c_long()
if lib.SCardEstablishContext(2, None, None, ctypes.byref(ctx)):
    raise SystemExit(1)
size = ctypes.c_ulong(0)
if lib.SCardListReaders(ctx, None, None, ctypes.byref(size)):
    raise SystemExit(1)
buf = ctypes.create_string_buffer(size.value)
if lib.SCardListReaders(ctx, None, buf, ctypes.byref(size)):
    raise SystemExit(1)
lib.SCardReleaseContext(ctx)
names = [n for n in buf.raw[:size.value].decode().split('\0') if n]
if not any(n.startswith('Virtual PCD') for n in names):
    raise SystemExit(1)
print('\n'.join(names))
PY
    ); then
        echo "pcscd is running; readers:"
        echo "$readers"
        exit 0
    fi
    i=$((i + 1))
    sleep 0.2
done
echo "pcscd did not answer" >&2
exit 1
