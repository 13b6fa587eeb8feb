/*
 * Stand-in for the device's crypto libraries (CryptoPP, openssl-fips, sccrypt) as the JNI
 * wrapper libraries use them: plain replacement so the app runs off-device. It gives SHA-256,
 * HMAC-SHA-256, PBKDF2, a keyed cipher (HMAC-SHA-256 keystream in counter mode plus an
 * HMAC-SHA-256 tag), Base64, random bytes, and the session record that stands behind the
 * text encrypter/decrypter ByteBuffers and the audio/video handles. sqr_common.c is compiled
 * into each wrapper library that needs it, with hidden symbols.
 */
#ifndef SQR_COMMON_H
#define SQR_COMMON_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define SQR_HIDDEN __attribute__((visibility("hidden")))

#define SQR_TAG_LEN 16
#define SQR_NONCE_LEN 12
#define SQR_MAX_KEY 64

/* SHA-256 */
typedef struct {
    uint32_t h[8];
    uint64_t total;
    uint8_t buf[64];
    size_t fill;
} sqr_sha256;

SQR_HIDDEN void sqr_sha256_init(sqr_sha256 *c);
SQR_HIDDEN void sqr_sha256_update(sqr_sha256 *c, const void *data, size_t n);
SQR_HIDDEN void sqr_sha256_final(sqr_sha256 *c, uint8_t out[32]);
/* SHA-256 of a label followed by up to two parts (either may be NULL) */
SQR_HIDDEN void sqr_hash(const char *label, const void *a, size_t an, const void *b, size_t bn,
                         uint8_t out[32]);
/* HMAC-SHA-256 over the concatenation a || b (b may be NULL) */
SQR_HIDDEN void sqr_hmac(const uint8_t *key, size_t klen, const void *a, size_t an,
                         const void *b, size_t bn, uint8_t out[32]);

/*
 * Keyed cipher. The encryption and MAC keys are PBKDF2-HMAC-SHA-256(key, salt, loops), 64 bytes.
 * seal writes n + SQR_TAG_LEN bytes (ciphertext, then tag). open writes n - SQR_TAG_LEN bytes
 * and returns 0, or returns -1 when the input is too short or the tag does not match (wrong
 * key, salt or data).
 */
SQR_HIDDEN void sqr_seal(const uint8_t *key, size_t klen, const uint8_t *salt, size_t slen,
                         int loops, const uint8_t *in, size_t n, uint8_t *out);
SQR_HIDDEN int sqr_open(const uint8_t *key, size_t klen, const uint8_t *salt, size_t slen,
                        int loops, const uint8_t *in, size_t n, uint8_t *out);

/* Media frames: a fresh random nonce, then seal with that nonce as salt (one PBKDF2 round). */
#define SQR_MEDIA_OVERHEAD (SQR_NONCE_LEN + SQR_TAG_LEN)
SQR_HIDDEN int sqr_media_seal(const uint8_t *key, size_t klen, const uint8_t *in, size_t n,
                              uint8_t *out);
SQR_HIDDEN int sqr_media_open(const uint8_t *key, size_t klen, const uint8_t *in, size_t n,
                              uint8_t *out);

/* Base64, standard alphabet with padding. encode: out holds 4*((n+2)/3)+1 bytes. decode: -1 on bad text. */
SQR_HIDDEN size_t sqr_b64_encode(const uint8_t *in, size_t n, char *out);
SQR_HIDDEN long sqr_b64_decode(const char *in, size_t n, uint8_t *out);

/* Random bytes from the system; returns 0, or -1 when none could be read. */
SQR_HIDDEN int sqr_random(uint8_t *out, size_t n);
SQR_HIDDEN int sqr_equal(const uint8_t *a, const uint8_t *b, size_t n);
SQR_HIDDEN void sqr_wipe(void *p, size_t n);

/*
 * Session record, kept in a direct ByteBuffer. SetupText{En,De}crypter make one with
 * ByteBuffer.allocateDirect, so Java's collector owns the memory. A zero-filled direct
 * buffer of at least sizeof(sqr_session) bytes (ByteBuffer.allocateDirect(SQR_SESSION_BYTES))
 * is taken as a new session without a key, so media handles can be made in Java.
 */
#define SQR_SESSION_MAGIC 0x53515253u /* "SQRS" */
#define SQR_SESSION_BYTES 256

typedef struct {
    uint32_t magic;
    uint32_t key_len;          /* 0: no key set */
    uint8_t key[SQR_MAX_KEY];
    uint8_t *frame;            /* video: last decoded frame (malloc'd) */
    size_t frame_len;
    int32_t frame_ready;
} sqr_session;

/* The session behind a handle, or NULL when the handle is null or not a session buffer. */
SQR_HIDDEN sqr_session *sqr_session_get(JNIEnv *env, jobject handle);
/* A new direct ByteBuffer holding a session without a key, or NULL (exception pending). */
SQR_HIDDEN jobject sqr_session_new(JNIEnv *env);
/* Keys longer than SQR_MAX_KEY are replaced by their SHA-256. */
SQR_HIDDEN void sqr_session_set_key(sqr_session *s, const uint8_t *key, size_t n);
/* Forgets the key and frees any frame; the buffer stays usable as a session without a key. */
SQR_HIDDEN void sqr_session_clear(sqr_session *s);

/* JNI helpers: byte[] from memory; an empty array for n == 0. */
SQR_HIDDEN jbyteArray sqr_new_bytes(JNIEnv *env, const void *p, size_t n);

#endif
