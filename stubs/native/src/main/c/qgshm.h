/*
 * Stand-in for the fabric's native shared-memory channel library (libqgshm.so), shared declarations.
 * No shared memory: a channel is a Unix-domain stream socket, a buffer is process-local memory; a commit sends the
 * buffer as one frame and a release sends a one-byte ACK back (design/native.md sections 3, 4 and 6).
 */
#ifndef QGSHM_H
#define QGSHM_H
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "qgjni_all.h" /* all javac -h headers of commons.sharedmemory and commons.udsmessages, made by the build */

#if !defined(__BYTE_ORDER__) || __BYTE_ORDER__ != __ORDER_LITTLE_ENDIAN__
#error "the message layout is little-endian; build on x86_64 or aarch64"
#endif

/* message header (one buffer = one message; the same bytes go on the wire) */
#define QG_MAGIC 0x3147534Du
#define HDR 40
#define AL8(n) (((n) + 7) & ~7)
enum { H_MAGIC = 0, H_TYPE = 4, H_FLAGS = 5, H_DBT = 6, H_SUB = 7, H_CODE = 8, H_META = 12, H_DOFF = 16, H_DLEN = 20,
       H_N1 = 24, H_N2 = 32 };

/* a buffer: the write block of a channel or a received frame */
enum { BUF_WRITE, BUF_READ };
typedef struct qg_buf {
    uint8_t *base;
    int cap;      /* bytes behind base */
    int mon;      /* nominal monitor size set by initializeShm, 0 = default */
    int kind;
} qg_buf;

static inline int32_t rd32(const uint8_t *p) { int32_t v; memcpy(&v, p, 4); return v; }
static inline void wr32(uint8_t *p, int32_t v) { memcpy(p, &v, 4); }
static inline int64_t rd64(const uint8_t *p) { int64_t v; memcpy(&v, p, 8); return v; }
static inline void wr64(uint8_t *p, int64_t v) { memcpy(p, &v, 8); }
static inline qg_buf *BUF(jlong p) { return (qg_buf *)(intptr_t)p; }
static inline jlong PTR(const void *p) { return (jlong)(intptr_t)p; }

/* a well-formed message is present in the buffer */
static inline int has_msg(const qg_buf *b)
{
    if (!b || b->cap < HDR || (uint32_t)rd32(b->base) != QG_MAGIC) return 0;
    int64_t meta = rd32(b->base + H_META), doff = rd32(b->base + H_DOFF), dlen = rd32(b->base + H_DLEN);
    return meta >= 0 && doff >= HDR + meta && dlen >= 0 && doff + dlen <= b->cap;
}

/* exceptions (qgshm_chan.c) */
void qg_throw(JNIEnv *e, const char *cls, const char *sig, ...);
void qg_corrupt(JNIEnv *e, const char *fmt, ...);
jobject qg_new_direct(JNIEnv *e, const void *src, int n);
#define SHMPKG "com/pribedex/querygrid/commons/sharedmemory/"
#define UDSPKG "com/pribedex/querygrid/commons/udsmessages/"

#endif
