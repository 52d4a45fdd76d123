#!/bin/sh
# Stand-in for the user's signing tokens: two SoftHSM2 configurations that play
# the Slovak eID card (one token "eID", signature + authentication keys with
# certificates from the backend's CA) and the NFQES signing device (tokens
# "NFQES User", empty, and "NFQES (Digital Signature)" with one key pair).
# Usage: make-tokens.sh <dir> <backend-url>   e.g. make-tokens.sh /tmp/tokens http://127.0.0.1:8787
# The backend answers POST <backend-url>/ca/issue?usage=signature|authentication,
# body = base64 DER PKCS#10 CSR, with base64 DER certificate.
# Needs softhsm2, openssl, curl and pkcs11-tool (Debian package opensc).
set -eu

if [ $# -ne 2 ]; then
    echo "usage: $0 <dir> <backend-url>" >&2
    exit 2
fi
BACKEND=${2%/}
MODULE=/usr/lib/softhsm/libsofthsm2.so
[ -f "$MODULE" ] || MODULE=$(dpkg -L softhsm2 | grep '/libsofthsm2\.so$' | head -n 1)
SO_PIN=12345678
SUBJECT="/C=SK/street=Main Street 1/L=Bratislava/serialNumber=PNOSK-1234567890/SN=Example/GN=Alice/CN=Alice Example"

mkdir -p "$1"
DIR=$(cd "$1" && pwd)
WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT

# new_conf NAME: (re)creates $DIR/NAME/softhsm2.conf with an empty token store
new_conf() {
    rm -rf "${DIR:?}/$1"
    mkdir -p "$DIR/$1/tokens"
    cat > "$DIR/$1/softhsm2.conf" <<CONF
directories.tokendir = $DIR/$1/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
CONF
    SOFTHSM2_CONF="$DIR/$1/softhsm2.conf"
    export SOFTHSM2_CONF
}

# init_token LABEL PIN
init_token() {
    softhsm2-util --init-token --free --label "$1" --pin "$2" --so-pin "$SO_PIN" >/dev/null
}

# import_key TOKEN PIN LABEL ID: new RSA 2048 key, imported as private + public key
import_key() {
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$WORK/$4.key" 2>/dev/null
    softhsm2-util --import "$WORK/$4.key" --token "$1" --pin "$2" --label "$3" --id "$4" >/dev/null
}

# import_cert TOKEN PIN LABEL ID USAGE: CSR for key ID, certificate from the backend
import_cert() {
    openssl req -new -key "$WORK/$4.key" -subj "$SUBJECT" -outform DER -out "$WORK/$4.csr"
    base64 -w 0 "$WORK/$4.csr" > "$WORK/$4.csr.b64"
    curl -fsS -X POST -H 'Content-Type: text/plain' --data-binary "@$WORK/$4.csr.b64" \
        "$BACKEND/ca/issue?usage=$5" > "$WORK/$4.crt.b64"
    base64 -d "$WORK/$4.crt.b64" > "$WORK/$4.crt"
    openssl x509 -inform DER -in "$WORK/$4.crt" -noout  # fails on a bad answer
    pkcs11-tool --module "$MODULE" --token-label "$1" --login --pin "$2" \
        --write-object "$WORK/$4.crt" --type cert --id "$4" --label "$3" >/dev/null
}

new_conf eid
init_token "eID" 123456
import_key "eID" 123456 "Signature" 01
import_cert "eID" 123456 "Signature" 01 signature
import_key "eID" 123456 "Authentication" 02
import_cert "eID" 123456 "Authentication" 02 authentication

# On the card the user token comes first; SoftHSM orders its slots by a random serial, so the
# tokens are made again until they come in that order.
while :; do
    new_conf nfqes
    init_token "NFQES User" 123456
    init_token "NFQES (Digital Signature)" 654321
    softhsm2-util --show-slots | grep 'Label:' | head -n 1 | grep -q 'NFQES User' && break
done
import_key "NFQES (Digital Signature)" 654321 "QES key" 0102

echo "export SOFTHSM2_CONF=$DIR/eid/softhsm2.conf"
echo "export SOFTHSM2_CONF=$DIR/nfqes/softhsm2.conf"
