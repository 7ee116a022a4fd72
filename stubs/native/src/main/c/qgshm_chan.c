/*
 * Stand-in for the fabric's native shared-memory channel library (libqgshm.so): the natives of
 * commons.sharedmemory. Transport per design/native.md section 6: Unix-domain stream sockets carrying frames
 * (u32 len = 1 + body, u8 kind, body): 1 HELLO, 2 WELCOME, 3 MSG (one committed buffer), 4 ACK (i8 code), 5 HB, 6 ABORT.
 * Each channel has one reader pthread that queues MSG frames and ACK codes, counts HBs and notes ABORT and EOF.
 *
 * Java calls and the socket actions they map to (dir = ShmChannelDirParams._uxDirPath, prefix "control_"):
 *  client side (QGIContext, DriverMain)
 *   new ShmChannelClientDir(name, params, dirParams)   no I/O; dirParams null -> /dev/shm/td_qg_ipc/uds/prod
 *   clientDir.openNewChannel()            connect <dir>/control_fabric.sock, HELLO(role 1 CHANNEL, name, params),
 *                                         WELCOME within params.handshakeTimeoutMs; null if the fabric is not there
 *   clientDir.openNewReverseSocket()      bind+listen <dir>/control_<name>.sock, connect the fabric socket,
 *                                         HELLO(role 2 REVERSE, name, listen path), WELCOME; keeps that
 *                                         registration connection open
 *   reverseSocket.acceptConnection()      accept on the listen socket, read HELLO(role 3 OPEN), reply WELCOME;
 *                                         returns null when the fabric closes the registration connection
 *  fabric side (the stand-in fabric in stubs/fabric)
 *   new ShmChannelServerSocket(version)   dir = system property qg.shm.dir, else /dev/shm/td_qg_ipc/uds/prod;
 *                                         version is sent as WELCOME text
 *   server.initializeDirs(); server.open()  mkdir -p dir; unlink, bind, listen <dir>/control_fabric.sock
 *   server.getSocketName()                that path
 *   server.acceptConnectionTimed(ms)      a role-1 client (context channel), WELCOME already sent; null on timeout
 *   server.acceptReverseConnectionTimed(ms)  a role-2 driver registration as ShmChannelServerClientSocket
 *     (both accept calls may run at once in two threads: a connection of the other role is queued for that call;
 *     the role is told by which call returns it; the HELLO name is not exposed by the Java classes)
 *   serverClient.openNewChannel()         connect the driver's listen path, HELLO(role 3, "fabric", the params of the
 *                                         last role-1 client), WELCOME; the driver's acceptConnection returns its end
 *   serverClient.isOpen() / close()       registration connection alive / close it (the driver then exits)
 *   a client's HELLO                      must reach the server within 10000 ms of the accept, else it is dropped
 *  any channel (ShmChannel): acquire/commit/release per design/native.md section 4; tickHeartbeat sends HB; a
 *   peer's ABORT is reported. A fabric writer (which must not steal peer messages) uses
 *   acquireWriteBufferWReadAckReleaseTimed; to relay a received ShmData r into a write buffer w:
 *   w.initializeShm(40, r.getMonitorBuf().capacity(), r.getDataBuf().capacity(), r.getDataBufType()) (a write block
 *   grows to fit), then w.getControlBuf().put(r.getControlBuf()), same for getMonitorBuf and getDataBuf, commit.
 */
#include "qgshm.h"
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define SHM(n) JNICALL Java_com_pribedex_querygrid_commons_sharedmemory_##n
#define STD_DIR "/dev/shm/td_qg_ipc/uds/prod"
#define TEST_DIR "/dev/shm/td_qg_ipc/uds/test"
#define MAX_FRAME (256u << 20)
enum { F_HELLO = 1, F_WELCOME = 2, F_MSG = 3, F_ACK = 4, F_HB = 5, F_ABORT = 6 };
enum { HELLO_MAGIC = 0x4F4C4548, WELCOME_MAGIC = 0x434C4557 };

/* ---------------------------------------------------------------- exceptions */

void qg_throw(JNIEnv *e, const char *cls, const char *sig, ...)
{
    if ((*e)->ExceptionCheck(e)) return;
    jclass k = (*e)->FindClass(e, cls);
    jmethodID m = k ? (*e)->GetMethodID(e, k, "<init>", sig) : NULL;
    if (!m) return;
    va_list ap;
    va_start(ap, sig);
    jobject x = (*e)->NewObjectV(e, k, m, ap);
    va_end(ap);
    if (x) (*e)->Throw(e, (jthrowable)x);
}

void qg_corrupt(JNIEnv *e, const char *fmt, ...)
{
    char b[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(b, sizeof b, fmt, ap);
    va_end(ap);
    jclass k = (*e)->FindClass(e, UDSPKG "UDSMsgCorruptedException");
    if (k && !(*e)->ExceptionCheck(e)) (*e)->ThrowNew(e, k, b);
}

#define SS "Ljava/lang/String;"
static jstring jstr(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }
static void throw_hb(JNIEnv *e)
{
    qg_throw(e, SHMPKG "ShmHeartBeatException", "(" SS SS ")V", jstr(e, "SHM_EXCEPTION_HEARTBEAT"),
             jstr(e, "the other side of the channel has gone"));
}
static void throw_abort(JNIEnv *e)
{
    qg_throw(e, SHMPKG "ShmAbortException", "(" SS SS ")V", jstr(e, "SHM_EXCEPTION_ABORT"),
             jstr(e, "the other side aborted the channel"));
}
static void throw_rt(JNIEnv *e, int type, const char *desc, const char *msg)
{
    qg_throw(e, SHMPKG "ShmRuntimeException", "(I" SS SS ")V", type, jstr(e, desc), jstr(e, msg));
}
static void throw_logic(JNIEnv *e, const char *msg) { throw_rt(e, 1, "SHM_EXCEPTION_LOGICAL", msg); }
static void throw_ack(JNIEnv *e, int expected, int observed)
{
    char b[96];
    snprintf(b, sizeof b, "read ack code %d, expected %d", observed, expected);
    qg_throw(e, SHMPKG "ShmReadAckCheckException", "(" SS SS "BB)V", jstr(e, "SHM_EXCEPTION_READACK_CHECK"),
             jstr(e, b), expected, observed);
}

jobject qg_new_direct(JNIEnv *e, const void *src, int n)
{
    jclass k = (*e)->FindClass(e, "java/nio/ByteBuffer");
    jmethodID m = k ? (*e)->GetStaticMethodID(e, k, "allocateDirect", "(I)Ljava/nio/ByteBuffer;") : NULL;
    jobject bb = m ? (*e)->CallStaticObjectMethod(e, k, m, n) : NULL;
    void *a = bb ? (*e)->GetDirectBufferAddress(e, bb) : NULL;
    if (a && n > 0) memcpy(a, src, n);
    return bb;
}

static void set_cond_long(JNIEnv *e, jobject o, jlong ptr)
{
    jclass k = (*e)->GetObjectClass(e, o);
    (*e)->SetBooleanField(e, o, (*e)->GetFieldID(e, k, "valid", "Z"), JNI_TRUE);
    (*e)->SetLongField(e, o, (*e)->GetFieldID(e, k, "nativePtr", "J"), ptr);
}
static void set_cond_code(JNIEnv *e, jobject o, int8_t code)
{
    jclass k = (*e)->GetObjectClass(e, o);
    (*e)->SetBooleanField(e, o, (*e)->GetFieldID(e, k, "valid", "Z"), JNI_TRUE);
    (*e)->SetByteField(e, o, (*e)->GetFieldID(e, k, "code", "B"), code);
}

/* ---------------------------------------------------------------- time, sockets, frames */

static int64_t now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}
static int64_t deadline(int timeout) { return timeout < 0 ? -1 : now_ms() + timeout; }
static int left(int64_t dl) { if (dl < 0) return -1; int64_t l = dl - now_ms(); return l < 0 ? 0 : (int)l; }

static int send_all(int fd, const void *p, size_t n)
{
    const uint8_t *b = p;
    while (n) {
        ssize_t r = send(fd, b, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        b += r; n -= r;
    }
    return 0;
}
static int send_frame(int fd, int kind, const void *body, size_t n)
{
    uint8_t h[5];
    wr32(h, (int32_t)(n + 1));
    h[4] = (uint8_t)kind;
    return send_all(fd, h, 5) || (n && send_all(fd, body, n)) ? -1 : 0;
}
/* 0 ok, -1 EOF/error, -2 timeout; dl < 0 waits for ever */
static int recv_all(int fd, void *p, size_t n, int64_t dl)
{
    uint8_t *b = p;
    while (n) {
        if (dl >= 0) {
            struct pollfd f = { fd, POLLIN, 0 };
            int r = poll(&f, 1, left(dl));
            if (r < 0 && errno == EINTR) continue;
            if (r == 0) return -2;
            if (r < 0) return -1;
        }
        ssize_t r = recv(fd, b, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        b += r; n -= r;
    }
    return 0;
}

static int uds_addr(const char *path, struct sockaddr_un *a)
{
    memset(a, 0, sizeof *a);
    a->sun_family = AF_UNIX;
    if (strlen(path) >= sizeof a->sun_path) return -1;
    strcpy(a->sun_path, path);
    return 0;
}
static int uds_connect(const char *path)
{
    struct sockaddr_un a;
    if (uds_addr(path, &a)) return -1;
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *)&a, sizeof a)) { close(fd); fd = -1; }
    return fd;
}
static int uds_listen(const char *path)
{
    struct sockaddr_un a;
    if (uds_addr(path, &a)) return -1;
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    unlink(path);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 64)) { close(fd); return -1; }
    return fd;
}
static int mkdir_p(const char *dir)
{
    char p[4096];
    if (snprintf(p, sizeof p, "%s", dir) >= (int)sizeof p) return -1;
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0777); *s = '/'; }
    return mkdir(p, 0777) && errno != EEXIST ? -1 : 0;
}
/* false once the peer closed fd; anything it sent is discarded (registration connections carry nothing) */
static int fd_alive(int fd)
{
    struct pollfd f = { fd, POLLIN, 0 };
    if (fd < 0 || poll(&f, 1, 0) < 0) return fd >= 0;
    if (f.revents & (POLLERR | POLLNVAL)) return 0;
    if (f.revents & (POLLIN | POLLHUP)) {
        char b[512];
        ssize_t r = recv(fd, b, sizeof b, MSG_DONTWAIT);
        return r > 0 || (r < 0 && (errno == EAGAIN || errno == EINTR));
    }
    return 1;
}

/* ---------------------------------------------------------------- HELLO / WELCOME */

/* params: numDataSegmentsReader, segmentSizeReader, numDataSegmentsWriter, segmentSizeWriter, heartbeatTimeoutMs,
   handshakeTimeoutMs, dataTransDir */
typedef struct { int role, status, pid, p[7]; char name[256], path[256]; } hello_t;
static const char *PNAMES[7] = { "numDataSegmentsReader", "segmentSizeReader", "numDataSegmentsWriter",
                                 "segmentSizeWriter", "heartbeatTimeoutMs", "handshakeTimeoutMs", "dataTransDir" };

static void get_params(JNIEnv *e, jobject o, int *p)
{
    memset(p, 0, 7 * sizeof *p);
    p[5] = 30000;
    if (!o) return;
    jclass k = (*e)->GetObjectClass(e, o);
    for (int i = 0; i < 7; i++) p[i] = (*e)->GetIntField(e, o, (*e)->GetFieldID(e, k, PNAMES[i], "I"));
}
static size_t put_str16(uint8_t *b, size_t off, const char *s)
{
    size_t n = s ? strlen(s) : 0;
    if (n > 255) n = 255;
    b[off] = n & 0xff; b[off + 1] = 0;
    memcpy(b + off + 2, s ? s : "", n);
    return off + 2 + n;
}
static size_t get_str16(const uint8_t *b, size_t off, size_t len, char *out, size_t cap)
{
    out[0] = 0;
    if (off + 2 > len) return len + 1;
    size_t n = b[off] | (b[off + 1] << 8);
    if (off + 2 + n > len) return len + 1;
    size_t c = n < cap - 1 ? n : cap - 1;
    memcpy(out, b + off + 2, c);
    out[c] = 0;
    return off + 2 + n;
}
static int send_hello(int fd, int role, const int *p, const char *name, const char *path)
{
    uint8_t b[8 + 32 + 2 * 257];
    wr32(b, HELLO_MAGIC); b[4] = 1; b[5] = (uint8_t)role; b[6] = b[7] = 0;
    for (int i = 0; i < 7; i++) wr32(b + 8 + 4 * i, p[i]);
    wr32(b + 36, (int32_t)getpid());
    size_t n = put_str16(b, 40, name);
    n = put_str16(b, n, path);
    return send_frame(fd, F_HELLO, b, n);
}
static int send_welcome(int fd, int status, const int *p, const char *text)
{
    uint8_t b[8 + 32 + 257];
    wr32(b, WELCOME_MAGIC); wr32(b + 4, status);
    for (int i = 0; i < 7; i++) wr32(b + 8 + 4 * i, p[i]);
    wr32(b + 36, (int32_t)getpid());
    return send_frame(fd, F_WELCOME, b, put_str16(b, 40, text));
}
/* read one HELLO (want = F_HELLO) or WELCOME (F_WELCOME) frame before dl; 0 ok */
static int read_hs(int fd, int want, int64_t dl, hello_t *h)
{
    uint8_t hd[5], b[1024];
    memset(h, 0, sizeof *h);
    if (recv_all(fd, hd, 5, dl)) return -1;
    uint32_t n = (uint32_t)rd32(hd);
    if (hd[4] != want || n < 41 || n - 1 > sizeof b || recv_all(fd, b, n - 1, dl)) return -1;
    n -= 1;
    if ((uint32_t)rd32(b) != (want == F_HELLO ? HELLO_MAGIC : WELCOME_MAGIC)) return -1;
    if (want == F_HELLO) h->role = b[5]; else h->status = rd32(b + 4);
    for (int i = 0; i < 7; i++) h->p[i] = rd32(b + 8 + 4 * i);
    h->pid = rd32(b + 36);
    size_t off = get_str16(b, 40, n, h->name, sizeof h->name);
    if (want == F_HELLO) get_str16(b, off, n, h->path, sizeof h->path);
    return 0;
}
/* client half of a handshake on a connected fd: 0 ok, -1 failure, 1 refused (status and text in w) */
static int handshake(int fd, int role, const char *name, const char *path, const int *p, hello_t *w)
{
    if (send_hello(fd, role, p, name, path) || read_hs(fd, F_WELCOME, deadline(p[5] > 0 ? p[5] : 30000), w))
        return -1;
    return w->status ? 1 : 0;
}

/* ---------------------------------------------------------------- channels */

typedef struct qg_rx { struct qg_rx *next; qg_buf buf; uint8_t data[]; } qg_rx;
struct qg_chan;
typedef struct qg_half { struct qg_chan *ch; uint64_t seen; } qg_half;
typedef struct qg_chan {
    int fd, closed, peer_gone, aborted, peer_pid;
    pthread_t reader;
    pthread_mutex_t mu, smu; /* state; sending */
    pthread_cond_t cv;
    qg_rx *qhead, *qtail, *held; /* received messages; the read buffer Java holds */
    int8_t *acks; int acap, ahead, an; /* ACK codes not yet taken */
    uint64_t hb;                       /* peer heartbeats, the handshake counts as 1 */
    int N, unacked, wheld, ack_held;   /* writer slots */
    int8_t ack_code;
    qg_buf wbuf;
    qg_half rd, wr;
} qg_chan;
static inline qg_chan *CH(jlong p) { return (qg_chan *)(intptr_t)p; }
static inline qg_chan *HALF(jlong p) { return p ? ((qg_half *)(intptr_t)p)->ch : NULL; }

static void *reader_main(void *a)
{
    qg_chan *ch = a;
    uint8_t h[5], tmp[256];
    for (;;) {
        if (recv_all(ch->fd, h, 5, -1)) break;
        uint32_t n = (uint32_t)rd32(h);
        if (n < 1 || n > MAX_FRAME) break;
        n -= 1;
        if (h[4] == F_MSG) {
            qg_rx *rx = malloc(sizeof *rx + (n ? n : 1));
            if (!rx || (n && recv_all(ch->fd, rx->data, n, -1))) { free(rx); break; }
            rx->next = NULL;
            rx->buf = (qg_buf){ rx->data, (int)n, 0, BUF_READ };
            pthread_mutex_lock(&ch->mu);
            if (ch->qtail) ch->qtail->next = rx; else ch->qhead = rx;
            ch->qtail = rx;
        } else {
            int8_t code = 0;
            for (uint32_t got = 0; got < n;) {
                uint32_t c = n - got < sizeof tmp ? n - got : sizeof tmp;
                if (recv_all(ch->fd, tmp, c, -1)) goto gone;
                if (!got) code = (int8_t)tmp[0];
                got += c;
            }
            pthread_mutex_lock(&ch->mu);
            if (h[4] == F_ACK && n >= 1) {
                if (ch->an == ch->acap) {
                    int nc = ch->acap ? 2 * ch->acap : 16;
                    int8_t *na = malloc(nc);
                    if (!na) { pthread_mutex_unlock(&ch->mu); break; }
                    for (int i = 0; i < ch->an; i++) na[i] = ch->acks[(ch->ahead + i) % ch->acap];
                    free(ch->acks);
                    ch->acks = na; ch->acap = nc; ch->ahead = 0;
                }
                ch->acks[(ch->ahead + ch->an++) % ch->acap] = code;
            } else if (h[4] == F_HB) ch->hb++;
            else if (h[4] == F_ABORT) ch->aborted = 1;
        }
        pthread_cond_broadcast(&ch->cv);
        pthread_mutex_unlock(&ch->mu);
    }
gone:
    pthread_mutex_lock(&ch->mu);
    ch->peer_gone = 1;
    pthread_cond_broadcast(&ch->cv);
    pthread_mutex_unlock(&ch->mu);
    return NULL;
}

/* own / peer params after a handshake decide this side's writer: N slots of S bytes (native.md 6.3) */
static qg_chan *chan_new(int fd, const int *own, const int *peer, int peer_pid)
{
    qg_chan *ch = calloc(1, sizeof *ch);
    int S = own[3] > 0 ? own[3] : peer[1] > 0 ? peer[1] : 1 << 20;
    if (S < 4096) S = 4096;
    if (!ch || !(ch->wbuf.base = malloc(S))) { free(ch); close(fd); return NULL; }
    ch->wbuf.cap = S;
    ch->wbuf.kind = BUF_WRITE;
    ch->N = own[2] > 0 ? own[2] : peer[0] > 0 ? peer[0] : 4;
    ch->fd = fd;
    ch->peer_pid = peer_pid;
    ch->hb = 1;
    ch->rd.ch = ch->wr.ch = ch;
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&ch->cv, &ca);
    pthread_condattr_destroy(&ca);
    pthread_mutex_init(&ch->mu, NULL);
    pthread_mutex_init(&ch->smu, NULL);
    if (pthread_create(&ch->reader, NULL, reader_main, ch)) {
        close(fd); free(ch->wbuf.base); free(ch);
        return NULL;
    }
    return ch;
}

/* wait on the channel's condvar until dl (< 0: no limit); caller holds mu */
static void ch_wait(qg_chan *ch, int64_t dl)
{
    if (dl < 0) { pthread_cond_wait(&ch->cv, &ch->mu); return; }
    struct timespec t;
    t.tv_sec = dl / 1000;
    t.tv_nsec = (dl % 1000) * 1000000;
    pthread_cond_timedwait(&ch->cv, &ch->mu, &t);
}
static int expired(int timeout, int64_t dl) { return timeout == 0 || (dl >= 0 && now_ms() >= dl); }

static void ch_send(qg_chan *ch, int kind, const void *b, size_t n)
{
    pthread_mutex_lock(&ch->smu);
    if (!ch->closed) send_frame(ch->fd, kind, b, n); /* errors: the reader thread sees the EOF */
    pthread_mutex_unlock(&ch->smu);
}

static void ch_close(qg_chan *ch)
{
    pthread_mutex_lock(&ch->smu);
    pthread_mutex_lock(&ch->mu);
    int was = ch->closed;
    ch->closed = 1;
    pthread_cond_broadcast(&ch->cv);
    pthread_mutex_unlock(&ch->mu);
    if (!was) shutdown(ch->fd, SHUT_RDWR);
    pthread_mutex_unlock(&ch->smu);
    if (was) return;
    pthread_join(ch->reader, NULL);
    close(ch->fd);
    pthread_mutex_lock(&ch->mu);
    for (qg_rx *r = ch->qhead, *n; r; r = n) { n = r->next; free(r); }
    free(ch->held);
    ch->qhead = ch->qtail = ch->held = NULL;
    pthread_mutex_unlock(&ch->mu);
}

enum { A_OK, A_TIMEOUT, A_READ, A_GONE, A_ABORT, A_ACKBAD, A_CLOSED };
/* throws for the failure results; returns 1 if it threw */
static int r_throw(JNIEnv *e, int r, int expected, int observed)
{
    switch (r) {
    case A_GONE: throw_hb(e); return 1;
    case A_ABORT: throw_abort(e); return 1;
    case A_ACKBAD: throw_ack(e, expected, observed); return 1;
    case A_CLOSED: throw_logic(e, "channel is closed"); return 1;
    }
    return 0;
}
static int free_slots(qg_chan *ch) { return ch->N - ch->unacked - ch->wheld - ch->ack_held; }

/* write acquire (native.md 4.2): a free slot wins; queued ACKs free slots (checked against expected when check);
   with allow_read a peer message is handed out as the held read buffer (A_READ) */
static int wr_acquire(qg_chan *ch, int check, int8_t expected, int timeout, int allow_read, int8_t *obs, jlong *out)
{
    int64_t dl = deadline(timeout);
    int r;
    pthread_mutex_lock(&ch->mu);
    for (;;) {
        if (ch->closed) { r = A_CLOSED; break; }
        if (ch->wheld || free_slots(ch) > 0) {
            if (!ch->wheld) { ch->wheld = 1; wr32(ch->wbuf.base, 0); ch->wbuf.mon = 0; }
            *out = PTR(&ch->wbuf); r = A_OK; break;
        }
        if (ch->an > 0) {
            int8_t c = ch->acks[ch->ahead];
            ch->ahead = (ch->ahead + 1) % ch->acap; ch->an--; ch->unacked--;
            if (check && c != expected) { *obs = c; r = A_ACKBAD; break; }
            continue;
        }
        if (allow_read && (ch->held || ch->qhead)) {
            if (!ch->held) { ch->held = ch->qhead; ch->qhead = ch->qhead->next; if (!ch->qhead) ch->qtail = NULL; }
            *out = PTR(&ch->held->buf); r = A_READ; break;
        }
        if (ch->aborted) { r = A_ABORT; break; }
        if (ch->peer_gone) { r = A_GONE; break; }
        if (expired(timeout, dl)) { r = A_TIMEOUT; break; }
        ch_wait(ch, dl);
    }
    pthread_mutex_unlock(&ch->mu);
    return r;
}

/* read acquire (native.md 4.4): a held buffer is returned again */
static int rd_acquire(qg_chan *ch, int timeout, jlong *out)
{
    int64_t dl = deadline(timeout);
    int r;
    pthread_mutex_lock(&ch->mu);
    for (;;) {
        if (ch->closed) { r = A_CLOSED; break; }
        if (!ch->held && ch->qhead) {
            ch->held = ch->qhead; ch->qhead = ch->qhead->next;
            if (!ch->qhead) ch->qtail = NULL;
        }
        if (ch->held) { *out = PTR(&ch->held->buf); r = A_OK; break; }
        if (ch->aborted) { r = A_ABORT; break; }
        if (ch->peer_gone) { r = A_GONE; break; }
        if (expired(timeout, dl)) { r = A_TIMEOUT; break; }
        ch_wait(ch, dl);
    }
    pthread_mutex_unlock(&ch->mu);
    return r;
}
static void rd_release(qg_chan *ch, int8_t code)
{
    pthread_mutex_lock(&ch->mu);
    qg_rx *rx = ch->held;
    ch->held = NULL;
    pthread_mutex_unlock(&ch->mu);
    if (!rx) return;
    free(rx);
    ch_send(ch, F_ACK, &code, 1);
}

/* ACK acquire (native.md 4.3) */
static int ack_acquire(qg_chan *ch, int timeout, int8_t *code)
{
    int64_t dl = deadline(timeout);
    int r;
    pthread_mutex_lock(&ch->mu);
    for (;;) {
        if (ch->closed) { r = A_CLOSED; break; }
        if (!ch->ack_held && ch->an > 0) {
            ch->ack_code = ch->acks[ch->ahead];
            ch->ahead = (ch->ahead + 1) % ch->acap; ch->an--; ch->unacked--;
            ch->ack_held = 1;
        }
        if (ch->ack_held) { *code = ch->ack_code; r = A_OK; break; }
        if (ch->aborted) { r = A_ABORT; break; }
        if (ch->peer_gone) { r = A_GONE; break; }
        if (expired(timeout, dl)) { r = A_TIMEOUT; break; }
        ch_wait(ch, dl);
    }
    pthread_mutex_unlock(&ch->mu);
    return r;
}
static void ack_release(qg_chan *ch)
{
    pthread_mutex_lock(&ch->mu);
    ch->ack_held = 0;
    pthread_cond_broadcast(&ch->cv);
    pthread_mutex_unlock(&ch->mu);
}

static void commit(JNIEnv *e, qg_chan *ch)
{
    pthread_mutex_lock(&ch->mu);
    if (!ch->wheld || ch->closed) {
        pthread_mutex_unlock(&ch->mu);
        throw_logic(e, "commit without a held write buffer");
        return;
    }
    int n = has_msg(&ch->wbuf) ? rd32(ch->wbuf.base + H_DOFF) + rd32(ch->wbuf.base + H_DLEN) : 0;
    ch->unacked++; /* the slot stays held until the bytes are out */
    pthread_mutex_unlock(&ch->mu);
    ch_send(ch, F_MSG, ch->wbuf.base, n);
    pthread_mutex_lock(&ch->mu);
    ch->wheld = 0;
    pthread_cond_broadcast(&ch->cv);
    pthread_mutex_unlock(&ch->mu);
}

static jboolean hb_check(qg_half *h, int timeout)
{
    qg_chan *ch = h->ch;
    int64_t dl = deadline(timeout);
    pthread_mutex_lock(&ch->mu);
    while (ch->hb <= h->seen && !ch->peer_gone && !ch->closed && !expired(timeout, dl)) ch_wait(ch, dl);
    jboolean r = ch->hb > h->seen;
    h->seen = ch->hb;
    pthread_mutex_unlock(&ch->mu);
    return r;
}

/* ---------------------------------------------------------------- ShmChannel */

JNIEXPORT void SHM(ShmChannel__1destroyPtr)(JNIEnv *e, jclass c, jlong p)
{
    qg_chan *ch = CH(p);
    if (!ch) return;
    ch_close(ch);
    pthread_mutex_destroy(&ch->mu);
    pthread_mutex_destroy(&ch->smu);
    pthread_cond_destroy(&ch->cv);
    free(ch->acks);
    free(ch->wbuf.base);
    free(ch);
}
JNIEXPORT void SHM(ShmChannel__1close)(JNIEnv *e, jclass c, jlong p) { if (p) ch_close(CH(p)); }
JNIEXPORT jboolean SHM(ShmChannel__1isOpen)(JNIEnv *e, jclass c, jlong p) { return p && !CH(p)->closed; }
JNIEXPORT jlong SHM(ShmChannel__1getWriteChannel)(JNIEnv *e, jclass c, jlong p) { return p ? PTR(&CH(p)->wr) : 0; }
JNIEXPORT jlong SHM(ShmChannel__1getReadChannel)(JNIEnv *e, jclass c, jlong p) { return p ? PTR(&CH(p)->rd) : 0; }

static jbyte acq_wr_read(JNIEnv *e, qg_chan *ch, int check, jbyte expected, int timeout, jobject out)
{
    jlong ptr = 0;
    int8_t obs = 0;
    if (!ch) { throw_logic(e, "null channel"); return 1; }
    int r = wr_acquire(ch, check, expected, timeout, 1, &obs, &ptr);
    if (r_throw(e, r, expected, obs)) return 1;
    if (r == A_OK || r == A_READ) set_cond_long(e, out, ptr);
    return r == A_OK ? 0 : r == A_READ ? 2 : 1;
}
JNIEXPORT jbyte SHM(ShmChannel__1tryAcquireWriteBufferWAcquireReadOnErr)(JNIEnv *e, jclass c, jlong p, jobject out)
{
    return acq_wr_read(e, CH(p), 0, 0, 0, out);
}
JNIEXPORT jbyte SHM(ShmChannel__1tryAcquireWriteBufferWReadAckReleaseTimedWAcquireReadOnErr)(
    JNIEnv *e, jclass c, jbyte expected, jint timeout, jlong p, jobject out)
{
    return acq_wr_read(e, CH(p), 1, expected, timeout, out);
}

/* ---------------------------------------------------------------- ShmFileTwoReader */

static void rd_acq_jni(JNIEnv *e, jlong p, int timeout, jobject out)
{
    qg_chan *ch = HALF(p);
    jlong ptr = 0;
    if (!ch) { throw_logic(e, "null channel"); return; }
    int r = rd_acquire(ch, timeout, &ptr);
    if (!r_throw(e, r, 0, 0) && r == A_OK) set_cond_long(e, out, ptr);
}
JNIEXPORT jboolean SHM(ShmFileTwoReader__1wouldAcquireBufferSucceed)(JNIEnv *e, jclass c, jlong p)
{
    qg_chan *ch = HALF(p);
    if (!ch) return JNI_FALSE;
    pthread_mutex_lock(&ch->mu);
    jboolean r = ch->held || ch->qhead;
    pthread_mutex_unlock(&ch->mu);
    return r;
}
JNIEXPORT void SHM(ShmFileTwoReader__1acquireBufferTimed)(JNIEnv *e, jclass c, jlong p, jint t, jobject out)
{
    rd_acq_jni(e, p, t, out);
}
JNIEXPORT void SHM(ShmFileTwoReader__1tryAcquireBuffer)(JNIEnv *e, jclass c, jlong p, jobject out)
{
    rd_acq_jni(e, p, 0, out);
}
JNIEXPORT void SHM(ShmFileTwoReader__1releaseBuffer)(JNIEnv *e, jclass c, jlong p) { if (HALF(p)) rd_release(HALF(p), 0); }
JNIEXPORT jboolean SHM(ShmFileTwoReader__1haveBuffer)(JNIEnv *e, jclass c, jlong p) { return HALF(p) && HALF(p)->held; }
JNIEXPORT void SHM(ShmFileTwoReader__1tickHeartbeat)(JNIEnv *e, jclass c, jlong p) { if (HALF(p)) ch_send(HALF(p), F_HB, NULL, 0); }
JNIEXPORT jboolean SHM(ShmFileTwoReader__1checkOtherHeartbeat)(JNIEnv *e, jclass c, jlong p)
{
    return p && hb_check((qg_half *)(intptr_t)p, 0);
}
JNIEXPORT jboolean SHM(ShmFileTwoReader__1waitOtherAlive)(JNIEnv *e, jclass c, jlong p, jint t)
{
    return p && hb_check((qg_half *)(intptr_t)p, t);
}

/* ---------------------------------------------------------------- ShmFileTwoWriter */

static jboolean ack_jni(JNIEnv *e, jlong p, int timeout, int8_t *code)
{
    if (!HALF(p)) { throw_logic(e, "null channel"); return JNI_FALSE; }
    int r = ack_acquire(HALF(p), timeout, code);
    return !r_throw(e, r, 0, 0) && r == A_OK;
}
JNIEXPORT jbyte SHM(ShmFileTwoWriter__1acquireReadAckBufferCodeOnly)(JNIEnv *e, jclass c, jlong p)
{
    int8_t code = 0;
    ack_jni(e, p, -1, &code);
    return code;
}
JNIEXPORT void SHM(ShmFileTwoWriter__1acquireReadAckBufferCodeOnlyTimed)(JNIEnv *e, jclass c, jlong p, jint t, jobject out)
{
    int8_t code = 0;
    if (ack_jni(e, p, t, &code)) set_cond_code(e, out, code);
}
JNIEXPORT void SHM(ShmFileTwoWriter__1acquireWriteBufferWReadAckReleaseTimed)(JNIEnv *e, jclass c, jlong p,
                                                                            jbyte expected, jobject out, jint t)
{
    jlong ptr = 0;
    int8_t obs = 0;
    if (!HALF(p)) { throw_logic(e, "null channel"); return; }
    int r = wr_acquire(HALF(p), 1, expected, t, 0, &obs, &ptr);
    if (!r_throw(e, r, expected, obs) && r == A_OK) set_cond_long(e, out, ptr);
}
JNIEXPORT void SHM(ShmFileTwoWriter__1releaseBuffer)(JNIEnv *e, jclass c, jlong p, jboolean isWrite)
{
    if (!HALF(p)) { throw_logic(e, "null channel"); return; }
    if (isWrite) commit(e, HALF(p)); else ack_release(HALF(p));
}
JNIEXPORT jboolean SHM(ShmFileTwoWriter__1checkOtherHeartbeat)(JNIEnv *e, jclass c, jlong p)
{
    return p && hb_check((qg_half *)(intptr_t)p, 0);
}
JNIEXPORT jboolean SHM(ShmFileTwoWriter__1waitOtherAlive)(JNIEnv *e, jclass c, jlong p, jint t)
{
    return p && hb_check((qg_half *)(intptr_t)p, t);
}
JNIEXPORT jint SHM(ShmFileTwoWriter__1getCounter)(JNIEnv *e, jclass c, jlong p, jboolean unacknowledged)
{
    qg_chan *ch = HALF(p);
    if (!ch) return 0;
    pthread_mutex_lock(&ch->mu);
    int r = unacknowledged ? ch->unacked : free_slots(ch);
    pthread_mutex_unlock(&ch->mu);
    return r;
}

/* ---------------------------------------------------------------- ShmChannelClientDir */

typedef struct qg_dir { char name[256], dir[3584], prefix[256]; int p[7], timeout; } qg_dir;

static void jcopy(JNIEnv *e, jstring s, char *out, size_t cap, const char *dflt)
{
    const char *u = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    snprintf(out, cap, "%s", u ? u : dflt);
    if (u) (*e)->ReleaseStringUTFChars(e, s, u);
}
static jstring sfield(JNIEnv *e, jobject o, const char *name)
{
    if (!o) return NULL;
    jclass k = (*e)->GetObjectClass(e, o);
    return (jstring)(*e)->GetObjectField(e, o, (*e)->GetFieldID(e, k, name, SS));
}

JNIEXPORT jlong SHM(ShmChannelClientDir__1generatePtr)(JNIEnv *e, jclass c, jstring name, jobject params, jobject dirp,
                                                      jboolean wl, jintArray users)
{
    qg_dir *d = calloc(1, sizeof *d);
    if (!d) return 0;
    jcopy(e, name, d->name, sizeof d->name, "");
    get_params(e, params, d->p);
    jcopy(e, sfield(e, dirp, "_uxDirPath"), d->dir, sizeof d->dir, STD_DIR);
    jcopy(e, sfield(e, dirp, "_uxFilePrefix"), d->prefix, sizeof d->prefix, "control_");
    if (!strcmp(d->dir, "production")) strcpy(d->dir, STD_DIR);
    if (!strcmp(d->dir, "test")) strcpy(d->dir, TEST_DIR);
    d->timeout = d->p[5] > 0 ? d->p[5] : 30000;
    return PTR(d);
}
JNIEXPORT void SHM(ShmChannelClientDir__1destroyPtr)(JNIEnv *e, jclass c, jlong p) { free((void *)(intptr_t)p); }

static jlong open_channel(JNIEnv *e, jlong dp)
{
    qg_dir *d = (qg_dir *)(intptr_t)dp;
    char sock[4096];
    int p[7];
    hello_t w;
    if (!d) return 0;
    snprintf(sock, sizeof sock, "%s/%sfabric.sock", d->dir, d->prefix);
    memcpy(p, d->p, sizeof p);
    p[5] = d->timeout;
    int fd = uds_connect(sock);
    if (fd < 0) return 0;
    int r = handshake(fd, 1, d->name, "", p, &w);
    if (r) {
        close(fd);
        if (r > 0)
            qg_throw(e, SHMPKG "ShmUDSocketRemoteErrorException", "(" SS SS SS "I)V",
                     jstr(e, "SHM_EXCEPTION_UDSOCKET_REMOTE_ERROR"), jstr(e, "channel refused by the fabric"),
                     jstr(e, w.name), w.status);
        return 0;
    }
    return PTR(chan_new(fd, p, w.p, w.pid));
}
JNIEXPORT jlong SHM(ShmChannelClientDir__1openNewChannel__J)(JNIEnv *e, jclass c, jlong p)
{
    return open_channel(e, p);
}

/* ---------------------------------------------------------------- reverse socket (driver side) */

typedef struct qg_rsock { int lfd, rfd, timeout, p[7]; char path[108]; } qg_rsock;

static void rs_close(qg_rsock *rs)
{
    if (rs->lfd >= 0) { close(rs->lfd); unlink(rs->path); }
    if (rs->rfd >= 0) close(rs->rfd);
    rs->lfd = rs->rfd = -1;
}
static jlong open_reverse(jlong dp)
{
    qg_dir *d = (qg_dir *)(intptr_t)dp;
    char lp[4608], fab[4608];
    hello_t w;
    if (!d) return 0;
    qg_rsock *rs = calloc(1, sizeof *rs);
    if (!rs) return 0;
    memcpy(rs->p, d->p, sizeof rs->p);
    rs->p[5] = d->timeout;
    rs->timeout = rs->p[5] > 0 ? rs->p[5] : 30000;
    snprintf(lp, sizeof lp, "%s/%s%s.sock", d->dir, d->prefix, d->name);
    snprintf(fab, sizeof fab, "%s/%sfabric.sock", d->dir, d->prefix);
    rs->rfd = -1;
    mkdir_p(d->dir);
    if (strlen(lp) >= sizeof rs->path || (rs->lfd = uds_listen(lp)) < 0) { free(rs); return 0; }
    strcpy(rs->path, lp);
    if ((rs->rfd = uds_connect(fab)) < 0 || handshake(rs->rfd, 2, d->name, lp, rs->p, &w)) {
        rs_close(rs); free(rs);
        return 0;
    }
    return PTR(rs);
}
JNIEXPORT jlong SHM(ShmChannelClientDir__1openNewReverseSocket__J)(JNIEnv *e, jclass c, jlong p)
{
    return open_reverse(p);
}

/* wait for the fabric's role-3 connection; 0 when the registration connection ends or on timeout */
static jlong rs_accept(qg_rsock *rs, int timeout)
{
    int64_t dl = deadline(timeout);
    while (rs->lfd >= 0) {
        struct pollfd f[2] = { { rs->lfd, POLLIN, 0 }, { rs->rfd, POLLIN, 0 } };
        int r = poll(f, 2, left(dl));
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return 0;
        if (f[1].revents && !fd_alive(rs->rfd)) { rs_close(rs); return 0; }
        if (!(f[0].revents & POLLIN)) continue;
        int fd = accept4(rs->lfd, NULL, NULL, SOCK_CLOEXEC);
        hello_t h;
        if (fd < 0) continue;
        if (read_hs(fd, F_HELLO, deadline(rs->timeout), &h) || h.role != 3 || send_welcome(fd, 0, rs->p, "")) {
            close(fd);
            continue;
        }
        return PTR(chan_new(fd, rs->p, h.p, h.pid));
    }
    return 0;
}
#define RS(p) ((qg_rsock *)(intptr_t)(p))
JNIEXPORT void SHM(ShmChannelClientReverseSocket__1destroyPtr)(JNIEnv *e, jclass c, jlong p) { if (p) { rs_close(RS(p)); free(RS(p)); } }
JNIEXPORT void SHM(ShmChannelClientReverseSocket__1close)(JNIEnv *e, jclass c, jlong p) { if (p) rs_close(RS(p)); }
JNIEXPORT jlong SHM(ShmChannelClientReverseSocket__1acceptConnection)(JNIEnv *e, jclass c, jlong p) { return p ? rs_accept(RS(p), -1) : 0; }
JNIEXPORT jlong SHM(ShmChannelClientReverseSocket__1acceptConnectionTimed)(JNIEnv *e, jclass c, jlong p, jint t)
{
    return p ? rs_accept(RS(p), t) : 0;
}

/* ---------------------------------------------------------------- server side (the fabric) */

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static int g_lastp[7] = { 0, 0, 0, 0, 0, 30000, 0 }; /* params of the last role-1 client: used for role 3 */

typedef struct qg_pend { struct qg_pend *next; void *obj; } qg_pend;
typedef struct qg_srv {
    char version[256], dir[3584], path[4096];
    int lfd, timeout, polling;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    qg_pend *q[3]; /* [1] channels, [2] registrations */
} qg_srv;
typedef struct qg_rcli { int fd, p[7]; char name[256], path[256]; } qg_rcli;
#define SRV(p) ((qg_srv *)(intptr_t)(p))
#define RC(p) ((qg_rcli *)(intptr_t)(p))

/* accept one connection and do the server half of its handshake; *role 1 -> qg_chan, 2 -> qg_rcli */
static void *srv_take(qg_srv *s, int lfd, int *role)
{
    hello_t h;
    int fd = accept4(lfd, NULL, NULL, SOCK_CLOEXEC);
    if (fd < 0) return NULL;
    if (read_hs(fd, F_HELLO, deadline(s->timeout), &h) || (h.role != 1 && h.role != 2)) {
        int z[7] = { 0 };
        if (h.role) send_welcome(fd, 53, z, "unexpected role");
        close(fd);
        return NULL;
    }
    if (send_welcome(fd, 0, h.p, s->version)) { close(fd); return NULL; }
    *role = h.role;
    if (h.role == 2) {
        qg_rcli *rc = calloc(1, sizeof *rc);
        if (!rc) { close(fd); return NULL; }
        rc->fd = fd;
        memcpy(rc->p, h.p, sizeof h.p);
        strcpy(rc->name, h.name);
        strcpy(rc->path, h.path);
        return rc;
    }
    /* the fabric writes what the client reads */
    int own[7] = { h.p[2], h.p[3], h.p[0], h.p[1], h.p[4], h.p[5], h.p[6] };
    pthread_mutex_lock(&g_mu);
    memcpy(g_lastp, h.p, sizeof g_lastp);
    pthread_mutex_unlock(&g_mu);
    return chan_new(fd, own, h.p, h.pid);
}
/* one caller at a time polls the listening socket (in 100 ms slices); others wait for their queue */
static jlong srv_accept(qg_srv *s, int want, int timeout)
{
    int64_t dl = deadline(timeout);
    void *out = NULL;
    int tried = 0;
    pthread_mutex_lock(&s->mu);
    for (;;) {
        if (s->q[want]) {
            qg_pend *n = s->q[want];
            s->q[want] = n->next;
            out = n->obj;
            free(n);
            break;
        }
        if (s->lfd < 0 || (tried && expired(timeout, dl))) break;
        int slice = left(dl) < 0 || left(dl) > 100 ? 100 : left(dl);
        tried = 1;
        if (s->polling) {
            struct timespec t;
            int64_t until = now_ms() + slice;
            t.tv_sec = until / 1000;
            t.tv_nsec = (until % 1000) * 1000000;
            pthread_cond_timedwait(&s->cv, &s->mu, &t);
            continue;
        }
        s->polling = 1;
        int lfd = s->lfd, role = 0;
        pthread_mutex_unlock(&s->mu);
        struct pollfd f = { lfd, POLLIN, 0 };
        void *obj = poll(&f, 1, slice) > 0 ? srv_take(s, lfd, &role) : NULL;
        pthread_mutex_lock(&s->mu);
        s->polling = 0;
        if (obj) {
            qg_pend *n = calloc(1, sizeof *n), **q = &s->q[role];
            n->obj = obj;
            while (*q) q = &(*q)->next;
            *q = n;
        }
        pthread_cond_broadcast(&s->cv);
    }
    pthread_mutex_unlock(&s->mu);
    return PTR(out);
}

JNIEXPORT jlong SHM(ShmChannelServerSocket__1generatePtr)(JNIEnv *e, jclass c, jstring version)
{
    qg_srv *s = calloc(1, sizeof *s);
    if (!s) return 0;
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jmethodID gp = (*e)->GetStaticMethodID(e, sys, "getProperty", "(" SS ")" SS);
    jstring dir = (jstring)(*e)->CallStaticObjectMethod(e, sys, gp, jstr(e, "qg.shm.dir"));
    jcopy(e, version, s->version, sizeof s->version, "");
    jcopy(e, dir, s->dir, sizeof s->dir, STD_DIR);
    snprintf(s->path, sizeof s->path, "%s/control_fabric.sock", s->dir);
    s->lfd = -1;
    s->timeout = 10000;
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&s->cv, &ca);
    pthread_condattr_destroy(&ca);
    pthread_mutex_init(&s->mu, NULL);
    return PTR(s);
}
static void srv_close(qg_srv *s)
{
    pthread_mutex_lock(&s->mu);
    int fd = s->lfd;
    s->lfd = -1;
    pthread_mutex_unlock(&s->mu);
    if (fd >= 0) { shutdown(fd, SHUT_RDWR); close(fd); unlink(s->path); }
}
JNIEXPORT void SHM(ShmChannelServerSocket__1destroyPtr)(JNIEnv *e, jclass c, jlong p)
{
    qg_srv *s = SRV(p);
    if (!s) return;
    srv_close(s);
    for (int i = 1; i < 3; i++)
        for (qg_pend *n = s->q[i], *x; n; n = x) {
            x = n->next;
            if (i == 1) Java_com_pribedex_querygrid_commons_sharedmemory_ShmChannel__1destroyPtr(e, c, PTR(n->obj));
            else { close(((qg_rcli *)n->obj)->fd); free(n->obj); }
            free(n);
        }
    pthread_mutex_destroy(&s->mu);
    pthread_cond_destroy(&s->cv);
    free(s);
}
JNIEXPORT void SHM(ShmChannelServerSocket__1initializeDirs)(JNIEnv *e, jclass c, jlong p)
{
    if (p && mkdir_p(SRV(p)->dir)) throw_rt(e, 41, "SHM_EXCEPTION_FILE", "cannot create the socket directory");
}
JNIEXPORT void SHM(ShmChannelServerSocket__1open)(JNIEnv *e, jclass c, jlong p)
{
    if (!p) return;
    int fd = uds_listen(SRV(p)->path);
    if (fd < 0) { throw_rt(e, 41, "SHM_EXCEPTION_FILE", "cannot listen on the fabric socket"); return; }
    pthread_mutex_lock(&SRV(p)->mu);
    SRV(p)->lfd = fd;
    pthread_mutex_unlock(&SRV(p)->mu);
}
JNIEXPORT void SHM(ShmChannelServerSocket__1close)(JNIEnv *e, jclass c, jlong p) { if (p) srv_close(SRV(p)); }
JNIEXPORT jstring SHM(ShmChannelServerSocket__1getSocketName)(JNIEnv *e, jclass c, jlong p) { return p ? jstr(e, SRV(p)->path) : NULL; }
JNIEXPORT jlong SHM(ShmChannelServerSocket__1acceptConnectionTimed)(JNIEnv *e, jclass c, jlong p, jint t)
{
    return p ? srv_accept(SRV(p), 1, t) : 0;
}
JNIEXPORT jlong SHM(ShmChannelServerSocket__1acceptReverseConnectionTimed)(JNIEnv *e, jclass c, jlong p, jint t)
{
    return p ? srv_accept(SRV(p), 2, t) : 0;
}

JNIEXPORT void SHM(ShmChannelServerClientSocket__1destroyPtr)(JNIEnv *e, jclass c, jlong p)
{
    if (!p) return;
    if (RC(p)->fd >= 0) close(RC(p)->fd);
    free(RC(p));
}
JNIEXPORT void SHM(ShmChannelServerClientSocket__1close)(JNIEnv *e, jclass c, jlong p)
{
    if (p && RC(p)->fd >= 0) { close(RC(p)->fd); RC(p)->fd = -1; }
}
JNIEXPORT jboolean SHM(ShmChannelServerClientSocket__1isOpen)(JNIEnv *e, jclass c, jlong p) { return p && fd_alive(RC(p)->fd); }
JNIEXPORT jlong SHM(ShmChannelServerClientSocket__1openNewChannel)(JNIEnv *e, jclass c, jlong p)
{
    int lp[7];
    hello_t w;
    if (!p || RC(p)->fd < 0) return 0;
    pthread_mutex_lock(&g_mu);
    memcpy(lp, g_lastp, sizeof lp);
    pthread_mutex_unlock(&g_mu);
    int fd = uds_connect(RC(p)->path);
    if (fd < 0) return 0;
    if (handshake(fd, 3, "fabric", "", lp, &w)) { close(fd); return 0; }
    return PTR(chan_new(fd, lp, w.p, w.pid));
}

/* ---------------------------------------------------------------- ShmData */

static int mon_nominal(const qg_buf *b) { return b->mon > 0 ? b->mon : (b->cap / 4 < 10240 ? b->cap / 4 : 10240); }
static int doff_of(const qg_buf *b) { return has_msg(b) ? rd32(b->base + H_DOFF) : HDR + AL8(mon_nominal(b)); }
static jobject view(JNIEnv *e, qg_buf *b, int off, int n)
{
    if (!b || off < 0 || n < 0 || off + n > b->cap) return NULL;
    return (*e)->NewDirectByteBuffer(e, b->base + off, n);
}

JNIEXPORT void SHM(ShmData__1initializeShm)(JNIEnv *e, jclass c, jlong p, jint cb, jint mb, jint db, jbyte type)
{
    qg_buf *b = BUF(p);
    int64_t need = HDR + AL8((int64_t)mb) + db;
    if (!b || mb < 0 || db < 0) { qg_corrupt(e, "initializeShm: bad sizes"); return; }
    if (need > b->cap) {
        uint8_t *nb = b->kind == BUF_WRITE && need <= MAX_FRAME ? realloc(b->base, need) : NULL;
        if (!nb) { qg_corrupt(e, "initializeShm: %lld bytes do not fit the buffer of %d", (long long)need, b->cap); return; }
        b->base = nb;
        b->cap = (int)need;
    }
    memset(b->base, 0, HDR);
    wr32(b->base + H_MAGIC, (int32_t)QG_MAGIC);
    b->base[H_DBT] = (uint8_t)type;
    wr32(b->base + H_META, mb);
    wr32(b->base + H_DOFF, HDR + AL8(mb));
    wr32(b->base + H_DLEN, db);
    b->mon = mb;
}
JNIEXPORT jobject SHM(ShmData__1getControlBuf)(JNIEnv *e, jclass c, jlong p) { return view(e, BUF(p), 0, HDR); }
JNIEXPORT jobject SHM(ShmData__1getMonitorBuf)(JNIEnv *e, jclass c, jlong p)
{
    return p ? view(e, BUF(p), HDR, doff_of(BUF(p)) - HDR) : NULL;
}
JNIEXPORT jobject SHM(ShmData__1getDataBuf)(JNIEnv *e, jclass c, jlong p)
{
    qg_buf *b = BUF(p);
    if (!b) return NULL;
    int off = doff_of(b);
    return view(e, b, off, has_msg(b) ? rd32(b->base + H_DLEN) : b->cap - off);
}
JNIEXPORT jbyte SHM(ShmData__1getDataBufType)(JNIEnv *e, jclass c, jlong p) { return has_msg(BUF(p)) ? BUF(p)->base[H_DBT] : 0; }
JNIEXPORT jint SHM(ShmData__1getShmBufSize)(JNIEnv *e, jclass c, jlong p) { return p ? BUF(p)->cap : 0; }
JNIEXPORT jint SHM(ShmData__1getMaxMonitorBufSize)(JNIEnv *e, jclass c, jlong p) { return p ? mon_nominal(BUF(p)) : 0; }
JNIEXPORT jint SHM(ShmData__1getMaxDataBufSize)(JNIEnv *e, jclass c, jlong p) { return p ? BUF(p)->cap - doff_of(BUF(p)) : 0; }
