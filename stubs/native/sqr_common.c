/*
 * Stand-in for the device's crypto libraries (CryptoPP, openssl-fips, sccrypt): plain
 * replacement so the app runs off-device. SHA-256 (FIPS 180-4), HMAC (RFC 2104), PBKDF2
 * (RFC 8018), a counter-mode keystream cipher with an HMAC tag, Base64 and the session record
 * shared by the text and media wrappers. See sqr_common.h.
 */
#include "sqr_common.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- SHA-256 ---- */

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const uint8_t *p)
{
    uint32_t w[64], a, b, c, d, e, f, g, k, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; k = h[7];
    for (i = 0; i < 64; i++) {
        t1 = k + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        k = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += k;
}

void sqr_sha256_init(sqr_sha256 *c)
{
    static const uint32_t iv[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, iv, sizeof iv);
    c->total = 0;
    c->fill = 0;
}

void sqr_sha256_update(sqr_sha256 *c, const void *data, size_t n)
{
    const uint8_t *p = data;
    c->total += n;
    while (n > 0) {
        size_t take = 64 - c->fill;
        if (take > n) take = n;
        memcpy(c->buf + c->fill, p, take);
        c->fill += take;
        p += take;
        n -= take;
        if (c->fill == 64) {
            sha256_block(c->h, c->buf);
            c->fill = 0;
        }
    }
}

void sqr_sha256_final(sqr_sha256 *c, uint8_t out[32])
{
    uint64_t bits = c->total * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    int i;
    sqr_sha256_update(c, &pad, 1);
    while (c->fill != 56) sqr_sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (56 - 8 * i));
    sqr_sha256_update(c, len, 8);
    for (i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t)(c->h[i] >> 24);
        out[4 * i + 1] = (uint8_t)(c->h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(c->h[i] >> 8);
        out[4 * i + 3] = (uint8_t)c->h[i];
    }
    sqr_wipe(c, sizeof *c);
}

void sqr_hash(const char *label, const void *a, size_t an, const void *b, size_t bn, uint8_t out[32])
{
    sqr_sha256 c;
    sqr_sha256_init(&c);
    if (label) sqr_sha256_update(&c, label, strlen(label) + 1);
    if (a) sqr_sha256_update(&c, a, an);
    if (b) sqr_sha256_update(&c, b, bn);
    sqr_sha256_final(&c, out);
}

void sqr_hmac(const uint8_t *key, size_t klen, const void *a, size_t an, const void *b, size_t bn,
              uint8_t out[32])
{
    uint8_t k[64], pad[64], inner[32];
    sqr_sha256 c;
    int i;
    memset(k, 0, sizeof k);
    if (klen > 64) sqr_hash(NULL, key, klen, NULL, 0, k);
    else if (klen > 0) memcpy(k, key, klen);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sqr_sha256_init(&c);
    sqr_sha256_update(&c, pad, 64);
    if (a) sqr_sha256_update(&c, a, an);
    if (b) sqr_sha256_update(&c, b, bn);
    sqr_sha256_final(&c, inner);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sqr_sha256_init(&c);
    sqr_sha256_update(&c, pad, 64);
    sqr_sha256_update(&c, inner, 32);
    sqr_sha256_final(&c, out);
    sqr_wipe(k, sizeof k);
    sqr_wipe(pad, sizeof pad);
}

/* ---- keyed cipher ---- */

/* PBKDF2-HMAC-SHA-256 giving 64 bytes: encryption key, then MAC key. */
static void derive_keys(const uint8_t *key, size_t klen, const uint8_t *salt, size_t slen, int loops,
                        uint8_t out[64])
{
    uint8_t u[32], t[32], blk[4];
    int b, i, j;
    if (loops < 1) loops = 1;
    if (loops > 1000000) loops = 1000000;
    for (b = 0; b < 2; b++) {
        blk[0] = 0; blk[1] = 0; blk[2] = 0; blk[3] = (uint8_t)(b + 1);
        sqr_hmac(key, klen, salt, slen, blk, 4, u);
        memcpy(t, u, 32);
        for (i = 1; i < loops; i++) {
            sqr_hmac(key, klen, u, 32, NULL, 0, u);
            for (j = 0; j < 32; j++) t[j] ^= u[j];
        }
        memcpy(out + 32 * b, t, 32);
    }
    sqr_wipe(u, sizeof u);
    sqr_wipe(t, sizeof t);
}

/* XOR with the keystream HMAC(encKey, counter) for counter = 0, 1, ... */
static void keystream_xor(const uint8_t enc_key[32], const uint8_t *in, size_t n, uint8_t *out)
{
    uint8_t ctr[8], ks[32];
    uint64_t block = 0;
    size_t off = 0, i;
    int j;
    while (off < n) {
        for (j = 0; j < 8; j++) ctr[j] = (uint8_t)(block >> (56 - 8 * j));
        sqr_hmac(enc_key, 32, ctr, 8, NULL, 0, ks);
        for (i = 0; i < 32 && off < n; i++, off++) out[off] = in[off] ^ ks[i];
        block++;
    }
    sqr_wipe(ks, sizeof ks);
}

void sqr_seal(const uint8_t *key, size_t klen, const uint8_t *salt, size_t slen, int loops,
              const uint8_t *in, size_t n, uint8_t *out)
{
    uint8_t keys[64], tag[32];
    derive_keys(key, klen, salt, slen, loops, keys);
    keystream_xor(keys, in, n, out);
    sqr_hmac(keys + 32, 32, out, n, NULL, 0, tag);
    memcpy(out + n, tag, SQR_TAG_LEN);
    sqr_wipe(keys, sizeof keys);
}

int sqr_open(const uint8_t *key, size_t klen, const uint8_t *salt, size_t slen, int loops,
             const uint8_t *in, size_t n, uint8_t *out)
{
    uint8_t keys[64], tag[32];
    int ok;
    if (n < SQR_TAG_LEN) return -1;
    n -= SQR_TAG_LEN;
    derive_keys(key, klen, salt, slen, loops, keys);
    sqr_hmac(keys + 32, 32, in, n, NULL, 0, tag);
    ok = sqr_equal(tag, in + n, SQR_TAG_LEN);
    if (ok) keystream_xor(keys, in, n, out);
    sqr_wipe(keys, sizeof keys);
    return ok ? 0 : -1;
}

int sqr_media_seal(const uint8_t *key, size_t klen, const uint8_t *in, size_t n, uint8_t *out)
{
    if (sqr_random(out, SQR_NONCE_LEN) != 0) return -1;
    sqr_seal(key, klen, out, SQR_NONCE_LEN, 1, in, n, out + SQR_NONCE_LEN);
    return 0;
}

int sqr_media_open(const uint8_t *key, size_t klen, const uint8_t *in, size_t n, uint8_t *out)
{
    if (n < SQR_MEDIA_OVERHEAD) return -1;
    return sqr_open(key, klen, in, SQR_NONCE_LEN, 1, in + SQR_NONCE_LEN, n - SQR_NONCE_LEN, out);
}

/* ---- Base64 ---- */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

size_t sqr_b64_encode(const uint8_t *in, size_t n, char *out)
{
    size_t i, o = 0;
    for (i = 0; i + 2 < n; i += 3) {
        uint32_t v = (uint32_t)in[i] << 16 | (uint32_t)in[i + 1] << 8 | in[i + 2];
        out[o++] = B64[v >> 18]; out[o++] = B64[(v >> 12) & 63];
        out[o++] = B64[(v >> 6) & 63]; out[o++] = B64[v & 63];
    }
    if (n - i == 1) {
        uint32_t v = (uint32_t)in[i] << 16;
        out[o++] = B64[v >> 18]; out[o++] = B64[(v >> 12) & 63]; out[o++] = '='; out[o++] = '=';
    } else if (n - i == 2) {
        uint32_t v = (uint32_t)in[i] << 16 | (uint32_t)in[i + 1] << 8;
        out[o++] = B64[v >> 18]; out[o++] = B64[(v >> 12) & 63]; out[o++] = B64[(v >> 6) & 63]; out[o++] = '=';
    }
    out[o] = 0;
    return o;
}

long sqr_b64_decode(const char *in, size_t n, uint8_t *out)
{
    uint32_t acc = 0;
    int bits = 0;
    size_t i, pad = 0;
    long o = 0;
    for (i = 0; i < n; i++) {
        const char *p;
        if (in[i] == '=') { pad++; continue; }
        if (pad || in[i] == 0 || (p = strchr(B64, in[i])) == NULL) return -1;
        acc = acc << 6 | (uint32_t)(p - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (uint8_t)(acc >> bits);
        }
    }
    if (pad > 2 || bits >= 6) return -1;
    return o;
}

/* ---- random, compare, wipe ---- */

static int urandom_fd = -1;
static pthread_once_t urandom_once = PTHREAD_ONCE_INIT;

static void open_urandom(void)
{
    urandom_fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
}

int sqr_random(uint8_t *out, size_t n)
{
    pthread_once(&urandom_once, open_urandom);
    if (urandom_fd < 0) return -1;
    while (n > 0) {
        ssize_t r = read(urandom_fd, out, n);
        if (r <= 0) return -1;
        out += r;
        n -= (size_t)r;
    }
    return 0;
}

int sqr_equal(const uint8_t *a, const uint8_t *b, size_t n)
{
    uint8_t d = 0;
    size_t i;
    for (i = 0; i < n; i++) d |= a[i] ^ b[i];
    return d == 0;
}

void sqr_wipe(void *p, size_t n)
{
    volatile uint8_t *v = p;
    while (n--) *v++ = 0;
}

/* ---- sessions ---- */

sqr_session *sqr_session_get(JNIEnv *env, jobject handle)
{
    sqr_session *s;
    if (handle == NULL) return NULL;
    s = (*env)->GetDirectBufferAddress(env, handle);
    if (s == NULL) {
        /* not a direct buffer (GetDirectBufferAddress may leave no exception, but be sure) */
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        return NULL;
    }
    if ((*env)->GetDirectBufferCapacity(env, handle) < (jlong)sizeof(sqr_session)) return NULL;
    if (s->magic == 0 && s->key_len == 0 && s->frame == NULL) {
        s->magic = SQR_SESSION_MAGIC;
    }
    return s->magic == SQR_SESSION_MAGIC ? s : NULL;
}

jobject sqr_session_new(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID alloc;
    jobject buf;
    if (cls == NULL) return NULL;
    alloc = (*env)->GetStaticMethodID(env, cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    if (alloc == NULL) return NULL;
    buf = (*env)->CallStaticObjectMethod(env, cls, alloc, (jint)SQR_SESSION_BYTES);
    if (buf == NULL || (*env)->ExceptionCheck(env)) return NULL;
    if (sqr_session_get(env, buf) == NULL) return NULL;
    return buf;
}

void sqr_session_set_key(sqr_session *s, const uint8_t *key, size_t n)
{
    sqr_wipe(s->key, sizeof s->key);
    if (n > SQR_MAX_KEY) {
        sqr_hash(NULL, key, n, NULL, 0, s->key);
        s->key_len = 32;
    } else {
        memcpy(s->key, key, n);
        s->key_len = (uint32_t)n;
    }
}

void sqr_session_clear(sqr_session *s)
{
    sqr_wipe(s->key, sizeof s->key);
    s->key_len = 0;
    free(s->frame);
    s->frame = NULL;
    s->frame_len = 0;
    s->frame_ready = 0;
}

jbyteArray sqr_new_bytes(JNIEnv *env, const void *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a != NULL && n > 0) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}
