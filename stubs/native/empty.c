/*
 * Stand-in for the device's native libraries that hold no function the app's Java code calls
 * (gnustl_shared, DRM, PLCMSvcEncoder, SQRStreamProcessorEncoder, NALUtilities,
 * SQRBitstreamExtractor, WavPack, opus, CryptoPP, SQREncryptionController,
 * SQRDecryptionController, BoostSystem, PLCMSvcDecoder, SQRStreamProcessorDecoder, SQRSacEncoder,
 * SQRSacDecoder, SQRAudioEncoder, SQRAudioDecoder, openssl-fips, jnilog, curl, xml-security-c,
 * OpenSSLFIPSEnabler, sccrypt, SQRMSSecureChorusKeyExchange, yuv, SQRPJSIP, SQRPJSIPWrapper, oqs,
 * SQRPostQuantumKeyExchange): plain empty replacement so that NativeLibraryLoader's
 * System.loadLibrary calls succeed off-device. What the app needs of them is done by the
 * wrapper stand-ins (text.c, keyexchange.c, postquantum.c, audio.c, video.c, sqr_common.c).
 */
typedef int sqr_empty_library;
