/*
 * Stand-in (not a real TUN device): the OS side of the stand-in TUN that
 * com.valtavo.stubs.ShadowVpnServiceBuilder hands out from VpnService.Builder.establish().
 * A SOCK_SEQPACKET socket pair keeps packet boundaries the way a TUN fd does: one end goes to the
 * app (and the native engine), the other stays with the host, which plays the device's network
 * stack: it writes packets into the tunnel and reads what the engine wrote back.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

// [app end, host end], or null when the pair could not be made.
JNIEXPORT jintArray JNICALL Java_com_valtavo_stubs_TunNative_socketPair(JNIEnv *env, jclass cls) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET | SOCK_CLOEXEC, 0, fds) < 0) return NULL;
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, fds);
    return out;
}

// Sends one packet without blocking: its length, or -errno (EAGAIN: the tunnel is full).
JNIEXPORT jint JNICALL Java_com_valtavo_stubs_TunNative_send(JNIEnv *env, jclass cls, jint fd, jbyteArray packet) {
    jsize n = (*env)->GetArrayLength(env, packet);
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    ssize_t w = send(fd, bytes, (size_t) n, MSG_DONTWAIT | MSG_NOSIGNAL);
    int err = errno;
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
    return w < 0 ? -err : (jint) w;
}

// The next packet, waiting up to timeoutMs; null on timeout or when the other end is closed.
JNIEXPORT jbyteArray JNICALL Java_com_valtavo_stubs_TunNative_receive(JNIEnv *env, jclass cls, jint fd, jint timeoutMs) {
    struct pollfd p = { fd, POLLIN, 0 };
    int r;
    do r = poll(&p, 1, timeoutMs); while (r < 0 && errno == EINTR);
    if (r <= 0 || !(p.revents & POLLIN)) return NULL;
    char *buf = malloc(65536);
    if (!buf) return NULL;
    ssize_t n = recv(fd, buf, 65536, MSG_DONTWAIT);
    jbyteArray out = NULL;
    if (n > 0) {
        out = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (jbyte *) buf);
    }
    free(buf);
    return out;
}

JNIEXPORT void JNICALL Java_com_valtavo_stubs_TunNative_close(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
