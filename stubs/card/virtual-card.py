#!/usr/bin/python3
# Stand-in for a physical smart card in a reader: a virtual card (vsmartcard's
# vpicc) that presents the given ATR to the vpcd virtual reader of pcscd.
# Usage: virtual-card.py ATR_HEX [PORT]   (35963 = "Virtual PCD 00 00",
#        35964 = "Virtual PCD 00 01"; default 35963). Runs until killed.
import importlib
import sys

sys.path.insert(0, '/usr/lib/python3/site-packages/virtualsmartcard')

# The library imports Crypto.*; Debian ships pycryptodome as Cryptodome.
for name in ('', '.Cipher', '.Hash', '.PublicKey', '.Random', '.Util'):
    sys.modules['Crypto' + name] = importlib.import_module('Cryptodome' + name)

from virtualsmartcard.VirtualSmartcard import VirtualICC  # noqa: E402


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit('usage: virtual-card.py ATR_HEX [PORT]')
    atr = bytes.fromhex(sys.argv[1].replace(':', '').replace(' ', ''))
    port = int(sys.argv[2]) if len(sys.argv) == 3 else 35963
    vicc = VirtualICC(None, 'iso7816', 'localhost', port)
    vicc.os.atr = atr
    vicc.run()


if __name__ == '__main__':
    main()
