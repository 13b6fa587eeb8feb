/*
 * Stand-in for the device's native library SQRPostQuantumKeyExchangeWrapper (with
 * SQRPostQuantumKeyExchange and oqs behind it): the JNI side of PostQuantumKeyManager. Plain
 * replacement so the app runs off-device. It is NOT post-quantum and not strong: a
 * Diffie-Hellman exchange in the multiplicative group modulo the prime p = 2^64 - 59, only so
 * that both ends of the exchange agree on a key.
 *
 *   initiator: GetInitiatorPublicKey -> A = g^a                         (sent to the responder)
 *   responder: GetResponderPublicKey(A) -> B = g^b, secret s = A^b       (sent to the initiator)
 *              GetResponderSSV -> SSV
 *   initiator: GetInitiatorSSV(B) -> secret s = B^a -> the same SSV
 *   both:      GetSymmetricKey(SSV) -> the same 32-byte key
 * SSV = SHA-256("SQR-PQ-SSV", s, A, B); key = SHA-256("SQR-PQ-KEY", SSV). A public key is 9
 * bytes: a version byte 1 and the value, big-endian. Bad input or a call out of order gives null.
 * The handle is a Java byte[] holding the state below (there is no teardown call).
 */
#include "sqr_common.h"

#include <string.h>

#define PQ_MAGIC 0x50514b58u /* "PQKX" */
#define PQ_P 0xFFFFFFFFFFFFFFC5ull /* 2^64 - 59, prime */
#define PQ_G 5ull
#define PUB_LEN 9

typedef struct {
    uint32_t magic;
    uint32_t has_priv;  /* initiator: a is set */
    uint32_t has_ssv;
    uint32_t pad;
    uint64_t priv;
    uint8_t own_pub[PUB_LEN];
    uint8_t ssv[32];
} pq_state;

#ifdef __SIZEOF_INT128__
static uint64_t mulmod(uint64_t a, uint64_t b)
{
    return (uint64_t)((unsigned __int128)a * b % PQ_P);
}
#else
static uint64_t addmod(uint64_t a, uint64_t b)
{
    uint64_t r = a + b;
    if (r < a || r >= PQ_P) r -= PQ_P;
    return r;
}

static uint64_t mulmod(uint64_t a, uint64_t b)
{
    uint64_t r = 0;
    while (b) {
        if (b & 1) r = addmod(r, a);
        a = addmod(a, a);
        b >>= 1;
    }
    return r;
}
#endif

static uint64_t powmod(uint64_t base, uint64_t e)
{
    uint64_t r = 1;
    base %= PQ_P;
    while (e) {
        if (e & 1) r = mulmod(r, base);
        base = mulmod(base, base);
        e >>= 1;
    }
    return r;
}

static void encode_pub(uint64_t v, uint8_t out[PUB_LEN])
{
    int i;
    out[0] = 1;
    for (i = 0; i < 8; i++) out[1 + i] = (uint8_t)(v >> (56 - 8 * i));
}

/* -1 unless a 9-byte version-1 key with 2 <= value <= p-2 */
static int decode_pub(JNIEnv *env, jbyteArray a, uint8_t raw[PUB_LEN], uint64_t *v)
{
    int i;
    if (a == NULL || (*env)->GetArrayLength(env, a) != PUB_LEN) return -1;
    (*env)->GetByteArrayRegion(env, a, 0, PUB_LEN, (jbyte *)raw);
    if (raw[0] != 1) return -1;
    *v = 0;
    for (i = 0; i < 8; i++) *v = *v << 8 | raw[1 + i];
    return (*v >= 2 && *v <= PQ_P - 2) ? 0 : -1;
}

static int new_private(uint64_t *x)
{
    uint8_t r[8];
    int i;
    if (sqr_random(r, 8) != 0) return -1;
    *x = 0;
    for (i = 0; i < 8; i++) *x = *x << 8 | r[i];
    *x = *x % (PQ_P - 3) + 2;
    sqr_wipe(r, 8);
    return 0;
}

static int load(JNIEnv *env, jobject h, pq_state *s)
{
    if (h == NULL || !(*env)->IsInstanceOf(env, h, (*env)->FindClass(env, "[B"))
        || (*env)->GetArrayLength(env, h) != (jsize)sizeof *s)
        return -1;
    (*env)->GetByteArrayRegion(env, h, 0, sizeof *s, (jbyte *)s);
    return s->magic == PQ_MAGIC ? 0 : -1;
}

static void store(JNIEnv *env, jobject h, pq_state *s)
{
    (*env)->SetByteArrayRegion(env, h, 0, sizeof *s, (const jbyte *)s);
    sqr_wipe(s, sizeof *s);
}

static void make_ssv(uint64_t secret, const uint8_t a_pub[PUB_LEN], const uint8_t b_pub[PUB_LEN],
                     uint8_t out[32])
{
    uint8_t buf[8 + 2 * PUB_LEN];
    int i;
    for (i = 0; i < 8; i++) buf[i] = (uint8_t)(secret >> (56 - 8 * i));
    memcpy(buf + 8, a_pub, PUB_LEN);
    memcpy(buf + 8 + PUB_LEN, b_pub, PUB_LEN);
    sqr_hash("SQR-PQ-SSV", buf, sizeof buf, NULL, 0, out);
    sqr_wipe(buf, sizeof buf);
}

JNIEXPORT jobject JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_SetupPostQuantumKeyExchangeModule(JNIEnv *env, jclass cls)
{
    pq_state s;
    jbyteArray h = (*env)->NewByteArray(env, sizeof s);
    (void)cls;
    if (h == NULL) return NULL;
    memset(&s, 0, sizeof s);
    s.magic = PQ_MAGIC;
    store(env, h, &s);
    return h;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_GetInitiatorPublicKey(JNIEnv *env, jclass cls, jobject h)
{
    pq_state s;
    jbyteArray r;
    (void)cls;
    if (load(env, h, &s) != 0 || new_private(&s.priv) != 0) return NULL;
    s.has_priv = 1;
    s.has_ssv = 0;
    encode_pub(powmod(PQ_G, s.priv), s.own_pub);
    r = sqr_new_bytes(env, s.own_pub, PUB_LEN);
    store(env, h, &s);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_GetResponderPublicKey(JNIEnv *env, jclass cls, jobject h,
                                                                            jbyteArray initiatorPublicKey)
{
    pq_state s;
    uint8_t a_raw[PUB_LEN];
    uint64_t a_val, b;
    jbyteArray r;
    (void)cls;
    if (load(env, h, &s) != 0 || decode_pub(env, initiatorPublicKey, a_raw, &a_val) != 0
        || new_private(&b) != 0)
        return NULL;
    encode_pub(powmod(PQ_G, b), s.own_pub);
    make_ssv(powmod(a_val, b), a_raw, s.own_pub, s.ssv);
    s.has_ssv = 1;
    s.has_priv = 0;
    s.priv = 0;
    b = 0;
    r = sqr_new_bytes(env, s.own_pub, PUB_LEN);
    store(env, h, &s);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_GetResponderSSV(JNIEnv *env, jclass cls, jobject h)
{
    pq_state s;
    jbyteArray r = NULL;
    (void)cls;
    if (load(env, h, &s) == 0 && s.has_ssv) r = sqr_new_bytes(env, s.ssv, 32);
    sqr_wipe(&s, sizeof s);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_GetInitiatorSSV(JNIEnv *env, jclass cls, jobject h,
                                                                      jbyteArray responderPublicKey)
{
    pq_state s;
    uint8_t b_raw[PUB_LEN];
    uint64_t b_val;
    jbyteArray r;
    (void)cls;
    if (load(env, h, &s) != 0 || !s.has_priv || decode_pub(env, responderPublicKey, b_raw, &b_val) != 0) {
        sqr_wipe(&s, sizeof s);
        return NULL;
    }
    make_ssv(powmod(b_val, s.priv), s.own_pub, b_raw, s.ssv);
    s.has_ssv = 1;
    r = sqr_new_bytes(env, s.ssv, 32);
    store(env, h, &s);
    return r;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_PostQuantumKeyManager_GetSymmetricKey(JNIEnv *env, jclass cls, jobject h,
                                                                      jbyteArray peerSSV)
{
    pq_state s;
    uint8_t ssv[32], key[32];
    jbyteArray r;
    (void)cls;
    if (load(env, h, &s) != 0 || peerSSV == NULL || (*env)->GetArrayLength(env, peerSSV) != 32) {
        sqr_wipe(&s, sizeof s);
        return NULL;
    }
    sqr_wipe(&s, sizeof s);
    (*env)->GetByteArrayRegion(env, peerSSV, 0, 32, (jbyte *)ssv);
    sqr_hash("SQR-PQ-KEY", ssv, 32, NULL, 0, key);
    r = sqr_new_bytes(env, key, 32);
    sqr_wipe(ssv, sizeof ssv);
    sqr_wipe(key, sizeof key);
    return r;
}
