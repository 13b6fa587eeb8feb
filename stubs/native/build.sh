#!/bin/bash
# Builds the stand-in for the device's 39 native libraries (see NativeLibraryLoader) with gcc
# for this machine: plain replacement so the app runs off-device. One lib<name>.so per name
# goes into OUTDIR; libraries whose functions the app calls get them (see each .c file), the
# others are empty. Needs only gcc and the JDK's JNI headers; rebuilds only when a source
# is newer than the output.
# Usage: bash stubs/native/build.sh OUTDIR
set -e

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
SRC="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
mkdir -p "$1"
OUT="$(cd "$1" && pwd)"

# name:source:defines for the libraries with JNI functions
WRAPPERS="
TextEncrypterWrapper:text.c:-DSQR_TEXT_ENCRYPTER
TextDecrypterWrapper:text.c:
SQRMSKeyExchangeWrapper:keyexchange.c:
SQRPostQuantumKeyExchangeWrapper:postquantum.c:
AudioEncoderEncrypterWrapper:audio.c:-DSQR_AUDIO_ENCODER
AudioDecrypterDecoderWrapper:audio.c:
DecrypterDecoderWrapper:video.c:-DSQR_VIDEO_DECODER
EncoderEncrypterExtractorWrapper:video.c:
"
EMPTY="gnustl_shared DRM PLCMSvcEncoder SQRStreamProcessorEncoder NALUtilities SQRBitstreamExtractor
WavPack opus CryptoPP SQREncryptionController SQRDecryptionController BoostSystem PLCMSvcDecoder
SQRStreamProcessorDecoder SQRSacEncoder SQRSacDecoder SQRAudioEncoder SQRAudioDecoder openssl-fips
jnilog curl xml-security-c OpenSSLFIPSEnabler sccrypt SQRMSSecureChorusKeyExchange yuv SQRPJSIP
SQRPJSIPWrapper oqs SQRPostQuantumKeyExchange"

# Up to date when every output is newer than every source file and this script.
uptodate=1
for name in $EMPTY $(for w in $WRAPPERS; do echo "${w%%:*}"; done); do
    lib="$OUT/lib$name.so"
    if [ ! -f "$lib" ] || [ -n "$(find "$SRC" -maxdepth 1 -type f -newer "$lib" -print -quit)" ]; then
        uptodate=0
        break
    fi
done
[ "$uptodate" = 1 ] && exit 0

JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
if [ ! -f "$JDK/include/jni.h" ] && [ -n "$JAVA_HOME" ]; then JDK="$JAVA_HOME"; fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "build.sh: jni.h not found under $JDK/include (needs a JDK)" >&2
    exit 1
fi
CC="${CC:-gcc}"
CFLAGS="-O2 -fPIC -fvisibility=hidden -Wall -Wextra -Wno-unused-parameter -I$JDK/include -I$JDK/include/linux -I$SRC"

TMP="$(mktemp -d)"
trap 'rm -rf "$TMP"' EXIT

"$CC" $CFLAGS -c "$SRC/sqr_common.c" -o "$TMP/sqr_common.o"
for w in $WRAPPERS; do
    IFS=: read -r name src defs <<< "$w"
    "$CC" $CFLAGS $defs -c "$SRC/$src" -o "$TMP/$name.o"
    "$CC" -shared -pthread -Wl,-soname,"lib$name.so" -o "$TMP/lib$name.so" "$TMP/$name.o" "$TMP/sqr_common.o"
done
"$CC" $CFLAGS -c "$SRC/empty.c" -o "$TMP/empty.o"
for name in $EMPTY; do
    "$CC" -shared -Wl,-soname,"lib$name.so" -o "$TMP/lib$name.so" "$TMP/empty.o"
done
# move into place only after everything built, so a failed build leaves no half-new set
mv -f "$TMP"/lib*.so "$OUT"/
