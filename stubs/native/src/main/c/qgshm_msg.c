/*
 * Stand-in for the fabric's native shared-memory channel library (libqgshm.so): the natives of commons.udsmessages.
 * A message is the 40-byte header of qgshm.h, the sections, then the payload at dataOff (design/native.md 3.2).
 * Sections are written in a fixed order per type (LAYOUT below): S = i32 n (-1 null) + n UTF-16 units,
 * B = i32 n (-1 null) + n bytes, M = i32 n (-1 null) + n x (S key, S value). A message object (UDSMsgData._nativePtr)
 * keeps a private copy of header and sections, because Java reads fields after the buffer is released.
 */
#include "qgshm.h"

#define UDS(n) JNICALL Java_com_pribedex_querygrid_commons_udsmessages_##n
#define SS "Ljava/lang/String;"

typedef struct qg_msg { qg_buf *buf; int size; uint8_t copy[]; } qg_msg;
static inline qg_msg *MSG(jlong p) { return (qg_msg *)(intptr_t)p; }

static const char *layout(int type)
{
    switch (type) {
    case 1: return "SSSSSSSS";        /* queryId hostId sessionId requestId transactionId linkName version user */
    case 2: return "SSS";             /* uuid debugFlag configStr */
    case 5: return "SSSSS";           /* uuid configStr configId debugLevel SHMBufferSz */
    case 6: return "SSSSS";           /* uuid configStr convertFlag targetNodes debugLevel */
    case 10: return "SBSSSSS";        /* CRED, userQuery rewrittenQuery */
    case 11: case 21: case 22: return "SSSSSSM"; /* SESS, remoteQuery, stats */
    case 20: return "SBSSSS";         /* CRED, remoteQuery */
    case 28: case 50: return "S";     /* uuid | configID */
    case 31: case 41: return "SSSSSSS"; /* nodeID mapperID queryId hostId sessionId requestId transactionId */
    case 51: return "SM";             /* configID, map */
    case 110: return "SSS";           /* uuid message stackTrace */
    case 120: return "SS";            /* uuid message */
    }
    return "";
}

/* ---------------------------------------------------------------- building */

typedef struct { uint8_t *b; int64_t off, lim; int err; } wcur;

static void put_raw(wcur *c, const void *p, int64_t n)
{
    if (c->err || n > c->lim - c->off) { c->err = 1; return; }
    memcpy(c->b + c->off, p, n);
    c->off += n;
}
static void put_i32(wcur *c, int32_t v) { uint8_t t[4]; wr32(t, v); put_raw(c, t, 4); }
static void put_B(wcur *c, const void *p, int n) { put_i32(c, p ? n : -1); if (p) put_raw(c, p, n); }
/* maxch < 0: whole string; else at most maxch units (the Error truncation) */
static void put_S(JNIEnv *e, wcur *c, jstring s, int64_t maxch)
{
    if (!s) { put_i32(c, -1); return; }
    jsize n = (*e)->GetStringLength(e, s);
    if (maxch >= 0 && n > maxch) n = (jsize)maxch;
    if (c->err || 4 + 2 * (int64_t)n > c->lim - c->off) { c->err = 1; return; }
    put_i32(c, n);
    const jchar *u = (*e)->GetStringChars(e, s, NULL);
    if (!u) { c->err = 1; return; }
    put_raw(c, u, 2 * (int64_t)n);
    (*e)->ReleaseStringChars(e, s, u);
}
static jobject field(JNIEnv *e, jobject o, const char *name, const char *sig)
{
    if (!o) return NULL;
    jclass k = (*e)->GetObjectClass(e, o);
    jfieldID f = (*e)->GetFieldID(e, k, name, sig);
    (*e)->DeleteLocalRef(e, k);
    return f ? (*e)->GetObjectField(e, o, f) : NULL;
}
/* the String fields named in the space-separated list, each as S (all null when o is null) */
static void put_fields(JNIEnv *e, wcur *c, jobject o, const char *names)
{
    char nm[64];
    for (const char *p = names; *p;) {
        size_t n = strcspn(p, " ");
        snprintf(nm, sizeof nm, "%.*s", (int)n, p);
        jstring s = (jstring)field(e, o, nm, SS);
        put_S(e, c, s, -1);
        if (s) (*e)->DeleteLocalRef(e, s);
        p += n + (p[n] == ' ');
    }
}
/* M from parallel key/value arrays, or from one array of key,value pairs when vals is null */
static void put_M(JNIEnv *e, wcur *c, jobjectArray keys, jobjectArray vals)
{
    if (!keys) { put_i32(c, -1); return; }
    jsize n = (*e)->GetArrayLength(e, keys);
    if (!vals) n /= 2;
    put_i32(c, n);
    for (jsize i = 0; i < n && !c->err; i++) {
        jstring k = (jstring)(*e)->GetObjectArrayElement(e, keys, vals ? i : 2 * i);
        jstring v = (jstring)(*e)->GetObjectArrayElement(e, vals ? vals : keys, vals ? i : 2 * i + 1);
        put_S(e, c, k, -1);
        put_S(e, c, v, -1);
        if (k) (*e)->DeleteLocalRef(e, k);
        if (v) (*e)->DeleteLocalRef(e, v);
    }
}
/* UDSSectionQueryStats (a HashMap) via its getKeysAndValues() */
static void put_stats(JNIEnv *e, wcur *c, jobject stats)
{
    jobjectArray kv = NULL;
    if (stats) {
        jclass k = (*e)->GetObjectClass(e, stats);
        jmethodID m = (*e)->GetMethodID(e, k, "getKeysAndValues", "()[" SS);
        kv = m ? (jobjectArray)(*e)->CallObjectMethod(e, stats, m) : NULL;
    }
    put_M(e, c, kv, NULL);
}
static int int_call(JNIEnv *e, jobject o, const char *name)
{
    jclass k = (*e)->GetObjectClass(e, o);
    return (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, k, name, "()I"));
}
/* CRED = S localUserName, B blob, S remoteUserName, S credentialsUserName, S credentialsPassword; the blob length is
   position() if > 0, else limit(); a heap blob comes as (array, offset) */
static void put_cred(JNIEnv *e, wcur *c, jobject cr, jbyteArray arr, jint aoff)
{
    put_fields(e, c, cr, "localUserName");
    jobject bb = field(e, cr, "credentialsBLOB", "Ljava/nio/ByteBuffer;");
    if (!bb) put_i32(c, -1);
    else {
        int n = int_call(e, bb, "position");
        if (n <= 0) n = int_call(e, bb, "limit");
        if (arr) {
            if (aoff < 0 || (int64_t)aoff + n > (*e)->GetArrayLength(e, arr)) { c->err = 1; return; }
            jbyte *a = (*e)->GetByteArrayElements(e, arr, NULL);
            put_B(c, a + aoff, n);
            (*e)->ReleaseByteArrayElements(e, arr, a, JNI_ABORT);
        } else {
            void *a = (*e)->GetDirectBufferAddress(e, bb);
            if (!a) { c->err = 1; return; }
            put_B(c, a, n);
        }
    }
    put_fields(e, c, cr, "remoteUserName credentialsUserName credentialsPassword");
}

static jlong msg_new(qg_buf *b)
{
    int n = rd32(b->base + H_DOFF);
    qg_msg *m = malloc(sizeof *m + n);
    if (!m) return 0;
    m->buf = b;
    m->size = n;
    memcpy(m->copy, b->base, n);
    return PTR(m);
}
static int begin(JNIEnv *e, wcur *c, jlong p)
{
    qg_buf *b = BUF(p);
    if (!b || b->cap < HDR) { qg_corrupt(e, "no buffer to build the message in"); return 0; }
    memset(b->base, 0, HDR);
    *c = (wcur){ b->base, HDR, b->cap, 0 };
    return 1;
}
typedef struct { int type, flags, dbt, sub, code; int64_t n1, n2; } hdr_t;
/* header after the sections; dlen -1 = all the room left */
static jlong finish(JNIEnv *e, wcur *c, jlong p, hdr_t h, int dlen)
{
    qg_buf *b = BUF(p);
    if ((*e)->ExceptionCheck(e)) return 0;
    int64_t doff = HDR + AL8(c->off - HDR);
    if (c->err || doff > b->cap) { qg_corrupt(e, "message type %d: sections do not fit %d bytes", h.type, b->cap); return 0; }
    if (dlen < 0) dlen = b->cap - (int)doff;
    else if (dlen > b->cap - doff) { qg_corrupt(e, "message type %d: data size %d too large", h.type, dlen); return 0; }
    uint8_t *x = b->base;
    wr32(x + H_MAGIC, (int32_t)QG_MAGIC);
    x[H_TYPE] = (uint8_t)h.type; x[H_FLAGS] = (uint8_t)h.flags; x[H_DBT] = (uint8_t)h.dbt; x[H_SUB] = (uint8_t)h.sub;
    wr32(x + H_CODE, h.code);
    wr32(x + H_META, (int32_t)(c->off - HDR));
    wr32(x + H_DOFF, (int32_t)doff);
    wr32(x + H_DLEN, dlen);
    wr64(x + H_N1, h.n1);
    wr64(x + H_N2, h.n2);
    return msg_new(b);
}
#define T(t) ((hdr_t){ .type = (t) })

/* ---------------------------------------------------------------- decoding */

static jlong decode(JNIEnv *e, jlong p, int type)
{
    qg_buf *b = BUF(p);
    if (!has_msg(b)) { qg_corrupt(e, "no message in the buffer (expected type %d)", type); return 0; }
    if (b->base[H_TYPE] != type) { qg_corrupt(e, "message type %d, expected %d", b->base[H_TYPE], type); return 0; }
    return msg_new(b);
}
/* offset of section item k in the copy, -1 if absent */
static int64_t item(qg_msg *m, int k)
{
    const char *L = layout(m->copy[H_TYPE]);
    int64_t off = HDR, end = HDR + (int64_t)rd32(m->copy + H_META);
    for (int i = 0; L[i] && off + 4 <= end; i++) {
        if (i == k) return off;
        int32_t n = rd32(m->copy + off);
        off += 4;
        if (n <= 0) continue;
        if (L[i] == 'S') off += 2 * (int64_t)n;
        else if (L[i] == 'B') off += n;
        else
            for (int32_t j = 0; j < 2 * n && off + 4 <= end; j++) {
                int32_t l = rd32(m->copy + off);
                off += 4 + (l > 0 ? 2 * (int64_t)l : 0);
            }
    }
    return -1;
}
static jstring str_at(JNIEnv *e, qg_msg *m, int64_t off, int64_t *next)
{
    int64_t end = HDR + (int64_t)rd32(m->copy + H_META);
    int32_t n = off >= 0 && off + 4 <= end ? rd32(m->copy + off) : -2;
    if (n < -1 || off + 4 + 2 * (int64_t)(n > 0 ? n : 0) > end) { qg_corrupt(e, "truncated message section"); return NULL; }
    if (next) *next = off + 4 + (n > 0 ? 2 * (int64_t)n : 0);
    if (n < 0) return NULL;
    jchar *t = malloc(2 * (size_t)n + 2);
    if (!t) return NULL;
    memcpy(t, m->copy + off + 4, 2 * (size_t)n);
    jstring s = (*e)->NewString(e, t, n);
    free(t);
    return s;
}
static jstring S_(JNIEnv *e, jlong p, int k) { return p ? str_at(e, MSG(p), item(MSG(p), k), NULL) : NULL; }

/* new cls(String x n) from items k0.., or new cls() when items[k0 + test] is null (test < 0: never) */
static jobject new_strs(JNIEnv *e, jlong p, const char *cls, int k0, int n, int test)
{
    char sig[8 * 20 + 4] = "(";
    jvalue v[8];
    for (int i = 0; i < n; i++) {
        v[i].l = S_(e, p, k0 + i);
        if ((*e)->ExceptionCheck(e)) return NULL;
        strcat(sig, SS);
    }
    strcat(sig, ")V");
    jclass k = (*e)->FindClass(e, cls);
    if (!k) return NULL;
    if (test >= 0 && !v[test].l) return (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "()V"));
    jmethodID m = (*e)->GetMethodID(e, k, "<init>", sig);
    return m ? (*e)->NewObjectA(e, k, m, v) : NULL;
}
static jobject get_cred(JNIEnv *e, jlong p)
{
    qg_msg *m = MSG(p);
    int64_t off = item(m, 1), end = HDR + (int64_t)rd32(m->copy + H_META);
    jobject blob = NULL;
    int32_t n = off >= 0 ? rd32(m->copy + off) : -1;
    if (n >= 0) {
        if (off + 4 + n > end) { qg_corrupt(e, "truncated credentials"); return NULL; }
        blob = qg_new_direct(e, m->copy + off + 4, n);
    }
    jstring s[4] = { S_(e, p, 0), S_(e, p, 2), S_(e, p, 3), S_(e, p, 4) };
    if ((*e)->ExceptionCheck(e)) return NULL;
    jclass k = (*e)->FindClass(e, UDSPKG "UDSSectionCredentials");
    jmethodID c = k ? (*e)->GetMethodID(e, k, "<init>", "(" SS "Ljava/nio/ByteBuffer;" SS SS SS ")V") : NULL;
    return c ? (*e)->NewObject(e, k, c, s[0], blob, s[1], s[2], s[3]) : NULL;
}
static int sub(jlong p) { return p ? (int8_t)MSG(p)->copy[H_SUB] : -1; }

/* ---------------------------------------------------------------- UDSMsgData */

JNIEXPORT void UDS(UDSMsgData__1destroyPtr)(JNIEnv *e, jclass c, jlong p) { free(MSG(p)); }
JNIEXPORT jbyte UDS(UDSMsgData__1discoverType)(JNIEnv *e, jclass c, jlong p) { return has_msg(BUF(p)) ? BUF(p)->base[H_TYPE] : 0; }
JNIEXPORT jboolean UDS(UDSMsgData__1getContinuationFlag)(JNIEnv *e, jclass c, jlong p) { return p && (MSG(p)->copy[H_FLAGS] & 1); }
/* setters patch the copy and the buffer */
static void patch(jlong p, int off, const void *v, int n)
{
    memcpy(MSG(p)->copy + off, v, n);
    if (has_msg(MSG(p)->buf)) memcpy(MSG(p)->buf->base + off, v, n);
}
JNIEXPORT void UDS(UDSMsgData__1setContinuationFlag)(JNIEnv *e, jclass c, jlong p, jboolean f)
{
    if (!p) return;
    uint8_t v = (MSG(p)->copy[H_FLAGS] & ~1) | (f ? 1 : 0);
    patch(p, H_FLAGS, &v, 1);
}
JNIEXPORT jobject UDS(UDSMsgData__1getDataBufPtr)(JNIEnv *e, jclass c, jlong p)
{
    if (!p) return NULL;
    qg_msg *m = MSG(p);
    int doff = rd32(m->copy + H_DOFF), dlen = rd32(m->copy + H_DLEN);
    if (doff + (int64_t)dlen > m->buf->cap) { qg_corrupt(e, "payload outside the buffer"); return NULL; }
    return qg_new_direct(e, m->buf->base + doff, dlen);
}
JNIEXPORT void UDS(UDSMsgData__1resizeDataBuf)(JNIEnv *e, jclass c, jlong p, jint n)
{
    if (!p) return;
    if (n < 0 || n > MSG(p)->buf->cap - rd32(MSG(p)->copy + H_DOFF)) { qg_corrupt(e, "resizeDataBuf: %d does not fit", n); return; }
    uint8_t v[4];
    wr32(v, n);
    patch(p, H_DLEN, v, 4);
}

/* ---------------------------------------------------------------- builders and getters per type */

JNIEXPORT jlong UDS(UDSMsgAbort__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 120); }

JNIEXPORT jlong UDS(UDSMsgCommit__1generatePtr__JLjava_lang_String_2)(JNIEnv *e, jclass c, jlong p, jstring uuid)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, uuid, -1);
    return finish(e, &w, p, T(28), 0);
}

JNIEXPORT jlong UDS(UDSMsgConfigReq__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 50); }
JNIEXPORT jlong UDS(UDSMsgConfigReq__1generatePtr__JLjava_lang_String_2)(JNIEnv *e, jclass c, jlong p, jstring id)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, id, -1);
    return finish(e, &w, p, T(50), 0);
}
JNIEXPORT jstring UDS(UDSMsgConfigReq__1getConfigID)(JNIEnv *e, jclass c, jlong p) { return S_(e, p, 0); }

JNIEXPORT jlong UDS(UDSMsgConfigResp__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 51); }
JNIEXPORT jlong UDS(UDSMsgConfigResp__1generatePtr__JLjava_lang_String_2_3Ljava_lang_String_2_3Ljava_lang_String_2)(
    JNIEnv *e, jclass c, jlong p, jstring id, jobjectArray keys, jobjectArray vals)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, id, -1);
    put_M(e, &w, keys, vals);
    return finish(e, &w, p, T(51), 0);
}
JNIEXPORT void UDS(UDSMsgConfigResp__1getConfigMap)(JNIEnv *e, jclass c, jlong p, jobject map)
{
    if (!p || !map) return;
    qg_msg *m = MSG(p);
    int64_t off = item(m, 1);
    int32_t n = off >= 0 ? rd32(m->copy + off) : -1;
    jclass k = (*e)->GetObjectClass(e, map);
    jmethodID put = (*e)->GetMethodID(e, k, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    off += 4;
    for (int32_t i = 0; i < n && !(*e)->ExceptionCheck(e); i++) {
        jstring key = str_at(e, m, off, &off);
        jstring val = (*e)->ExceptionCheck(e) ? NULL : str_at(e, m, off, &off);
        if ((*e)->ExceptionCheck(e)) return;
        jobject old = (*e)->CallObjectMethod(e, map, put, key, val);
        if (old) (*e)->DeleteLocalRef(e, old);
        if (key) (*e)->DeleteLocalRef(e, key);
        if (val) (*e)->DeleteLocalRef(e, val);
    }
}

static jlong build_exec_req(JNIEnv *e, jlong p, int type, jbyte mode, jobject cred, jbyteArray arr, jint aoff, jint dsize,
                            jobject qi)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_cred(e, &w, cred, arr, aoff);
    put_fields(e, &w, qi, type == 20 ? "remoteQuery" : "userQuery rewrittenQuery");
    return finish(e, &w, p, (hdr_t){ .type = type, .sub = mode }, dsize);
}
JNIEXPORT jlong UDS(UDSMsgDataExecReq__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 20); }
JNIEXPORT jlong UDS(UDSMsgDataExecReq__1generatePtr__JBLcom_pribedex_querygrid_commons_udsmessages_UDSSectionCredentials_2ILcom_pribedex_querygrid_commons_udsmessages_UDSSectionDataExecReqQueryInfo_2)(
    JNIEnv *e, jclass c, jlong p, jbyte mode, jobject cred, jint dsize, jobject qi)
{
    return build_exec_req(e, p, 20, mode, cred, NULL, 0, dsize, qi);
}
JNIEXPORT jlong UDS(UDSMsgDataExecReq__1generatePtr__JBLcom_pribedex_querygrid_commons_udsmessages_UDSSectionCredentials_2_3BIILcom_pribedex_querygrid_commons_udsmessages_UDSSectionDataExecReqQueryInfo_2)(
    JNIEnv *e, jclass c, jlong p, jbyte mode, jobject cred, jbyteArray arr, jint aoff, jint dsize, jobject qi)
{
    return build_exec_req(e, p, 20, mode, cred, arr, aoff, dsize, qi);
}
JNIEXPORT jboolean UDS(UDSMsgDataExecReq__1isExportOp)(JNIEnv *e, jclass c, jlong p) { return sub(p) == 1; }
JNIEXPORT jobject UDS(UDSMsgDataExecReq__1getCredentials)(JNIEnv *e, jclass c, jlong p) { return p ? get_cred(e, p) : NULL; }

JNIEXPORT jlong UDS(UDSMsgMetadataReq__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 10); }
JNIEXPORT jlong UDS(UDSMsgMetadataReq__1generatePtr__JBLcom_pribedex_querygrid_commons_udsmessages_UDSSectionCredentials_2ILcom_pribedex_querygrid_commons_udsmessages_UDSSectionMetadataReqQueryInfo_2)(
    JNIEnv *e, jclass c, jlong p, jbyte diag, jobject cred, jint dsize, jobject qi)
{
    return build_exec_req(e, p, 10, diag, cred, NULL, 0, dsize, qi);
}
JNIEXPORT jlong UDS(UDSMsgMetadataReq__1generatePtr__JBLcom_pribedex_querygrid_commons_udsmessages_UDSSectionCredentials_2_3BIILcom_pribedex_querygrid_commons_udsmessages_UDSSectionMetadataReqQueryInfo_2)(
    JNIEnv *e, jclass c, jlong p, jbyte diag, jobject cred, jbyteArray arr, jint aoff, jint dsize, jobject qi)
{
    return build_exec_req(e, p, 10, diag, cred, arr, aoff, dsize, qi);
}
JNIEXPORT jbyte UDS(UDSMsgMetadataReq__1getDiagnosticFlag)(JNIEnv *e, jclass c, jlong p) { return (jbyte)sub(p); }
JNIEXPORT jobject UDS(UDSMsgMetadataReq__1getCredentials)(JNIEnv *e, jclass c, jlong p) { return p ? get_cred(e, p) : NULL; }

/* MetadataResp (11) and DataExecResp (21): SESS, remoteQuery, stats, payload */
static jlong build_resp(JNIEnv *e, jlong p, int type, jint dsize, jobject sess, jobject qi, jobject stats)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_fields(e, &w, sess, "queryId hostId sessionId requestId transactionId");
    put_fields(e, &w, qi, "remoteQuery");
    put_stats(e, &w, stats);
    return finish(e, &w, p, T(type), dsize);
}
JNIEXPORT jlong UDS(UDSMsgDataExecResp__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 21); }
JNIEXPORT jlong UDS(UDSMsgDataExecResp__1generatePtr__JILcom_pribedex_querygrid_commons_udsmessages_UDSSectionSessionInfo_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionDataExecRespQueryInfo_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionQueryStats_2)(
    JNIEnv *e, jclass c, jlong p, jint dsize, jobject sess, jobject qi, jobject stats)
{
    return build_resp(e, p, 21, dsize, sess, qi, stats);
}
JNIEXPORT jlong UDS(UDSMsgMetadataResp__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 11); }
JNIEXPORT jlong UDS(UDSMsgMetadataResp__1generatePtr__JILcom_pribedex_querygrid_commons_udsmessages_UDSSectionSessionInfo_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionMetadataRespQueryInfo_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionQueryStats_2)(
    JNIEnv *e, jclass c, jlong p, jint dsize, jobject sess, jobject qi, jobject stats)
{
    return build_resp(e, p, 11, dsize, sess, qi, stats);
}

JNIEXPORT jlong UDS(UDSMsgDataMsg__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 81); }
JNIEXPORT jlong UDS(UDSMsgDataMsg__1generatePtr__JIIZIB)(JNIEnv *e, jclass c, jlong p, jint bytes, jint rows, jboolean cont,
                                                       jint dsize, jbyte dbt)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    return finish(e, &w, p, (hdr_t){ .type = 81, .flags = cont ? 1 : 0, .dbt = dbt, .n1 = bytes, .n2 = rows }, dsize);
}
JNIEXPORT jint UDS(UDSMsgDataMsg__1getTotal)(JNIEnv *e, jclass c, jlong p, jboolean bytes)
{
    return p ? (jint)rd64(MSG(p)->copy + (bytes ? H_N1 : H_N2)) : 0;
}
JNIEXPORT void UDS(UDSMsgDataMsg__1setTotal)(JNIEnv *e, jclass c, jlong p, jboolean bytes, jint v)
{
    uint8_t b[8];
    wr64(b, v);
    if (p) patch(p, bytes ? H_N1 : H_N2, b, 8);
}

JNIEXPORT jlong UDS(UDSMsgEofReq__1generatePtr__JJJ)(JNIEnv *e, jclass c, jlong p, jlong bytes, jlong rows)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    return finish(e, &w, p, (hdr_t){ .type = 91, .n1 = bytes, .n2 = rows }, 0);
}
JNIEXPORT jlong UDS(UDSMsgEofResp__1generatePtr__JI)(JNIEnv *e, jclass c, jlong p, jint code)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    return finish(e, &w, p, (hdr_t){ .type = 92, .code = code }, 0);
}
JNIEXPORT jlong UDS(UDSMsgSuccess__1generatePtr__JI)(JNIEnv *e, jclass c, jlong p, jint code)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    return finish(e, &w, p, (hdr_t){ .type = 100, .code = code }, 0);
}

JNIEXPORT jlong UDS(UDSMsgError__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 110); }
/* never overflows: the stack trace, then the message, is cut to what fits */
JNIEXPORT jlong UDS(UDSMsgError__1generatePtr__JLjava_lang_String_2ILjava_lang_String_2Ljava_lang_String_2)(
    JNIEnv *e, jclass c, jlong p, jstring uuid, jint code, jstring msg, jstring trace)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, uuid, -1);
    int64_t room = w.lim - w.off - 8 - 8; /* two length prefixes, alignment */
    put_S(e, &w, msg, room < 0 ? 0 : room / 2);
    room = w.lim - w.off - 4 - 8;
    put_S(e, &w, trace, room < 0 ? 0 : room / 2);
    return finish(e, &w, p, (hdr_t){ .type = 110, .code = code }, 0);
}
JNIEXPORT jint UDS(UDSMsgErrorOrAbort__1getCode)(JNIEnv *e, jclass c, jlong p) { return p ? rd32(MSG(p)->copy + H_CODE) : 0; }
JNIEXPORT jstring UDS(UDSMsgErrorOrAbort__1getMessage)(JNIEnv *e, jclass c, jlong p) { return S_(e, p, 1); }

JNIEXPORT jlong UDS(UDSMsgImpExpMsg__1generatePtr__BJLcom_pribedex_querygrid_commons_udsmessages_UDSSectionImpExpMapperInfo_2)(
    JNIEnv *e, jclass c, jbyte id, jlong p, jobject mi)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_fields(e, &w, mi, "nodeID mapperID queryId hostId sessionId requestId transactionId");
    return finish(e, &w, p, T(id), 0);
}

JNIEXPORT jstring UDS(UDSMsgInlineDataWUUID__1getUUID)(JNIEnv *e, jclass c, jlong p)
{
    int t = p ? MSG(p)->copy[H_TYPE] : 0;
    return t == 2 || t == 5 || t == 6 || t == 28 || t == 110 || t == 120 ? S_(e, p, 0) : NULL;
}

JNIEXPORT jlong UDS(UDSMsgSessionInfoReq__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 1); }
JNIEXPORT jlong UDS(UDSMsgSessionInfoReq__1generatePtr__JLcom_pribedex_querygrid_commons_udsmessages_UDSSectionSessionInfoReq_2)(
    JNIEnv *e, jclass c, jlong p, jobject si)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_fields(e, &w, si, "queryId hostId sessionId requestId transactionId linkName version user");
    return finish(e, &w, p, T(1), 0);
}
JNIEXPORT jobject UDS(UDSMsgSessionInfoReq__1getSessionInfo)(JNIEnv *e, jclass c, jlong p)
{
    return new_strs(e, p, UDSPKG "UDSSectionSessionInfoReq", 0, 8, -1);
}

JNIEXPORT jlong UDS(UDSMsgSessionInfoResp__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 2); }
JNIEXPORT jlong UDS(UDSMsgSessionInfoResp__1generatePtr__JLjava_lang_String_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionSessionInfoResp_2)(
    JNIEnv *e, jclass c, jlong p, jstring uuid, jobject si)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, uuid, -1);
    put_fields(e, &w, si, "debugFlag configStr");
    return finish(e, &w, p, T(2), 0);
}
JNIEXPORT jobject UDS(UDSMsgSessionInfoResp__1getSessionInfoResp)(JNIEnv *e, jclass c, jlong p)
{
    jobject o = new_strs(e, p, UDSPKG "UDSSectionSessionInfoResp", 1, 2, 1);
    jstring flag = S_(e, p, 1);
    if (o && flag && !S_(e, p, 2)) { /* no-argument form: set the final debugFlag */
        jclass k = (*e)->GetObjectClass(e, o);
        (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, k, "debugFlag", SS), flag);
    }
    return o;
}

JNIEXPORT jlong UDS(UDSMsgTargetHostInfo__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 5); }
JNIEXPORT jlong UDS(UDSMsgTargetHostInfo__1generatePtr__JLjava_lang_String_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionTargetHostInfo_2)(
    JNIEnv *e, jclass c, jlong p, jstring uuid, jobject th)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, uuid, -1);
    put_fields(e, &w, th, "configStr configId debugLevel SHMBufferSz");
    return finish(e, &w, p, T(5), 0);
}
JNIEXPORT jobject UDS(UDSMsgTargetHostInfo__1getTargetHost)(JNIEnv *e, jclass c, jlong p)
{
    return new_strs(e, p, UDSPKG "UDSSectionTargetHostInfo", 1, 4, 0);
}

JNIEXPORT jlong UDS(UDSMsgTargetNodesInfo__1generatePtr__J)(JNIEnv *e, jclass c, jlong p) { return decode(e, p, 6); }
JNIEXPORT jlong UDS(UDSMsgTargetNodesInfo__1generatePtr__JLjava_lang_String_2Lcom_pribedex_querygrid_commons_udsmessages_UDSSectionTargetNodesInfo_2)(
    JNIEnv *e, jclass c, jlong p, jstring uuid, jobject tn)
{
    wcur w;
    if (!begin(e, &w, p)) return 0;
    put_S(e, &w, uuid, -1);
    put_fields(e, &w, tn, "configStr convertFlag targetNodes debugLevel");
    return finish(e, &w, p, T(6), 0);
}
JNIEXPORT jobject UDS(UDSMsgTargetNodesInfo__1getTargetNodes)(JNIEnv *e, jclass c, jlong p)
{
    return new_strs(e, p, UDSPKG "UDSSectionTargetNodesInfo", 1, 4, 0);
}
