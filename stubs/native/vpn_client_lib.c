/*
 * Stand-in (not the real engine): the native VPN engine libvpn_client_lib behind
 * com.valtavo.app.NativeLib. It talks to the VPN server stand-in (com.valtavo.stubs.VpnServerStub)
 * over TCP and moves packets between the TUN fd and that server.
 *
 * Wire protocol: every frame is [type u8][payload length u16 BE][padding length u16 BE], then the
 * payload, then that many zero bytes. The client opens with HELLO
 * "v=1 proto=native|vless mode=N pad=0|1 dummy=0|1 token=T"; the server answers OK "<ip>" or
 * ERR "<reason>". After that DATA frames carry one IP packet each, PING is answered by PONG with
 * the same payload, DUMMY is cover traffic the server drops, and CLOSE "<reason>" ends a session.
 */
// pipe2 and SOCK_NONBLOCK are GNU extensions.
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>

enum { FR_HELLO = 1, FR_OK, FR_ERR, FR_DATA, FR_PING, FR_PONG, FR_DUMMY, FR_CLOSE };
enum { ST_IDLE, ST_CONNECTING, ST_READY, ST_RUNNING, ST_ENDED, ST_FAILED };

#define HDR 5
#define MAX_PAYLOAD 65535
// With constant padding on, every frame body (payload + padding) is at least this long.
#define PAD_TO 1500
#define BUF_CAP (HDR + MAX_PAYLOAD + MAX_PAYLOAD)
#define CONNECT_TIMEOUT_MS 5000
#define REPLY_TIMEOUT_MS 5000
#define PING_EVERY_MS 1000
#define DUMMY_EVERY_MS 500
#define SILENCE_LIMIT_MS 10000

typedef struct client {
    struct client *next;
    // Registry reference plus one per call in progress; guarded by g_lock.
    int refs;
    pthread_mutex_t lock;
    int constant_padding, dummy_traffic;
    // A byte written to wake[1] (and never read back) wakes every poll below for good.
    int wake[2];
    int stop;
    int state;
    int sock;
    char transport[16];
    char reason[32];
    // The reason the server gave when it closed the session.
    char said[32];
    char ip[64];
    uint64_t tx, rx;
    int64_t started_ms, ended_ms;
    // What configureBypass was given.
    char **cidrs;
    int ncidrs;
    int *uids;
    int nuids;
    jobject service;
    // Receive buffer and frame building buffer, used only by the thread that owns the socket.
    unsigned char *rbuf, *tbuf;
    size_t rlen;
    int64_t last_rx_ms, last_data_tx_ms;
    unsigned seed;
} client;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static client *g_clients;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

// Handles are checked against the live clients, so a stale handle is answered, never followed.
static client *acquire(jlong handle) {
    client *found = NULL;
    pthread_mutex_lock(&g_lock);
    for (client *c = g_clients; c; c = c->next) {
        if ((jlong) (intptr_t) c == handle) {
            c->refs++;
            found = c;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return found;
}

static void free_client(JNIEnv *env, client *c) {
    if (c->sock >= 0) close(c->sock);
    close(c->wake[0]);
    close(c->wake[1]);
    for (int i = 0; i < c->ncidrs; i++) free(c->cidrs[i]);
    free(c->cidrs);
    free(c->uids);
    if (c->service) (*env)->DeleteGlobalRef(env, c->service);
    free(c->rbuf);
    free(c->tbuf);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

// The last reference frees the client, so destroyClient never frees one that a call still uses.
static void release(JNIEnv *env, client *c) {
    pthread_mutex_lock(&g_lock);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (last) free_client(env, c);
}

// The first reason given is the one kept. Called with c->lock held.
static void set_reason(client *c, const char *reason) {
    if (!c->reason[0]) snprintf(c->reason, sizeof c->reason, "%s", reason);
}

static void request_stop(client *c) {
    pthread_mutex_lock(&c->lock);
    if (!c->stop) {
        c->stop = 1;
        if (write(c->wake[1], "x", 1) < 0) { /* the pipe is non-blocking and was empty */ }
        // Nothing else is using a handshaken socket that no tunnel runs on, so it closes here.
        if (c->state == ST_READY) {
            close(c->sock);
            c->sock = -1;
            c->state = ST_ENDED;
            c->ended_ms = now_ms();
        }
        if (c->state == ST_IDLE || c->state == ST_ENDED) set_reason(c, "user_disconnect");
    }
    pthread_mutex_unlock(&c->lock);
}

// Waits for events on fd: the revents, 0 on timeout, -2 when a disconnect was asked for.
static int wait_fd(client *c, int fd, short events, int timeout_ms) {
    struct pollfd p[2] = { { c->wake[0], POLLIN, 0 }, { fd, events, 0 } };
    for (;;) {
        int r = poll(p, 2, timeout_ms);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) return POLLERR;
        if (p[0].revents) return -2;
        return r == 0 ? 0 : p[1].revents;
    }
}

static void count(client *c, uint64_t *counter, size_t n) {
    pthread_mutex_lock(&c->lock);
    *counter += n;
    pthread_mutex_unlock(&c->lock);
}

static int pump_rx(client *c, int tun);

// Sends all of buf; 0 on success, -1 on error, -2 on disconnect. While the socket is full, a
// running tunnel keeps reading the server, so neither side can block the other for good.
static int send_all(client *c, int fd, const unsigned char *buf, size_t n, int tun) {
    size_t off = 0;
    while (off < n) {
        ssize_t w = send(fd, buf + off, n - off, MSG_NOSIGNAL | MSG_DONTWAIT);
        if (w > 0) {
            off += (size_t) w;
            continue;
        }
        if (w < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) return -1;
        int ev = wait_fd(c, fd, tun >= 0 ? POLLOUT | POLLIN : POLLOUT, REPLY_TIMEOUT_MS);
        if (ev == -2) return -2;
        if (ev == 0) return -1;
        if ((ev & POLLIN) && pump_rx(c, tun) < 0) return -1;
        if ((ev & (POLLERR | POLLNVAL)) && !(ev & POLLOUT)) return -1;
    }
    count(c, &c->tx, n);
    return 0;
}

static int send_frame(client *c, int fd, int type, const void *payload, size_t len, int tun) {
    // The hello goes out unpadded: padding is what the session agrees on.
    size_t pad = 0;
    if (c->constant_padding && type != FR_HELLO && len < PAD_TO) pad = PAD_TO - len;
    unsigned char *b = c->tbuf;
    b[0] = (unsigned char) type;
    b[1] = (unsigned char) (len >> 8);
    b[2] = (unsigned char) len;
    b[3] = (unsigned char) (pad >> 8);
    b[4] = (unsigned char) pad;
    memcpy(b + HDR, payload, len);
    memset(b + HDR + len, 0, pad);
    return send_all(c, fd, b, HDR + len + pad, tun);
}

// Length of the complete frame at the start of the receive buffer, or 0.
static size_t frame_ready(client *c) {
    if (c->rlen < HDR) return 0;
    size_t total = HDR + ((size_t) c->rbuf[1] << 8 | c->rbuf[2]) + ((size_t) c->rbuf[3] << 8 | c->rbuf[4]);
    return c->rlen >= total ? total : 0;
}

static void drop_frame(client *c, size_t total) {
    memmove(c->rbuf, c->rbuf + total, c->rlen - total);
    c->rlen -= total;
}

// Reads what the socket holds: bytes read, 0 for none yet, -1 when the server has gone.
static ssize_t read_sock(client *c) {
    ssize_t r = recv(c->sock, c->rbuf + c->rlen, BUF_CAP - c->rlen, MSG_DONTWAIT);
    if (r == 0) return -1;
    if (r < 0) return errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR ? 0 : -1;
    c->rlen += (size_t) r;
    c->last_rx_ms = now_ms();
    count(c, &c->rx, (size_t) r);
    return r;
}

// Reads from the server and handles every complete frame: DATA goes into the TUN (dropped when
// the TUN is full, as a real interface does). -1 when the session is over (reason set).
static int pump_rx(client *c, int tun) {
    if (read_sock(c) < 0) {
        pthread_mutex_lock(&c->lock);
        set_reason(c, "server_closed");
        pthread_mutex_unlock(&c->lock);
        return -1;
    }
    size_t total;
    while ((total = frame_ready(c)) > 0) {
        int type = c->rbuf[0];
        size_t len = (size_t) c->rbuf[1] << 8 | c->rbuf[2];
        if (type == FR_DATA && len > 0) {
            if (write(tun, c->rbuf + HDR, len) < 0 && errno != EAGAIN && errno != EWOULDBLOCK) {
                pthread_mutex_lock(&c->lock);
                set_reason(c, "tun_closed");
                pthread_mutex_unlock(&c->lock);
                return -1;
            }
        } else if (type == FR_CLOSE) {
            // "auth_failed" (the token was revoked) is kept as the reason; any other end is
            // server_closed, with the server's word kept for the error text.
            size_t n = len < sizeof c->said - 1 ? len : sizeof c->said - 1;
            pthread_mutex_lock(&c->lock);
            memcpy(c->said, c->rbuf + HDR, n);
            c->said[n] = 0;
            set_reason(c, strcmp(c->said, "auth_failed") == 0 ? "auth_failed" : "server_closed");
            pthread_mutex_unlock(&c->lock);
            return -1;
        }
        drop_frame(c, total);
    }
    return 0;
}

// Ends a handshake that did not succeed; returns the "err:" answer.
static jstring fail(JNIEnv *env, client *c, int fd, const char *reason) {
    if (fd >= 0) close(fd);
    pthread_mutex_lock(&c->lock);
    int stopped = c->stop;
    c->sock = -1;
    c->state = ST_FAILED;
    c->ended_ms = now_ms();
    set_reason(c, stopped ? "user_disconnect" : reason);
    pthread_mutex_unlock(&c->lock);
    char out[64];
    snprintf(out, sizeof out, "err:%s", stopped ? "cancelled" : reason);
    return (*env)->NewStringUTF(env, out);
}

// Connects with a deadline, giving up at once on disconnect. The connected socket, or -1 with
// *why set.
static int dial(client *c, const char *host, const char *port, const char **why) {
    struct addrinfo hints = { 0 }, *res = NULL;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        *why = "unknown_host";
        return -1;
    }
    int fd = -1;
    *why = "connection_failed";
    for (struct addrinfo *a = res; a && fd < 0 && !c->stop; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, a->ai_protocol);
        if (fd < 0) continue;
        int err = 0;
        if (connect(fd, a->ai_addr, a->ai_addrlen) < 0) {
            err = errno;
            if (err == EINPROGRESS) {
                int ev = wait_fd(c, fd, POLLOUT, CONNECT_TIMEOUT_MS);
                socklen_t l = sizeof err;
                if (ev == -2) err = ECANCELED;
                else if (ev == 0) err = ETIMEDOUT;
                else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l) < 0) err = errno;
            }
        }
        if (err) {
            *why = err == ECONNREFUSED ? "connection_refused"
                 : err == ETIMEDOUT ? "connect_timeout" : "connection_failed";
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

// Phase 1 for both kinds of server: connect, send the hello, wait for OK or ERR.
static jstring do_handshake(JNIEnv *env, client *c, const char *server, const char *hello,
                            const char *transport) {
    pthread_mutex_lock(&c->lock);
    int state = c->state, stopped = c->stop;
    if (state == ST_IDLE && !stopped) c->state = ST_CONNECTING;
    pthread_mutex_unlock(&c->lock);
    if (state != ST_IDLE) return (*env)->NewStringUTF(env, "err:busy");
    if (stopped) return fail(env, c, -1, "cancelled");

    // "host:port", the host possibly in brackets (IPv6).
    char host[256], port[16];
    const char *colon = strrchr(server, ':');
    if (!colon || colon == server || strlen(colon + 1) >= sizeof port
        || (size_t) (colon - server) >= sizeof host) {
        return fail(env, c, -1, "bad_server_address");
    }
    snprintf(host, sizeof host, "%.*s", (int) (colon - server), server);
    snprintf(port, sizeof port, "%s", colon + 1);
    if (host[0] == '[' && host[strlen(host) - 1] == ']') {
        memmove(host, host + 1, strlen(host));
        host[strlen(host) - 1] = 0;
    }

    const char *why;
    int fd = dial(c, host, port, &why);
    if (fd < 0) return fail(env, c, -1, why);
    c->sock = fd;
    c->rlen = 0;
    int r = send_frame(c, fd, FR_HELLO, hello, strlen(hello), -1);
    if (r < 0) return fail(env, c, fd, "server_closed");

    // Wait for the server's answer frame.
    int64_t deadline = now_ms() + REPLY_TIMEOUT_MS;
    size_t total;
    while ((total = frame_ready(c)) == 0) {
        int left = (int) (deadline - now_ms());
        int ev = left > 0 ? wait_fd(c, fd, POLLIN, left) : 0;
        if (ev == -2) return fail(env, c, fd, "cancelled");
        if (ev == 0) return fail(env, c, fd, "handshake_timeout");
        if (read_sock(c) < 0) return fail(env, c, fd, "server_closed");
        if (c->rlen == BUF_CAP) return fail(env, c, fd, "protocol_error");
    }
    int type = c->rbuf[0];
    size_t len = (size_t) c->rbuf[1] << 8 | c->rbuf[2];
    char text[64];
    size_t n = len < sizeof text - 1 ? len : sizeof text - 1;
    memcpy(text, c->rbuf + HDR, n);
    text[n] = 0;
    drop_frame(c, total);
    if (type == FR_ERR) return fail(env, c, fd, n ? text : "refused");
    if (type != FR_OK || n == 0) return fail(env, c, fd, "protocol_error");

    pthread_mutex_lock(&c->lock);
    int cancelled = c->stop;
    if (!cancelled) {
        c->state = ST_READY;
        snprintf(c->ip, sizeof c->ip, "%s", text);
        snprintf(c->transport, sizeof c->transport, "%s", transport);
    }
    pthread_mutex_unlock(&c->lock);
    if (cancelled) return fail(env, c, fd, "cancelled");
    char out[80];
    snprintf(out, sizeof out, "ok:%s", text);
    return (*env)->NewStringUTF(env, out);
}

// Phase 2: moves packets until disconnect (NULL) or until the session ends (an error text).
static jstring run_tunnel(JNIEnv *env, client *c, int tun) {
    pthread_mutex_lock(&c->lock);
    int state = c->state, stopped = c->stop;
    if (state == ST_READY && !stopped) {
        c->state = ST_RUNNING;
        c->started_ms = now_ms();
    }
    pthread_mutex_unlock(&c->lock);
    // A disconnect between handshake and tunnel start is an ordinary end.
    if (stopped) return NULL;
    if (state != ST_READY) return (*env)->NewStringUTF(env, "Tunnel started without a handshake");

    int fl = fcntl(tun, F_GETFL);
    if (fl < 0 || fcntl(tun, F_SETFL, fl | O_NONBLOCK) < 0) {
        pthread_mutex_lock(&c->lock);
        set_reason(c, "tun_closed");
        pthread_mutex_unlock(&c->lock);
    }
    unsigned char *pkt = malloc(MAX_PAYLOAD);
    int64_t now = now_ms(), next_ping = now, next_dummy = now + DUMMY_EVERY_MS;
    c->last_rx_ms = now;
    c->last_data_tx_ms = now;
    int ended = pkt == NULL || c->reason[0];

    while (!ended) {
        now = now_ms();
        if (now >= next_ping) {
            // Keepalive: the payload is our clock, which the server sends back.
            unsigned char stamp[8];
            for (int i = 0; i < 8; i++) stamp[i] = (unsigned char) ((uint64_t) now >> (56 - 8 * i));
            if (send_frame(c, c->sock, FR_PING, stamp, sizeof stamp, tun) < 0) break;
            next_ping = now + PING_EVERY_MS;
        }
        if (now >= next_dummy) {
            // Adaptive cover traffic: a random-sized dummy frame only when no packet went out.
            if (c->dummy_traffic && c->last_data_tx_ms < next_dummy - DUMMY_EVERY_MS) {
                size_t n = 64 + (size_t) (rand_r(&c->seed) % 512);
                for (size_t i = 0; i < n; i++) pkt[i] = (unsigned char) rand_r(&c->seed);
                if (send_frame(c, c->sock, FR_DUMMY, pkt, n, tun) < 0) break;
            }
            next_dummy = now + DUMMY_EVERY_MS;
        }
        if (now - c->last_rx_ms > SILENCE_LIMIT_MS) {
            pthread_mutex_lock(&c->lock);
            set_reason(c, "timeout");
            pthread_mutex_unlock(&c->lock);
            break;
        }

        int64_t next = next_ping < next_dummy ? next_ping : next_dummy;
        struct pollfd p[3] = { { c->wake[0], POLLIN, 0 }, { c->sock, POLLIN, 0 }, { tun, POLLIN, 0 } };
        int r = poll(p, 3, next > now ? (int) (next - now) : 0);
        if (r < 0 && errno != EINTR) break;
        if (r <= 0) continue;
        if (p[0].revents) break;
        if (p[1].revents && pump_rx(c, tun) < 0) break;
        if (p[2].revents & POLLIN) {
            // Each read is one packet: the TUN keeps packet boundaries. A bounded batch per round
            // keeps the server side served too.
            for (int i = 0; i < 32; i++) {
                ssize_t n = read(tun, pkt, MAX_PAYLOAD);
                if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)) break;
                if (n <= 0) {
                    pthread_mutex_lock(&c->lock);
                    set_reason(c, "tun_closed");
                    pthread_mutex_unlock(&c->lock);
                    ended = 1;
                    break;
                }
                if (send_frame(c, c->sock, FR_DATA, pkt, (size_t) n, tun) < 0) {
                    ended = 1;
                    break;
                }
                c->last_data_tx_ms = now_ms();
            }
        } else if (p[2].revents) {
            pthread_mutex_lock(&c->lock);
            set_reason(c, "tun_closed");
            pthread_mutex_unlock(&c->lock);
            break;
        }
    }
    free(pkt);

    pthread_mutex_lock(&c->lock);
    // Leaving without a reason of our own means a disconnect or a failed send to the server.
    set_reason(c, c->stop ? "user_disconnect" : "network_error");
    close(c->sock);
    c->sock = -1;
    c->state = ST_ENDED;
    c->ended_ms = now_ms();
    char reason[32], said[32];
    snprintf(reason, sizeof reason, "%s", c->reason);
    snprintf(said, sizeof said, "%s", c->said);
    pthread_mutex_unlock(&c->lock);

    if (strcmp(reason, "user_disconnect") == 0) return NULL;
    char text[128];
    if (strcmp(reason, "auth_failed") == 0) snprintf(text, sizeof text, "Authentication failed: the server revoked the session");
    else if (strcmp(reason, "server_closed") == 0 && said[0]) snprintf(text, sizeof text, "The server closed the session (%s)", said);
    else if (strcmp(reason, "server_closed") == 0) snprintf(text, sizeof text, "The server closed the connection");
    else if (strcmp(reason, "timeout") == 0) snprintf(text, sizeof text, "The server stopped responding");
    else if (strcmp(reason, "tun_closed") == 0) snprintf(text, sizeof text, "The TUN interface was closed");
    else snprintf(text, sizeof text, "The connection to the server was lost");
    return (*env)->NewStringUTF(env, text);
}

// The value of "key" in a flat reading of a JSON text: a string or a bare number.
static int json_field(const char *json, const char *key, char *out, size_t cap) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    for (const char *p = strstr(json, quoted); p; p = strstr(p + 1, quoted)) {
        const char *v = p + strlen(quoted);
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        // A key is followed by a colon; the same text as a value is not.
        if (*v != ':') continue;
        v++;
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        size_t n = 0;
        if (*v == '"') {
            for (v++; *v && *v != '"' && n + 1 < cap; v++) {
                if (*v == '\\' && v[1]) v++;
                out[n++] = *v;
            }
        } else {
            while (*v && *v != ',' && *v != '}' && *v != ']' && *v != ' ' && n + 1 < cap) out[n++] = *v++;
        }
        out[n] = 0;
        return n > 0;
    }
    return 0;
}

// ===== JNI entry points =====

JNIEXPORT jlong JNICALL Java_com_valtavo_app_NativeLib_createClient(
        JNIEnv *env, jobject self, jboolean constantPadding, jboolean dummyTraffic) {
    client *c = calloc(1, sizeof *c);
    if (!c) return 0;
    c->rbuf = malloc(BUF_CAP);
    c->tbuf = malloc(BUF_CAP);
    if (!c->rbuf || !c->tbuf || pipe2(c->wake, O_CLOEXEC | O_NONBLOCK) < 0) {
        free(c->rbuf);
        free(c->tbuf);
        free(c);
        return 0;
    }
    pthread_mutex_init(&c->lock, NULL);
    c->constant_padding = constantPadding;
    c->dummy_traffic = dummyTraffic;
    c->sock = -1;
    c->state = ST_IDLE;
    c->seed = (unsigned) now_ms() ^ (unsigned) (uintptr_t) c;
    c->refs = 1;
    pthread_mutex_lock(&g_lock);
    c->next = g_clients;
    g_clients = c;
    pthread_mutex_unlock(&g_lock);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_valtavo_app_NativeLib_destroyClient(JNIEnv *env, jobject self, jlong handle) {
    client *c = acquire(handle);
    if (!c) return;
    // Unlinked first, so the handle is dead for every later call.
    pthread_mutex_lock(&g_lock);
    for (client **p = &g_clients; *p; p = &(*p)->next) {
        if (*p == c) {
            *p = c->next;
            c->refs--;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    // A call still blocking on this client is told to return; the last one out frees it.
    request_stop(c);
    release(env, c);
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_handshake(
        JNIEnv *env, jobject self, jlong handle, jstring server, jstring sni, jstring token,
        jboolean insecure, jint transportMode, jstring realitySni, jstring realitySecret) {
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "err:invalid_handle");
    // What the user picked, as shown back in stats; Auto settles on Stealth when a stealth
    // option is on, else on Speed.
    static const char *names[] = { NULL, "Speed", "Stealth", "Reality" };
    const char *transport = transportMode == 0 ? (c->constant_padding || c->dummy_traffic ? "Stealth" : "Speed")
        : transportMode > 0 && transportMode <= 3 ? names[transportMode] : NULL;
    jstring out;
    if (!server || !token) {
        out = (*env)->NewStringUTF(env, "err:bad_arguments");
    } else if (!transport) {
        out = (*env)->NewStringUTF(env, "err:unsupported_transport");
    } else {
        const char *s = (*env)->GetStringUTFChars(env, server, NULL);
        const char *t = (*env)->GetStringUTFChars(env, token, NULL);
        char *hello = malloc(strlen(t) + 96);
        sprintf(hello, "v=1 proto=native mode=%d pad=%d dummy=%d token=%s", (int) transportMode,
                c->constant_padding, c->dummy_traffic, t);
        out = do_handshake(env, c, s, hello, transport);
        free(hello);
        (*env)->ReleaseStringUTFChars(env, server, s);
        (*env)->ReleaseStringUTFChars(env, token, t);
    }
    release(env, c);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_handshakeVless(
        JNIEnv *env, jobject self, jlong handle, jstring configJson) {
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "err:invalid_handle");
    const char *json = configJson ? (*env)->GetStringUTFChars(env, configJson, NULL) : NULL;
    char address[256], port[32], id[256];
    jstring out;
    if (!json || !json_field(json, "address", address, sizeof address)
        || !json_field(json, "port", port, sizeof port) || !json_field(json, "id", id, sizeof id)) {
        out = (*env)->NewStringUTF(env, "err:bad_vless_config");
    } else {
        // Gson writes numbers from a map as doubles ("443.0"): the port is read as a number.
        char server[300], hello[400];
        snprintf(server, sizeof server, strchr(address, ':') ? "[%s]:%ld" : "%s:%ld", address, strtol(port, NULL, 10));
        snprintf(hello, sizeof hello, "v=1 proto=vless mode=0 pad=%d dummy=%d token=%s",
                 c->constant_padding, c->dummy_traffic, id);
        out = do_handshake(env, c, server, hello, "VLESS");
    }
    if (json) (*env)->ReleaseStringUTFChars(env, configJson, json);
    release(env, c);
    return out;
}

JNIEXPORT void JNICALL Java_com_valtavo_app_NativeLib_configureBypass(
        JNIEnv *env, jobject self, jlong handle, jobject vpnService, jobjectArray ruCidrs, jintArray whitelistUids) {
    client *c = acquire(handle);
    if (!c) return;
    pthread_mutex_lock(&c->lock);
    for (int i = 0; i < c->ncidrs; i++) free(c->cidrs[i]);
    free(c->cidrs);
    free(c->uids);
    c->cidrs = NULL;
    c->uids = NULL;
    c->ncidrs = c->nuids = 0;
    int n = ruCidrs ? (*env)->GetArrayLength(env, ruCidrs) : 0;
    c->cidrs = calloc(n ? n : 1, sizeof *c->cidrs);
    for (int i = 0; c->cidrs && i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, ruCidrs, i);
        if (!s) continue;
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        c->cidrs[c->ncidrs++] = strdup(u);
        (*env)->ReleaseStringUTFChars(env, s, u);
        (*env)->DeleteLocalRef(env, s);
    }
    int m = whitelistUids ? (*env)->GetArrayLength(env, whitelistUids) : 0;
    c->uids = calloc(m ? m : 1, sizeof *c->uids);
    if (c->uids && m) {
        (*env)->GetIntArrayRegion(env, whitelistUids, 0, m, (jint *) c->uids);
        c->nuids = m;
    }
    if (c->service) (*env)->DeleteGlobalRef(env, c->service);
    c->service = vpnService ? (*env)->NewGlobalRef(env, vpnService) : NULL;
    pthread_mutex_unlock(&c->lock);
    release(env, c);
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_startTunnel(JNIEnv *env, jobject self, jlong handle, jint tunFd) {
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "Invalid client handle");
    jstring out = run_tunnel(env, c, tunFd);
    release(env, c);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_startTunnelVless(JNIEnv *env, jobject self, jlong handle, jint tunFd) {
    return Java_com_valtavo_app_NativeLib_startTunnel(env, self, handle, tunFd);
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_getTransport(JNIEnv *env, jobject self, jlong handle) {
    client *c = acquire(handle);
    if (!c) return NULL;
    pthread_mutex_lock(&c->lock);
    jstring out = c->transport[0] ? (*env)->NewStringUTF(env, c->transport) : NULL;
    pthread_mutex_unlock(&c->lock);
    release(env, c);
    return out;
}

JNIEXPORT void JNICALL Java_com_valtavo_app_NativeLib_disconnect(JNIEnv *env, jobject self, jlong handle) {
    client *c = acquire(handle);
    if (!c) return;
    request_stop(c);
    release(env, c);
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_getStatus(JNIEnv *env, jobject self, jlong handle) {
    static const char *words[] = { "idle", "connecting", "handshaken", "connected", "disconnected", "failed" };
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "invalid");
    pthread_mutex_lock(&c->lock);
    const char *w = words[c->state];
    pthread_mutex_unlock(&c->lock);
    release(env, c);
    return (*env)->NewStringUTF(env, w);
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_getDisconnectReason(JNIEnv *env, jobject self, jlong handle) {
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "");
    pthread_mutex_lock(&c->lock);
    jstring out = (*env)->NewStringUTF(env, c->reason);
    pthread_mutex_unlock(&c->lock);
    release(env, c);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_valtavo_app_NativeLib_getStats(JNIEnv *env, jobject self, jlong handle) {
    client *c = acquire(handle);
    if (!c) return (*env)->NewStringUTF(env, "{\"bytes_tx\":0,\"bytes_rx\":0,\"uptime_secs\":0,\"transport\":\"\"}");
    char out[256];
    pthread_mutex_lock(&c->lock);
    // Uptime runs from the tunnel's start and stops at its end.
    int64_t until = c->state == ST_RUNNING ? now_ms() : c->ended_ms;
    int64_t up = c->started_ms && until > c->started_ms ? (until - c->started_ms) / 1000 : 0;
    snprintf(out, sizeof out,
             "{\"bytes_tx\":%llu,\"bytes_rx\":%llu,\"uptime_secs\":%lld,\"transport\":\"%s\",\"bypass_cidrs\":%d,\"bypass_uids\":%d}",
             (unsigned long long) c->tx, (unsigned long long) c->rx, (long long) up, c->transport, c->ncidrs, c->nuids);
    pthread_mutex_unlock(&c->lock);
    release(env, c);
    return (*env)->NewStringUTF(env, out);
}
