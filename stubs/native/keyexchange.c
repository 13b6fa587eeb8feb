/*
 * Stand-in for the device's native library SQRMSKeyExchangeWrapper (with the MIKEY-SAKKE
 * engine SQRMSSecureChorusKeyExchange behind it): the JNI side of KeyManager. Plain
 * replacement so the app runs off-device. There is no KMS and no identity-based cryptography
 * here: a MIKEY message names its sender, its receiver and the KMS domain and carries the
 * 32-byte master key in the clear, with a SHA-256 check value against damage. It gives no
 * secrecy or authenticity against anyone who can read or write the message.
 *
 * Identities: the app names one user as <user>@users.example (own id), <jid>@identity.example
 * (chat peers) and <user>@voip.example (call peers), and keys group messages by the part
 * before the first '@' (XMPPChatManager.stripDomain). Identities are therefore compared by that
 * user part, ignoring ASCII case.
 *
 * Key material (KeyMaterial, filled by field name as the library does): KeyExchangeConfigure
 * sets uri to the user id, ctx to a new context id and writes the user's keystore record into
 * keystore, with its length in keystoreSize: "SQRKSTOR", a version byte, the user id, the KMS
 * URL and URI (each with a 2-byte length), 32 random bytes of the user's secret and a 16-byte
 * SHA-256 check over all before it. CheckLocalKeyStore accepts only such a record, undamaged,
 * for the user and KMS URL it is asked about.
 *
 * Return codes, as KeyManager reads them:
 *   KeyExchangeConfigure, CheckLocalKeyStore: 0 success, 1 network error, 2 internal error.
 *   ValidateMikeyMessage: 0 accepted, 1 network, 2 internal (no module), 3 message rejected
 *     (malformed, damaged, for another receiver or KMS, or from another sender when checked).
 *   CreateMikeyMessage: an empty array on failure; CreateMikeyMessageForUserList: an empty map
 *     on failure. GetError() then tells why: 1 network, 2 internal (0 after a success).
 *   GetKey, GetSrtpKeys: an empty array when no key has been established (GetError() == 2).
 * Nothing here uses the network, so 1 is never returned.
 *
 * A key exchange module (SetupKeyExchangeModules) is a Java byte[] holding the state below,
 * so the garbage collector frees modules that are replaced without TearDownKeyExchangeModules.
 * The creator of a MIKEY message and every receiver that validates it hold the same master key.
 * keyType selects a key derived from it (SHA-256 of a label, the type and the master key), so
 * SetKey and GetKey agree for the same type at both ends. The last error is kept per process.
 */
#include "sqr_common.h"

#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MODULE_MAGIC 0x4d4b4559u /* "MKEY" */
#define ID_MAX 256

typedef struct {
    uint32_t magic;
    uint32_t has_master;
    uint8_t master[32];
    char user[ID_MAX];
    char kms[ID_MAX];
} module_state;

static const char MIKEY_TAG[8] = { 'S', 'Q', 'R', 'M', 'I', 'K', 'E', 'Y' };
#define MIKEY_VERSION 1
#define CHECK_LEN 16

static volatile int last_error = 0;

/* ---- helpers ---- */

static int load_module(JNIEnv *env, jobject handle, module_state *m)
{
    if (handle == NULL) return -1;
    if (!(*env)->IsInstanceOf(env, handle, (*env)->FindClass(env, "[B"))) return -1;
    if ((*env)->GetArrayLength(env, handle) != (jsize)sizeof *m) return -1;
    (*env)->GetByteArrayRegion(env, handle, 0, sizeof *m, (jbyte *)m);
    return m->magic == MODULE_MAGIC ? 0 : -1;
}

static void store_module(JNIEnv *env, jobject handle, module_state *m)
{
    (*env)->SetByteArrayRegion(env, handle, 0, sizeof *m, (const jbyte *)m);
    sqr_wipe(m, sizeof *m);
}

/* Copies a Java string into buf (UTF-8); -1 when null, empty or too long. */
static int get_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;
    size_t n;
    if (s == NULL) return -1;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return -1;
    n = strlen(c);
    if (n > 0 && n < size) memcpy(buf, c, n + 1);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return (n > 0 && n < size) ? 0 : -1;
}

static size_t user_part_len(const char *id, size_t n)
{
    const char *at = memchr(id, '@', n);
    return at ? (size_t)(at - id) : n;
}

static int same_user(const char *a, size_t an, const char *b, size_t bn)
{
    an = user_part_len(a, an);
    bn = user_part_len(b, bn);
    return an == bn && an > 0 && strncasecmp(a, b, an) == 0;
}

/* Calls a no-argument method on the key material; -1 when it is missing or throws. */
static int material_is_empty(JNIEnv *env, jobject km)
{
    jmethodID mid;
    jboolean r;
    if (km == NULL) return -1;
    mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, km), "isEmpty", "()Z");
    if (mid == NULL) { (*env)->ExceptionClear(env); return -1; }
    r = (*env)->CallBooleanMethod(env, km, mid);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
    return r ? 1 : 0;
}

static void derive_type_key(const uint8_t master[32], jchar key_type, uint8_t out[32])
{
    uint8_t t[2] = { (uint8_t)(key_type >> 8), (uint8_t)key_type };
    sqr_hash("SQR-MIKEY-KEY", t, 2, master, 32, out);
}

static void put_field(uint8_t **p, const char *s)
{
    size_t n = strlen(s);
    (*p)[0] = (uint8_t)(n >> 8);
    (*p)[1] = (uint8_t)n;
    memcpy(*p + 2, s, n);
    *p += 2 + n;
}

/* Builds the message for one receiver; NULL (error set) on failure. */
static jbyteArray build_message(JNIEnv *env, const module_state *m, jstring receiver)
{
    char rcv[ID_MAX];
    uint8_t buf[8 + 1 + 3 * (2 + ID_MAX) + 32 + CHECK_LEN], sum[32], *p = buf;
    if (get_string(env, receiver, rcv, sizeof rcv) != 0) { last_error = 2; return NULL; }
    memcpy(p, MIKEY_TAG, 8); p += 8;
    *p++ = MIKEY_VERSION;
    put_field(&p, m->user);
    put_field(&p, rcv);
    put_field(&p, m->kms);
    memcpy(p, m->master, 32); p += 32;
    sqr_hash("SQR-MIKEY-CHECK", buf, (size_t)(p - buf), NULL, 0, sum);
    memcpy(p, sum, CHECK_LEN); p += CHECK_LEN;
    {
        jbyteArray r = sqr_new_bytes(env, buf, (size_t)(p - buf));
        sqr_wipe(buf, sizeof buf);
        return r;
    }
}

/* Reads a length-prefixed field; -1 when it runs past end. */
static int get_field(const uint8_t **p, const uint8_t *end, const char **s, size_t *n)
{
    if (end - *p < 2) return -1;
    *n = (size_t)(*p)[0] << 8 | (*p)[1];
    if ((size_t)(end - *p - 2) < *n) return -1;
    *s = (const char *)(*p + 2);
    *p += 2 + *n;
    return 0;
}

/* ---- KMS provisioning ---- */

static const char KEYSTORE_TAG[8] = { 'S', 'Q', 'R', 'K', 'S', 'T', 'O', 'R' };
#define KEYSTORE_VERSION 1
#define KEYSTORE_MAX (8 + 1 + 3 * (2 + ID_MAX) + 32 + CHECK_LEN)

static volatile jint last_ctx = 0;

/* A KeyMaterial field by name, or NULL (no exception left pending) when it is missing. */
static jfieldID material_field(JNIEnv *env, jobject km, const char *name, const char *sig)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, km), name, sig);
    if (f == NULL) (*env)->ExceptionClear(env);
    return f;
}

/* No KMS to ask: makes the user's key material here and fills the KeyMaterial with it. */
JNIEXPORT jint JNICALL
Java_com_mivetor_anchor_security_KeyManager_KeyExchangeConfigure(JNIEnv *env, jclass cls, jstring userId,
                                                                 jstring userName, jstring url, jstring kmsUri,
                                                                 jobject keyMaterial, jstring schemaXmlPath,
                                                                 jboolean subscribe, jstring caPath)
{
    char user[ID_MAX], kms_url[ID_MAX], kms_uri[ID_MAX];
    uint8_t buf[KEYSTORE_MAX], sum[32], *p = buf;
    jfieldID fks, fsize, furi, fctx;
    jbyteArray keystore;
    (void)cls; (void)userName; (void)schemaXmlPath; (void)subscribe; (void)caPath;
    if (keyMaterial == NULL || get_string(env, userId, user, sizeof user) != 0
        || get_string(env, url, kms_url, sizeof kms_url) != 0 || get_string(env, kmsUri, kms_uri, sizeof kms_uri) != 0
        || (fks = material_field(env, keyMaterial, "keystore", "[B")) == NULL
        || (fsize = material_field(env, keyMaterial, "keystoreSize", "I")) == NULL
        || (furi = material_field(env, keyMaterial, "uri", "Ljava/lang/String;")) == NULL
        || (fctx = material_field(env, keyMaterial, "ctx", "I")) == NULL
        || (keystore = (jbyteArray)(*env)->GetObjectField(env, keyMaterial, fks)) == NULL)
        return last_error = 2;
    memcpy(p, KEYSTORE_TAG, 8); p += 8;
    *p++ = KEYSTORE_VERSION;
    put_field(&p, user);
    put_field(&p, kms_url);
    put_field(&p, kms_uri);
    if (sqr_random(p, 32) != 0) return last_error = 2;
    p += 32;
    sqr_hash("SQR-KEYSTORE-CHECK", buf, (size_t)(p - buf), NULL, 0, sum);
    memcpy(p, sum, CHECK_LEN); p += CHECK_LEN;
    if ((*env)->GetArrayLength(env, keystore) < (jsize)(p - buf)) {
        sqr_wipe(buf, sizeof buf);
        return last_error = 2;
    }
    (*env)->SetByteArrayRegion(env, keystore, 0, (jsize)(p - buf), (const jbyte *)buf);
    (*env)->SetIntField(env, keyMaterial, fsize, (jint)(p - buf));
    (*env)->SetObjectField(env, keyMaterial, furi, userId);
    (*env)->SetIntField(env, keyMaterial, fctx, ++last_ctx);
    sqr_wipe(buf, sizeof buf);
    return last_error = 0;
}

/* The local key store is usable when it holds the record KeyExchangeConfigure made for this user and KMS URL. */
JNIEXPORT jint JNICALL
Java_com_mivetor_anchor_security_KeyManager_CheckLocalKeyStore(JNIEnv *env, jclass cls, jstring userEmail,
                                                               jstring url, jobject keyMaterial,
                                                               jstring schemaXmlPath, jboolean subscribe,
                                                               jstring caPath)
{
    char user[ID_MAX], kms_url[ID_MAX];
    uint8_t buf[KEYSTORE_MAX], sum[32];
    const uint8_t *p = buf, *end;
    const char *rec_user, *rec_url, *rec_uri;
    size_t un, ln, in;
    jfieldID fks, fsize;
    jbyteArray keystore;
    jint n;
    int rc = 2;
    (void)cls; (void)schemaXmlPath; (void)subscribe; (void)caPath;
    if (keyMaterial == NULL || get_string(env, userEmail, user, sizeof user) != 0
        || get_string(env, url, kms_url, sizeof kms_url) != 0
        || (fks = material_field(env, keyMaterial, "keystore", "[B")) == NULL
        || (fsize = material_field(env, keyMaterial, "keystoreSize", "I")) == NULL
        || (keystore = (jbyteArray)(*env)->GetObjectField(env, keyMaterial, fks)) == NULL)
        return last_error = 2;
    n = (*env)->GetIntField(env, keyMaterial, fsize);
    if (n < 9 + 6 + 32 + CHECK_LEN || n > (jint)sizeof buf
        || n > (*env)->GetArrayLength(env, keystore))
        return last_error = 2;
    (*env)->GetByteArrayRegion(env, keystore, 0, n, (jbyte *)buf);
    end = buf + n;
    if (memcmp(p, KEYSTORE_TAG, 8) == 0 && p[8] == KEYSTORE_VERSION) {
        p += 9;
        if (get_field(&p, end, &rec_user, &un) == 0 && get_field(&p, end, &rec_url, &ln) == 0
            && get_field(&p, end, &rec_uri, &in) == 0 && end - p == 32 + CHECK_LEN) {
            sqr_hash("SQR-KEYSTORE-CHECK", buf, (size_t)(p + 32 - buf), NULL, 0, sum);
            if (sqr_equal(sum, p + 32, CHECK_LEN) && same_user(rec_user, un, user, strlen(user))
                && ln == strlen(kms_url) && memcmp(rec_url, kms_url, ln) == 0)
                rc = 0;
        }
    }
    sqr_wipe(buf, sizeof buf);
    return last_error = rc;
}

/* ---- modules ---- */

JNIEXPORT jobject JNICALL
Java_com_mivetor_anchor_security_KeyManager_SetupKeyExchangeModules(JNIEnv *env, jclass cls, jstring userId,
                                                                    jstring url, jstring kmsUri,
                                                                    jobject keyMaterial, jstring schemaXmlPath)
{
    module_state m;
    jbyteArray handle;
    (void)cls; (void)url; (void)schemaXmlPath;
    memset(&m, 0, sizeof m);
    if (get_string(env, userId, m.user, sizeof m.user) != 0
        || get_string(env, kmsUri, m.kms, sizeof m.kms) != 0
        || material_is_empty(env, keyMaterial) != 0) {
        last_error = 2;
        return NULL;
    }
    m.magic = MODULE_MAGIC;
    handle = (*env)->NewByteArray(env, sizeof m);
    if (handle == NULL) { last_error = 2; return NULL; }
    store_module(env, handle, &m);
    last_error = 0;
    return handle;
}

JNIEXPORT void JNICALL
Java_com_mivetor_anchor_security_KeyManager_TearDownKeyExchangeModules(JNIEnv *env, jclass cls, jobject module)
{
    module_state m;
    (void)cls;
    if (load_module(env, module, &m) != 0) return;
    memset(&m, 0, sizeof m);
    store_module(env, module, &m);
}

/* ---- MIKEY messages ---- */

/* Makes a fresh master key, keeps it in the module and returns the message for the receiver. */
JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_KeyManager_CreateMikeyMessage(JNIEnv *env, jclass cls, jobject module,
                                                               jstring receiverUserId, jobject keyMaterial,
                                                               jboolean fastCall, jstring caPath)
{
    module_state m;
    jbyteArray msg = NULL;
    (void)cls; (void)keyMaterial; (void)fastCall; (void)caPath;
    if (load_module(env, module, &m) != 0 || sqr_random(m.master, 32) != 0) {
        last_error = 2;
    } else {
        m.has_master = 1;
        msg = build_message(env, &m, receiverUserId);
        if (msg != NULL) {
            store_module(env, module, &m);
            last_error = 0;
        }
    }
    sqr_wipe(&m, sizeof m);
    return msg != NULL ? msg : (*env)->NewByteArray(env, 0);
}

/* One master key for the whole list; the map is keyed by the receiver ids as given. */
JNIEXPORT jobject JNICALL
Java_com_mivetor_anchor_security_KeyManager_CreateMikeyMessageForUserList(JNIEnv *env, jclass cls,
                                                                          jobject module, jobjectArray receivers,
                                                                          jobject keyMaterial, jboolean fastCall,
                                                                          jstring caPath)
{
    module_state m;
    jclass mapCls = (*env)->FindClass(env, "java/util/HashMap");
    jmethodID init, put;
    jobject map, tmp;
    jsize i, n;
    int ok = 0;
    (void)cls; (void)keyMaterial; (void)fastCall; (void)caPath;
    if (mapCls == NULL) return NULL;
    init = (*env)->GetMethodID(env, mapCls, "<init>", "()V");
    put = (*env)->GetMethodID(env, mapCls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    map = (*env)->NewObject(env, mapCls, init);
    if (map == NULL) return NULL;
    last_error = 2;
    if (receivers == NULL || load_module(env, module, &m) != 0 || sqr_random(m.master, 32) != 0) {
        sqr_wipe(&m, sizeof m);
        return map;
    }
    m.has_master = 1;
    n = (*env)->GetArrayLength(env, receivers);
    for (i = 0; i < n; i++) {
        jstring rcv = (jstring)(*env)->GetObjectArrayElement(env, receivers, i);
        jbyteArray msg = build_message(env, &m, rcv);
        if (msg == NULL) {
            /* a null or unusable receiver id fails the whole list */
            (*env)->CallVoidMethod(env, map, (*env)->GetMethodID(env, mapCls, "clear", "()V"));
            if ((*env)->ExceptionCheck(env)) map = NULL;
            ok = 0;
            break;
        }
        tmp = (*env)->CallObjectMethod(env, map, put, rcv, msg);
        if ((*env)->ExceptionCheck(env)) {
            sqr_wipe(&m, sizeof m);
            return NULL;
        }
        if (tmp != NULL) (*env)->DeleteLocalRef(env, tmp);
        (*env)->DeleteLocalRef(env, msg);
        (*env)->DeleteLocalRef(env, rcv);
        ok = 1;
    }
    if (ok) {
        store_module(env, module, &m);
        last_error = 0;
    }
    sqr_wipe(&m, sizeof m);
    return map;
}

/*
 * Accepts a message made for this module's user by the same KMS domain. When checkSender
 * (declared as fastCall; KeyManager passes !allowSpoofedUserIds) is true, the sender named in
 * the message must be senderUserId. receiveOnly is not needed here. On success the module holds
 * the sender's master key.
 */
JNIEXPORT jint JNICALL
Java_com_mivetor_anchor_security_KeyManager_ValidateMikeyMessage(JNIEnv *env, jclass cls, jobject module,
                                                                 jbyteArray message, jint length,
                                                                 jstring senderUserId, jobject keyMaterial,
                                                                 jboolean receiveOnly, jboolean checkSender,
                                                                 jstring caPath)
{
    module_state m;
    uint8_t *buf, sum[32];
    const uint8_t *p, *end;
    const char *snd, *rcv, *kms;
    size_t sn, rn, kn;
    jsize n;
    int rc = 3;
    (void)cls; (void)keyMaterial; (void)receiveOnly; (void)caPath;
    if (load_module(env, module, &m) != 0) return last_error = 2;
    if (message == NULL) return last_error = 3;
    n = (*env)->GetArrayLength(env, message);
    if (length < n) n = length;
    if (n <= 0 || (buf = malloc((size_t)n)) == NULL) return last_error = (n <= 0 ? 3 : 2);
    (*env)->GetByteArrayRegion(env, message, 0, n, (jbyte *)buf);
    p = buf;
    end = buf + n;
    if (n >= 9 + 6 + 32 + CHECK_LEN && memcmp(p, MIKEY_TAG, 8) == 0 && p[8] == MIKEY_VERSION) {
        p += 9;
        if (get_field(&p, end, &snd, &sn) == 0 && get_field(&p, end, &rcv, &rn) == 0
            && get_field(&p, end, &kms, &kn) == 0 && end - p == 32 + CHECK_LEN) {
            sqr_hash("SQR-MIKEY-CHECK", buf, (size_t)(p + 32 - buf), NULL, 0, sum);
            if (sqr_equal(sum, p + 32, CHECK_LEN)
                && same_user(rcv, rn, m.user, strlen(m.user))
                && kn == strlen(m.kms) && memcmp(kms, m.kms, kn) == 0) {
                int sender_ok = 1;
                if (checkSender) {
                    char want[ID_MAX];
                    sender_ok = get_string(env, senderUserId, want, sizeof want) == 0
                                && same_user(snd, sn, want, strlen(want));
                }
                if (sender_ok) {
                    memcpy(m.master, p, 32);
                    m.has_master = 1;
                    store_module(env, module, &m);
                    rc = 0;
                }
            }
        }
    }
    sqr_wipe(buf, (size_t)n);
    free(buf);
    sqr_wipe(&m, sizeof m);
    return last_error = rc;
}

/* ---- keys ---- */

/* Puts the module's key of this type into a session (a text encrypter/decrypter or media handle). */
JNIEXPORT void JNICALL
Java_com_mivetor_anchor_security_KeyManager_SetKey(JNIEnv *env, jclass cls, jobject module, jobject target,
                                                   jchar keyType)
{
    module_state m;
    sqr_session *s = sqr_session_get(env, target);
    uint8_t k[32];
    (void)cls;
    if (s == NULL || load_module(env, module, &m) != 0 || !m.has_master) {
        last_error = 2;
        sqr_wipe(&m, sizeof m);
        return;
    }
    derive_type_key(m.master, keyType, k);
    sqr_session_set_key(s, k, 32);
    sqr_wipe(k, sizeof k);
    sqr_wipe(&m, sizeof m);
    last_error = 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_KeyManager_GetKey(JNIEnv *env, jclass cls, jobject module, jchar keyType)
{
    module_state m;
    uint8_t k[32];
    jbyteArray r;
    (void)cls;
    if (load_module(env, module, &m) != 0 || !m.has_master) {
        last_error = 2;
        sqr_wipe(&m, sizeof m);
        return (*env)->NewByteArray(env, 0);
    }
    derive_type_key(m.master, keyType, k);
    r = sqr_new_bytes(env, k, 32);
    sqr_wipe(k, sizeof k);
    sqr_wipe(&m, sizeof m);
    last_error = 0;
    return r;
}

/* SRTP master key (16 bytes) followed by the SRTP master salt (14 bytes). */
JNIEXPORT jbyteArray JNICALL
Java_com_mivetor_anchor_security_KeyManager_GetSrtpKeys(JNIEnv *env, jclass cls, jobject module)
{
    module_state m;
    uint8_t key[32], salt[32], out[30];
    jbyteArray r;
    (void)cls;
    if (load_module(env, module, &m) != 0 || !m.has_master) {
        last_error = 2;
        sqr_wipe(&m, sizeof m);
        return (*env)->NewByteArray(env, 0);
    }
    sqr_hash("SQR-MIKEY-SRTP-KEY", m.master, 32, NULL, 0, key);
    sqr_hash("SQR-MIKEY-SRTP-SALT", m.master, 32, NULL, 0, salt);
    memcpy(out, key, 16);
    memcpy(out + 16, salt, 14);
    r = sqr_new_bytes(env, out, sizeof out);
    sqr_wipe(out, sizeof out);
    sqr_wipe(key, sizeof key);
    sqr_wipe(salt, sizeof salt);
    sqr_wipe(&m, sizeof m);
    last_error = 0;
    return r;
}

JNIEXPORT jint JNICALL
Java_com_mivetor_anchor_security_KeyManager_GetError(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return last_error;
}
