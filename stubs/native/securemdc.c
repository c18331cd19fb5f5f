/*
 * securemdc.c - a small working stand-in for the display maker's secure-MDC library ("native-lib"),
 * which can't be had. It implements the four natives of
 * vd.samsung.mobilecalibration.control.SoketControlPCLess with OpenSSL, so that the app's secure
 * (TLS) PC-less path runs against stubs/java/standin/DisplayStandIn.
 *
 * The exchange, as DisplayStandIn plays it (the app has already closed its own first connection
 * after it read MDCSTART<<TLS>> there; connectSecureMDC opens a new one):
 *   TCP connect -> display sends "MDCSTART<<TLS>>" in clear -> TLS handshake on the same socket
 *   (no certificate check: the display's certificate is self-signed) -> we send "MDCAUTH<<pin>>"
 *   -> display answers "MDCAUTH<<PASS>>" (accepted) or "MDCAUTH<<FAIL>>" and closes (refused).
 *   Then plain MDC frames (AA cmd id len data cs) go both ways inside TLS.
 * connectSecureMDC returns a server id >= 0, or -1 (can't connect / not a TLS display / TLS failed)
 * or -2 (PIN refused). sendSecureMDC returns the whole reply frame AA FF id len data cs, or null.
 * closeSecureMDC takes no id: it closes the connection of the calling object (its serverID field),
 * or all of them if that field can't be read.
 */
#include <jni.h>
#include <netdb.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

#define MAXCONN 32
#define TIMEOUT_S 3

typedef struct { int id, fd; SSL *ssl; pthread_mutex_t lock; } conn_t;
static conn_t table[MAXCONN];
static int next_id;
static SSL_CTX *ctx;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

static void set_timeout(int fd, int s) {
    struct timeval tv = { s, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv); /* also bounds connect() on Linux */
}

static int tcp_connect(const char *host, int port) {
    char ps[16]; struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *res, *a; int fd = -1;
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &res)) return -1;
    for (a = res; a && fd < 0; a = a->ai_next) {
        if ((fd = socket(a->ai_family, a->ai_socktype, 0)) < 0) continue;
        set_timeout(fd, 5);
        if (connect(fd, a->ai_addr, a->ai_addrlen)) { close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads a text message ending with its second '>' (e.g. MDCSTART<<TLS>>), from the fd or the TLS. */
static int read_tag(int fd, SSL *ssl, char *buf, int cap) {
    int n = 0, gt = 0; char c;
    while (n < cap - 1 && gt < 2) {
        if ((ssl ? SSL_read(ssl, &c, 1) : (int)read(fd, &c, 1)) != 1) return -1;
        buf[n++] = c; if (c == '>') gt++;
    }
    buf[n] = 0;
    return gt == 2 ? n : -1;
}

static conn_t *find(int id) {
    for (int i = 0; i < MAXCONN; i++) if (table[i].ssl && table[i].id == id) return &table[i];
    return NULL;
}

static void drop(conn_t *c) { /* caller holds table_lock */
    pthread_mutex_lock(&c->lock);
    SSL_shutdown(c->ssl); SSL_free(c->ssl); close(c->fd);
    c->ssl = NULL; c->fd = -1;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT jint JNICALL Java_vd_samsung_mobilecalibration_control_SoketControlPCLess_connectSecureMDC(
        JNIEnv *env, jobject self, jstring jip, jint port, jstring jauth) {
    char buf[128]; int rc = -1, fd, slot = -1;
    SSL *ssl = NULL;
    const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
    const char *auth = (*env)->GetStringUTFChars(env, jauth, NULL);
    pthread_mutex_lock(&table_lock);
    if (!ctx) {
        ctx = SSL_CTX_new(TLS_client_method());
        SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
        for (int i = 0; i < MAXCONN; i++) pthread_mutex_init(&table[i].lock, NULL);
    }
    pthread_mutex_unlock(&table_lock);
    if ((fd = tcp_connect(ip, port)) < 0) goto out;
    set_timeout(fd, TIMEOUT_S);
    if (read_tag(fd, NULL, buf, sizeof buf) < 0 || strcmp(buf, "MDCSTART<<TLS>>")) goto out;
    ssl = SSL_new(ctx);
    SSL_set_fd(ssl, fd);
    if (SSL_connect(ssl) != 1 || SSL_write(ssl, auth, strlen(auth)) <= 0
            || read_tag(fd, ssl, buf, sizeof buf) < 0) goto out;
    if (strcmp(buf, "MDCAUTH<<PASS>>")) { rc = -2; goto out; }
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAXCONN && slot < 0; i++) if (!table[i].ssl) slot = i;
    if (slot >= 0) {
        table[slot].id = rc = next_id++ & 0x7fffffff;
        table[slot].fd = fd; table[slot].ssl = ssl; ssl = NULL; fd = -1;
    }
    pthread_mutex_unlock(&table_lock);
out:
    if (ssl) { SSL_shutdown(ssl); SSL_free(ssl); }
    if (fd >= 0) close(fd);
    ERR_clear_error();
    (*env)->ReleaseStringUTFChars(env, jip, ip);
    (*env)->ReleaseStringUTFChars(env, jauth, auth);
    return rc;
}

static int ssl_read_n(SSL *ssl, unsigned char *p, int n) {
    for (int k; n > 0; p += k, n -= k) if ((k = SSL_read(ssl, p, n)) <= 0) return -1;
    return 0;
}

static jbyteArray send_frame(JNIEnv *env, jbyteArray data, jint size, jint id, int want_reply) {
    unsigned char out[1024], in[260]; int n = size, len;
    jbyteArray res = NULL;
    if (!data || n <= 0) return NULL;
    if (n > (int)sizeof out) n = sizeof out;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)out);
    pthread_mutex_lock(&table_lock);
    conn_t *c = find(id);
    if (c) pthread_mutex_lock(&c->lock);
    pthread_mutex_unlock(&table_lock);
    if (!c) return NULL;
    int fl = fcntl(c->fd, F_GETFL);                   /* drop a late reply to an earlier frame */
    fcntl(c->fd, F_SETFL, fl | O_NONBLOCK);
    while (SSL_read(c->ssl, in, sizeof in) > 0) {}
    fcntl(c->fd, F_SETFL, fl);
    ERR_clear_error();
    if (SSL_write(c->ssl, out, n) == n && want_reply) {
        do { if (ssl_read_n(c->ssl, in, 1)) goto out; } while (in[0] != 0xAA);
        if (ssl_read_n(c->ssl, in + 1, 3) || in[1] != 0xFF) goto out;
        len = in[3] + 5;
        if (ssl_read_n(c->ssl, in + 4, len - 4)) goto out;
        res = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, res, 0, len, (jbyte *)in);
    }
out:
    ERR_clear_error();
    pthread_mutex_unlock(&c->lock);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_vd_samsung_mobilecalibration_control_SoketControlPCLess_sendSecureMDC(
        JNIEnv *env, jobject self, jbyteArray data, jint size, jint id) {
    return send_frame(env, data, size, id, 1);
}

JNIEXPORT jbyteArray JNICALL Java_vd_samsung_mobilecalibration_control_SoketControlPCLess_sendSecureMDCNoReturn(
        JNIEnv *env, jobject self, jbyteArray data, jint size, jint id) {
    return send_frame(env, data, size, id, 0);
}

JNIEXPORT jint JNICALL Java_vd_samsung_mobilecalibration_control_SoketControlPCLess_closeSecureMDC(
        JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "serverID", "I");
    int all = f == NULL, id = all ? -1 : (*env)->GetIntField(env, self, f);
    if (all) (*env)->ExceptionClear(env);
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAXCONN; i++)
        if (table[i].ssl && (all || table[i].id == id)) drop(&table[i]);
    pthread_mutex_unlock(&table_lock);
    return 0;
}
