/*
 * Stand-in for the device's native libraries AudioEncoderEncrypterWrapper (built with
 * -DSQR_AUDIO_ENCODER) and AudioDecrypterDecoderWrapper (built without it), with the codecs
 * behind them (SQRAudioEncoder/Decoder, SQRSac*, opus, WavPack): the JNI side of AudioSession.
 * Plain replacement so the app runs off-device. There is no compression: a frame is 16-bit
 * little-endian PCM.
 *
 * A handle is a session buffer (see sqr_common.h; e.g. ByteBuffer.allocateDirect(256) given its
 * key with KeyManager.SetKey). When it holds a key, an encoded frame is
 * nonce(12) || ciphertext || tag(16); without a key (or with a null or other handle) the frame
 * is plain PCM. So what one end encodes, the other end with the same key (or none) decodes.
 *
 * EncodeAndEncryptAudio(handle, samples, with): with = number of samples to take from the
 *   array (the whole array when with <= 0 or larger). Returns the encoded frame.
 * DecryptAndDecodeAudio(handle, frame, with): with = number of bytes of the array to read (the
 *   whole array when with <= 0 or larger). Returns the samples, or an empty array when the
 *   frame does not decrypt (wrong key, damaged, or plain while a key is set).
 */
#include "sqr_common.h"

#include <stdlib.h>
#include <string.h>

#ifdef SQR_AUDIO_ENCODER

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_media_AudioSession_EncodeAndEncryptAudio(JNIEnv *env, jclass cls, jobject handle,
                                                                 jshortArray rawAudio, jint with)
{
    sqr_session *s = sqr_session_get(env, handle);
    jsize n, i;
    jshort *pcm;
    uint8_t *bytes, *out;
    jbyteArray r = NULL;
    (void)cls;
    if (rawAudio == NULL) return (*env)->NewByteArray(env, 0);
    n = (*env)->GetArrayLength(env, rawAudio);
    if (with > 0 && with < n) n = with;
    pcm = malloc((size_t)n * 2 + 1);
    bytes = malloc((size_t)n * 2 + SQR_MEDIA_OVERHEAD + 1);
    out = malloc((size_t)n * 2 + SQR_MEDIA_OVERHEAD + 1);
    if (pcm != NULL && bytes != NULL && out != NULL) {
        (*env)->GetShortArrayRegion(env, rawAudio, 0, n, pcm);
        for (i = 0; i < n; i++) {
            uint16_t v = (uint16_t)pcm[i];
            bytes[2 * i] = (uint8_t)v;
            bytes[2 * i + 1] = (uint8_t)(v >> 8);
        }
        if (s != NULL && s->key_len > 0) {
            if (sqr_media_seal(s->key, s->key_len, bytes, (size_t)n * 2, out) == 0)
                r = sqr_new_bytes(env, out, (size_t)n * 2 + SQR_MEDIA_OVERHEAD);
        } else {
            r = sqr_new_bytes(env, bytes, (size_t)n * 2);
        }
    }
    free(pcm);
    free(bytes);
    free(out);
    return r != NULL ? r : (*env)->NewByteArray(env, 0);
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_media_AudioSession_TearDownAudioEncoderEncrypter(JNIEnv *env, jclass cls, jobject handle)
{
    sqr_session *s = sqr_session_get(env, handle);
    (void)cls;
    if (s != NULL) sqr_session_clear(s);
}

#else /* decoder side */

JNIEXPORT jshortArray JNICALL
Java_com_mivetor_anchor_media_AudioSession_DecryptAndDecodeAudio(JNIEnv *env, jclass cls, jobject handle,
                                                                 jbyteArray encoded, jint with)
{
    sqr_session *s = sqr_session_get(env, handle);
    jsize n, i, samples = 0;
    uint8_t *in, *plain;
    jshort *pcm = NULL;
    jshortArray r;
    (void)cls;
    if (encoded == NULL) return (*env)->NewShortArray(env, 0);
    n = (*env)->GetArrayLength(env, encoded);
    if (with > 0 && with < n) n = with;
    in = malloc((size_t)n + 1);
    plain = malloc((size_t)n + 1);
    if (in != NULL && plain != NULL) {
        size_t len = 0;
        int ok = 1;
        (*env)->GetByteArrayRegion(env, encoded, 0, n, (jbyte *)in);
        if (s != NULL && s->key_len > 0) {
            ok = sqr_media_open(s->key, s->key_len, in, (size_t)n, plain) == 0;
            if (ok) len = (size_t)n - SQR_MEDIA_OVERHEAD;
        } else {
            memcpy(plain, in, (size_t)n);
            len = (size_t)n;
        }
        if (ok && (pcm = malloc(len / 2 * sizeof(jshort) + 1)) != NULL) {
            samples = (jsize)(len / 2);
            for (i = 0; i < samples; i++)
                pcm[i] = (jshort)(uint16_t)(plain[2 * i] | plain[2 * i + 1] << 8);
        }
    }
    r = (*env)->NewShortArray(env, samples);
    if (r != NULL && samples > 0) (*env)->SetShortArrayRegion(env, r, 0, samples, pcm);
    free(in);
    free(plain);
    free(pcm);
    return r;
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_media_AudioSession_TearDownAudioDecrypterDecoder(JNIEnv *env, jclass cls, jobject handle)
{
    sqr_session *s = sqr_session_get(env, handle);
    (void)cls;
    if (s != NULL) sqr_session_clear(s);
}

#endif
