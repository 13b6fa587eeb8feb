/*
 * Stand-in for the device's native libraries DecrypterDecoderWrapper (built with
 * -DSQR_VIDEO_DECODER) and EncoderEncrypterExtractorWrapper (built without it), with the codec
 * libraries behind them (PLCMSvcDecoder/Encoder, SQRStreamProcessor*, NALUtilities,
 * SQRBitstreamExtractor, yuv): the JNI side of VideoSession. Plain replacement so the app runs
 * off-device. There is no video codec: a "decoded frame" is the NAL unit as it arrived.
 *
 * A handle is a session buffer (see sqr_common.h); a null handle means one per-process session.
 * When the session holds a key, a NAL unit is header byte || nonce(12) || ciphertext || tag(16)
 * (the header byte stays clear, since VideoSession reads the unit type from it) and is
 * decrypted before it becomes the frame; one that does not decrypt is dropped. Without a key
 * the unit passes as it is. The frame stays ready until GetDecodedFrame takes it; a newer unit
 * replaces a frame not yet taken. GetDecodedFrame gives an empty array when no frame is ready.
 */
#include "sqr_common.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#ifdef SQR_VIDEO_DECODER

static pthread_mutex_t frame_lock = PTHREAD_MUTEX_INITIALIZER;
static sqr_session default_session = { SQR_SESSION_MAGIC, 0, { 0 }, NULL, 0, 0 };

static sqr_session *session_for(JNIEnv *env, jobject handle)
{
    return handle == NULL ? &default_session : sqr_session_get(env, handle);
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_media_VideoSession_DecryptDecodeByteArray(JNIEnv *env, jclass cls, jobject decrypter,
                                                                  jbyteArray nal, jint nalLength)
{
    sqr_session *s = session_for(env, decrypter);
    jsize n;
    uint8_t *in, *frame;
    size_t len = 0;
    (void)cls;
    if (s == NULL || nal == NULL) return;
    n = (*env)->GetArrayLength(env, nal);
    if (nalLength >= 0 && nalLength < n) n = nalLength;
    if (n <= 0) return;
    in = malloc((size_t)n);
    frame = malloc((size_t)n);
    if (in == NULL || frame == NULL) {
        free(in);
        free(frame);
        return;
    }
    (*env)->GetByteArrayRegion(env, nal, 0, n, (jbyte *)in);
    pthread_mutex_lock(&frame_lock);
    if (s->key_len > 0) {
        frame[0] = in[0];
        if (sqr_media_open(s->key, s->key_len, in + 1, (size_t)n - 1, frame + 1) == 0)
            len = (size_t)n - SQR_MEDIA_OVERHEAD;
    } else {
        memcpy(frame, in, (size_t)n);
        len = (size_t)n;
    }
    if (len > 0) {
        free(s->frame);
        s->frame = frame;
        s->frame_len = len;
        s->frame_ready = 1;
        frame = NULL;
    }
    pthread_mutex_unlock(&frame_lock);
    free(in);
    free(frame);
}

JNIEXPORT jboolean JNICALL
Java_com_mivetor_anchor_media_VideoSession_GetFrameReady(JNIEnv *env, jclass cls, jobject decrypter)
{
    sqr_session *s = session_for(env, decrypter);
    jboolean ready;
    (void)cls;
    if (s == NULL) return JNI_FALSE;
    pthread_mutex_lock(&frame_lock);
    ready = s->frame_ready ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&frame_lock);
    return ready;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_media_VideoSession_GetDecodedFrame(JNIEnv *env, jclass cls, jobject decrypter)
{
    sqr_session *s = session_for(env, decrypter);
    uint8_t *frame = NULL;
    size_t len = 0;
    jbyteArray r;
    (void)cls;
    if (s != NULL) {
        pthread_mutex_lock(&frame_lock);
        if (s->frame_ready) {
            frame = s->frame;
            len = s->frame_len;
            s->frame = NULL;
            s->frame_len = 0;
            s->frame_ready = 0;
        }
        pthread_mutex_unlock(&frame_lock);
    }
    r = sqr_new_bytes(env, frame, len);
    free(frame);
    return r;
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_media_VideoSession_DestroyDecrypterDecoder(JNIEnv *env, jclass cls, jobject decrypter)
{
    sqr_session *s = session_for(env, decrypter);
    (void)cls;
    if (s == NULL) return;
    pthread_mutex_lock(&frame_lock);
    sqr_session_clear(s);
    pthread_mutex_unlock(&frame_lock);
}

#else /* encoder side */

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_media_VideoSession_DestroyEncrypterEncoderExtractor(JNIEnv *env, jclass cls,
                                                                           jobject encrypter)
{
    sqr_session *s = sqr_session_get(env, encrypter);
    (void)cls;
    if (s != NULL) sqr_session_clear(s);
}

#endif
