/*
 * Stand-in for the device's native libraries TextEncrypterWrapper (built with
 * -DSQR_TEXT_ENCRYPTER) and TextDecrypterWrapper (built without it): the JNI side of
 * XMPPChatManager's text encryption. Plain replacement so the app runs off-device.
 *
 * An encrypter or decrypter is a direct ByteBuffer holding an sqr_session. Its key comes from
 * SetSymmetricKey (post-quantum exchange) or from KeyManager.SetKey (MIKEY). EncryptMessage
 * turns the text into Base64(ciphertext || 16-byte tag), keyed by PBKDF2(key, salt, numLoops);
 * the caller sends the salt (the message id) beside it as "iv". DecryptMessage with the same
 * key, salt and numLoops gives the text back. Failure, as the callers read it, is an empty
 * string: no key set, a bad handle, bad Base64, or a tag that does not match (another key or
 * salt, or altered text).
 */
#include "sqr_common.h"

#include <stdlib.h>
#include <string.h>

#ifdef SQR_TEXT_ENCRYPTER

JNIEXPORT jobject JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_SetupTextEncrypter(JNIEnv *env, jclass cls)
{
    (void)cls;
    return sqr_session_new(env);
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_TeardownEncrypter(JNIEnv *env, jclass cls,
                                                                          jobject encrypter)
{
    sqr_session *s = sqr_session_get(env, encrypter);
    (void)cls;
    if (s != NULL) sqr_session_clear(s);
}

/* Used on encrypters and decrypters alike. A null or empty key leaves the session without a key. */
JNIEXPORT void JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_SetSymmetricKey(JNIEnv *env, jclass cls,
                                                                        jobject handle, jbyteArray key)
{
    sqr_session *s = sqr_session_get(env, handle);
    jsize n;
    jbyte *k;
    (void)cls;
    if (s == NULL) return;
    if (key == NULL || (n = (*env)->GetArrayLength(env, key)) == 0) {
        sqr_session_clear(s);
        return;
    }
    k = (*env)->GetByteArrayElements(env, key, NULL);
    if (k == NULL) return;
    sqr_session_set_key(s, (const uint8_t *)k, (size_t)n);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
}

JNIEXPORT jstring JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_EncryptMessage(JNIEnv *env, jclass cls,
                                                                       jobject encrypter, jstring message,
                                                                       jstring salt, jint numLoops)
{
    sqr_session *s = sqr_session_get(env, encrypter);
    const char *text, *sl = NULL;
    size_t n;
    uint8_t *sealed;
    char *b64;
    jstring result = NULL;
    (void)cls;
    if (s == NULL || s->key_len == 0 || message == NULL) return (*env)->NewStringUTF(env, "");
    text = (*env)->GetStringUTFChars(env, message, NULL);
    if (text == NULL) return NULL;
    if (salt != NULL) sl = (*env)->GetStringUTFChars(env, salt, NULL);
    n = strlen(text);
    sealed = malloc(n + SQR_TAG_LEN);
    b64 = malloc(4 * ((n + SQR_TAG_LEN + 2) / 3) + 1);
    if (sealed != NULL && b64 != NULL) {
        sqr_seal(s->key, s->key_len, (const uint8_t *)(sl ? sl : ""), sl ? strlen(sl) : 0, numLoops,
                 (const uint8_t *)text, n, sealed);
        sqr_b64_encode(sealed, n + SQR_TAG_LEN, b64);
        result = (*env)->NewStringUTF(env, b64);
    }
    free(sealed);
    free(b64);
    if (sl != NULL) (*env)->ReleaseStringUTFChars(env, salt, sl);
    (*env)->ReleaseStringUTFChars(env, message, text);
    return result;
}

#else /* decrypter side */

JNIEXPORT jobject JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_SetupTextDecrypter(JNIEnv *env, jclass cls)
{
    (void)cls;
    return sqr_session_new(env);
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_TeardownDecrypter(JNIEnv *env, jclass cls,
                                                                          jobject decrypter)
{
    sqr_session *s = sqr_session_get(env, decrypter);
    (void)cls;
    if (s != NULL) sqr_session_clear(s);
}

JNIEXPORT jstring JNICALL
Java_com_mivetor_anchor_messagingPresence_XMPPChatManager_DecryptMessage(JNIEnv *env, jclass cls,
                                                                       jobject decrypter, jstring message,
                                                                       jstring salt, jint numLoops)
{
    sqr_session *s = sqr_session_get(env, decrypter);
    const char *b64, *sl = NULL;
    size_t n;
    uint8_t *sealed;
    char *text;
    long len;
    jstring result = NULL;
    (void)cls;
    if (s == NULL || s->key_len == 0 || message == NULL) return (*env)->NewStringUTF(env, "");
    b64 = (*env)->GetStringUTFChars(env, message, NULL);
    if (b64 == NULL) return NULL;
    if (salt != NULL) sl = (*env)->GetStringUTFChars(env, salt, NULL);
    n = strlen(b64);
    sealed = malloc(n / 4 * 3 + 3);
    text = malloc(n / 4 * 3 + 4);
    if (sealed != NULL && text != NULL) {
        len = sqr_b64_decode(b64, n, sealed);
        if (len >= SQR_TAG_LEN
            && sqr_open(s->key, s->key_len, (const uint8_t *)(sl ? sl : ""), sl ? strlen(sl) : 0,
                        numLoops, sealed, (size_t)len, (uint8_t *)text) == 0
            && memchr(text, 0, (size_t)len - SQR_TAG_LEN) == NULL) {
            text[len - SQR_TAG_LEN] = 0;
            result = (*env)->NewStringUTF(env, text);
        } else {
            result = (*env)->NewStringUTF(env, "");
        }
    }
    free(sealed);
    free(text);
    if (sl != NULL) (*env)->ReleaseStringUTFChars(env, salt, sl);
    (*env)->ReleaseStringUTFChars(env, message, b64);
    return result;
}

#endif
