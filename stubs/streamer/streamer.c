/*
 * Stand-in for libstreamer, the native streaming library behind
 * com.quatatec.screensync.StreamerLibrary (JNI). It is not that library: no RTSP, no codec.
 * Every native method of StreamerLibrary is here and works from its inputs, on 127.0.0.1 only:
 *  - castInit(fps, port, flag) binds a TCP server on 127.0.0.1:port; castStart accepts receivers
 *    until castStop; castPushFrame/castPushAudioFrame write each frame's bytes to them;
 *    rtspClientIsConnecting says whether one is attached.
 *  - playStart(url) connects to the URL's host:port (loopback only) and hands each chunk it reads
 *    to onNativeCallBack of a StreamerLibrary object until playStop or the end of the stream.
 *  - filePusherInit(path, "ODIN", title) checks the file, binds a port and returns
 *    rtsp://127.0.0.1:<port>/<title>; filePusherStart serves the file's bytes to each client that
 *    connects until filePusherStop.
 *  - transcodeInt writes the .wav sibling (the source's bytes behind a WAV header).
 *  - RgbaToI420, NV21ToI420 and NV12Rotate convert for real; the h264 "encoder" frames its input
 *    unchanged behind a start code, the aac one behind ADTS headers; the JPEG calls write the frame
 *    to the path. The h264 "decoder" decodes nothing.
 * Argument meanings follow the Java call sites, not the parameter names of StreamerLibrary.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <errno.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define FN(name) Java_com_quatatec_screensync_StreamerLibrary_##name
#define MAX_CLIENTS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- sockets ---- */

static int listen_loopback(int port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    struct sockaddr_in a;
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &a, sizeof a) < 0 || listen(fd, 8) < 0) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    return fd;
}

/* A non-blocking accept; the client socket is blocking, with a send timeout. */
static int accept_client(int fd) {
    struct timeval tv = {2, 0};
    int c = accept(fd, NULL, NULL);
    if (c < 0) return -1;
    fcntl(c, F_SETFL, fcntl(c, F_GETFL) & ~O_NONBLOCK);
    setsockopt(c, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    return c;
}

static int send_all(int fd, const char *p, size_t n) {
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return -1;
        p += k;
        n -= (size_t) k;
    }
    return 0;
}

/* ---- cast server ---- */

static int cast_fd = -1, cast_gen = 0;
static int clients[MAX_CLIENTS], n_clients = 0;

static void drop_client(int i) {
    close(clients[i]);
    clients[i] = clients[--n_clients];
}

static void cast_close_locked(void) {
    if (cast_fd >= 0) close(cast_fd);
    cast_fd = -1;
    while (n_clients > 0) drop_client(0);
    cast_gen++;
}

/* (fps, port, flag) at the call site */
JNIEXPORT jboolean JNICALL FN(castInit)(JNIEnv *env, jclass c, jint fps, jint port, jboolean flag) {
    pthread_mutex_lock(&lock);
    cast_close_locked();
    cast_fd = listen_loopback(port);
    pthread_mutex_unlock(&lock);
    return cast_fd >= 0;
}

/* Accepts receivers until castStop (or a new castInit). */
JNIEXPORT void JNICALL FN(castStart)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int gen = cast_gen;
    while (cast_fd >= 0 && gen == cast_gen) {
        int fd = accept_client(cast_fd);
        if (fd >= 0 && n_clients < MAX_CLIENTS) clients[n_clients++] = fd;
        else if (fd >= 0) close(fd);
        pthread_mutex_unlock(&lock);
        usleep(20000);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
}

/* (data, seconds, microseconds in the second): the bytes go out as they are. */
static void cast_push(JNIEnv *env, jbyteArray data) {
    if (data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    if (p == NULL) return;
    pthread_mutex_lock(&lock);
    for (int i = n_clients - 1; i >= 0; i--)
        if (send_all(clients[i], (const char *) p, (size_t) n) < 0) drop_client(i);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(castPushFrame)(JNIEnv *env, jclass c, jbyteArray data, jlong s, jlong us) {
    cast_push(env, data);
}

JNIEXPORT void JNICALL FN(castPushAudioFrame)(JNIEnv *env, jclass c, jbyteArray data, jlong s, jlong us) {
    cast_push(env, data);
}

JNIEXPORT void JNICALL FN(castStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    cast_close_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(castIsRunning)(JNIEnv *env, jclass c) {
    return cast_fd >= 0;
}

/* True while a receiver is attached; one that has closed its end is dropped here. */
JNIEXPORT jboolean JNICALL FN(rtspClientIsConnecting)(JNIEnv *env, jclass c) {
    char b;
    pthread_mutex_lock(&lock);
    for (int i = n_clients - 1; i >= 0; i--) {
        ssize_t k = recv(clients[i], &b, 1, MSG_PEEK | MSG_DONTWAIT);
        if (k == 0 || (k < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) drop_client(i);
    }
    int attached = n_clients > 0;
    pthread_mutex_unlock(&lock);
    return attached;
}

/* ---- player ---- */

static int play_fd = -1, play_on = 0;

/* Connects to the URL's host:port and hands each chunk read to onNativeCallBack; blocks. */
JNIEXPORT jint JNICALL FN(playStart)(JNIEnv *env, jclass cls, jstring url) {
    char host[64] = "", buf[65536];
    int port = 0;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *h = u ? strstr(u, "://") : NULL;
    if (h != NULL) sscanf(h + 3, "%63[^:/]:%d", host, &port);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((unsigned short) port);
    if (port <= 0 || inet_pton(AF_INET, host, &a.sin_addr) != 1
            || (ntohl(a.sin_addr.s_addr) >> 24) != 127) return -1;   /* loopback only */
    jmethodID cb = (*env)->GetMethodID(env, cls, "onNativeCallBack", "([BI)V");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (cb == NULL || init == NULL) return -1;
    jobject self = (*env)->NewObject(env, cls, init);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (self == NULL || fd < 0 || connect(fd, (struct sockaddr *) &a, sizeof a) < 0) {
        if (fd >= 0) close(fd);
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (play_fd >= 0) shutdown(play_fd, SHUT_RDWR);
    play_fd = fd;
    play_on = 1;
    pthread_mutex_unlock(&lock);
    ssize_t k;
    while (play_on && (k = recv(fd, buf, sizeof buf, 0)) > 0) {
        jbyteArray arr = (*env)->NewByteArray(env, (jsize) k);
        if (arr == NULL) break;
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) k, (const jbyte *) buf);
        (*env)->CallVoidMethod(env, self, cb, arr, (jint) k);
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env)) break;
    }
    pthread_mutex_lock(&lock);
    if (play_fd == fd) play_fd = -1;
    pthread_mutex_unlock(&lock);
    close(fd);
    return 0;
}

JNIEXPORT void JNICALL FN(playStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    play_on = 0;
    if (play_fd >= 0) shutdown(play_fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

/* ---- file pusher ---- */

static int fp_fd = -1, fp_gen = 0;
static char fp_path[4096];
static volatile int transcode_done = 0;

/* (file path, "ODIN", title) at the call site */
JNIEXPORT jstring JNICALL FN(filePusherInit)(JNIEnv *env, jclass c, jstring path, jstring tag, jstring title) {
    char url[512];
    struct stat st;
    struct sockaddr_in a;
    socklen_t len = sizeof a;
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    const char *t = title ? (*env)->GetStringUTFChars(env, title, NULL) : NULL;
    jstring r = NULL;
    pthread_mutex_lock(&lock);
    if (fp_fd >= 0) close(fp_fd);
    fp_fd = -1;
    fp_gen++;
    if (p && t && stat(p, &st) == 0 && S_ISREG(st.st_mode) && access(p, R_OK) == 0
            && strlen(p) < sizeof fp_path && (fp_fd = listen_loopback(0)) >= 0
            && getsockname(fp_fd, (struct sockaddr *) &a, &len) == 0) {
        strcpy(fp_path, p);
        snprintf(url, sizeof url, "rtsp://127.0.0.1:%d/%s", ntohs(a.sin_port), t);
        r = (*env)->NewStringUTF(env, url);
    }
    pthread_mutex_unlock(&lock);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (t) (*env)->ReleaseStringUTFChars(env, title, t);
    return r;
}

/* Serves the file's bytes to each client in turn until filePusherStop. */
JNIEXPORT jboolean JNICALL FN(filePusherStart)(JNIEnv *env, jclass c) {
    char buf[65536];
    pthread_mutex_lock(&lock);
    int gen = fp_gen;
    if (fp_fd < 0) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    while (fp_fd >= 0 && gen == fp_gen) {
        int fd = accept_client(fp_fd);
        pthread_mutex_unlock(&lock);
        if (fd >= 0) {
            FILE *f = fopen(fp_path, "rb");
            size_t k;
            while (f && gen == fp_gen && (k = fread(buf, 1, sizeof buf, f)) > 0)
                if (send_all(fd, buf, k) < 0) break;
            if (f) fclose(f);
            close(fd);
        } else {
            usleep(20000);
        }
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(filePusherStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int was = fp_fd >= 0;
    if (fp_fd >= 0) close(fp_fd);
    fp_fd = -1;
    fp_gen++;
    transcode_done = 0;
    pthread_mutex_unlock(&lock);
    return was;
}

/* ---- transcode: the .wav sibling, the source's bytes behind a WAV header ---- */

static void le32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

JNIEXPORT jstring JNICALL FN(transcodeInt)(JNIEnv *env, jclass c, jstring src) {
    char out[4096], buf[65536];
    unsigned char h[44];
    jstring r = NULL;
    transcode_done = 0;
    const char *s = src ? (*env)->GetStringUTFChars(env, src, NULL) : NULL;
    const char *dot = s ? strrchr(s, '.') : NULL;
    struct stat st;
    if (dot && (size_t) (dot - s) + 5 < sizeof out && stat(s, &st) == 0) {
        snprintf(out, sizeof out, "%.*s.wav", (int) (dot - s), s);
        FILE *in = fopen(s, "rb"), *o = in ? fopen(out, "wb") : NULL;
        if (o) {
            unsigned n = (unsigned) st.st_size;   /* 44.1 kHz, stereo, 16 bit */
            memcpy(h, "RIFF\0\0\0\0WAVEfmt \x10\0\0\0\x01\0\x02\0\0\0\0\0\0\0\0\0\x04\0\x10\0data", 40);
            le32(h + 4, 36 + n);
            le32(h + 24, 44100);
            le32(h + 28, 44100 * 4);
            le32(h + 40, n);
            fwrite(h, 1, 44, o);
            size_t k;
            while ((k = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, k, o);
            fclose(o);
            r = (*env)->NewStringUTF(env, out);
        }
        if (in) fclose(in);
    }
    if (s) (*env)->ReleaseStringUTFChars(env, src, s);
    transcode_done = 1;   /* also on failure: the caller polls for it */
    return r;
}

JNIEXPORT void JNICALL FN(setTranscodeStatus)(JNIEnv *env, jclass c, jboolean b) { transcode_done = b; }
JNIEXPORT jboolean JNICALL FN(transcodeStatus)(JNIEnv *env, jclass c) { return transcode_done != 0; }

/* ---- "encoders": the input framed unchanged ---- */

static int camera_id;
static int aac_rate = 44100, aac_channels = 1;

/* (w, h, mode: 0 screen I420, 1 camera NV21) */
JNIEXPORT jint JNICALL FN(h264EncoderInit)(JNIEnv *env, jclass c, jint w, jint h, jint mode) {
    return 0;
}

JNIEXPORT void JNICALL FN(h264EncoderInitBack)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(encodeStop)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(setScreenFlag)(JNIEnv *env, jclass c, jboolean b) {}
JNIEXPORT void JNICALL FN(updateCameraId)(JNIEnv *env, jclass c, jint id) { camera_id = id; }

/* A 4-byte Annex-B start code, then the frame unchanged. */
JNIEXPORT jbyteArray JNICALL FN(h264EncodeFrame)(JNIEnv *env, jclass c, jbyteArray in) {
    static const jbyte sc[4] = {0, 0, 0, 1};
    if (in == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, in);
    jbyteArray out = (*env)->NewByteArray(env, n + 4);
    jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
    if (out == NULL || p == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, 4, sc);
    (*env)->SetByteArrayRegion(env, out, 4, n, p);
    (*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
    return out;
}

JNIEXPORT jint JNICALL FN(aacEncoderInit)(JNIEnv *env, jclass c, jint ch, jint bitRate, jint rate, jstring path) {
    aac_channels = ch; aac_rate = rate;
    return 0;
}

JNIEXPORT void JNICALL FN(aacEncodeStop)(JNIEnv *env, jclass c) { aac_rate = 44100; aac_channels = 1; }

/* The first size bytes of the PCM, unchanged, in ADTS frames (at most 8184 bytes each). */
JNIEXPORT jbyteArray JNICALL FN(aacEncodeFrame)(JNIEnv *env, jclass c, jbyteArray in, jint size) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    if (in == NULL || size <= 0 || size > (*env)->GetArrayLength(env, in)) return NULL;
    int ri = 4, frames = (size + 8183) / 8184;
    for (int i = 0; i < 13; i++) if (rates[i] == aac_rate) ri = i;
    unsigned char *pcm = malloc((size_t) size), *o = malloc((size_t) size + 7 * frames), *q = o;
    if (pcm == NULL || o == NULL) { free(pcm); free(o); return NULL; }
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) pcm);
    for (int off = 0; off < size; off += 8184) {
        int n = size - off < 8184 ? size - off : 8184, len = n + 7;
        q[0] = 0xFF; q[1] = 0xF1;
        q[2] = (unsigned char) ((1 << 6) | (ri << 2) | ((aac_channels >> 2) & 1));
        q[3] = (unsigned char) (((aac_channels & 3) << 6) | ((len >> 11) & 3));
        q[4] = (unsigned char) ((len >> 3) & 0xFF);
        q[5] = (unsigned char) (((len & 7) << 5) | 0x1F);
        q[6] = 0xFC;
        memcpy(q + 7, pcm + off, (size_t) n);
        q += len;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) (q - o));
    if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize) (q - o), (const jbyte *) o);
    free(pcm);
    free(o);
    return out;
}

/* ---- "decoder": nothing is decoded (no codec) ---- */

JNIEXPORT jint JNICALL FN(h264DecoderInit)(JNIEnv *env, jclass c, jint vw, jint vh, jint sw, jint sh) { return 0; }
JNIEXPORT jbyteArray JNICALL FN(h264DecodePacket)(JNIEnv *env, jclass c, jbyteArray p, jint n) { return NULL; }
JNIEXPORT void JNICALL FN(h264DecodeStop)(JNIEnv *env, jclass c) {}

/* ---- JPEG: the next frame is written to the path as it is ---- */

static char jpeg_path[4096];

JNIEXPORT void JNICALL FN(encodeJPEG)(JNIEnv *env, jclass c, jstring path, jint w, jint h) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    pthread_mutex_lock(&lock);
    snprintf(jpeg_path, sizeof jpeg_path, "%s", p ? p : "");
    pthread_mutex_unlock(&lock);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

/* (frame, camera id) at the call site */
JNIEXPORT jint JNICALL FN(JPEGencode)(JNIEnv *env, jclass c, jbyteArray frame, jint cameraId) {
    char path[4096];
    int rc = -1;
    pthread_mutex_lock(&lock);
    strcpy(path, jpeg_path);
    jpeg_path[0] = 0;
    pthread_mutex_unlock(&lock);
    if (frame == NULL || path[0] == 0) return -1;
    jsize n = (*env)->GetArrayLength(env, frame);
    jbyte *p = (*env)->GetByteArrayElements(env, frame, NULL);
    FILE *f = p ? fopen(path, "wb") : NULL;
    if (f) {
        rc = fwrite(p, 1, (size_t) n, f) == (size_t) n ? 0 : -1;
        fclose(f);
    }
    if (p) (*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
    return rc;
}

/* ---- pixel formats (BT.601) ---- */

static unsigned char clip(int v) { return (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v); }

/* Gets both arrays, checks their sizes; returns 0 when they are too small. */
static int both(JNIEnv *env, jbyteArray a, jbyteArray b, jsize na, jsize nb, jbyte **pa, jbyte **pb) {
    if (a == NULL || b == NULL || na <= 0 || nb <= 0
            || (*env)->GetArrayLength(env, a) < na || (*env)->GetArrayLength(env, b) < nb) return 0;
    *pa = (*env)->GetByteArrayElements(env, a, NULL);
    *pb = (*env)->GetByteArrayElements(env, b, NULL);
    return *pa != NULL && *pb != NULL;
}

/* RGBA (w*h*4) into I420 (w*h*3/2); the rotate code the caller passes is not a rotation */
JNIEXPORT jint JNICALL FN(RgbaToI420)(JNIEnv *env, jclass c, jint rotate, jbyteArray src, jbyteArray dst, jint w, jint h) {
    jbyte *s, *d;
    if (!both(env, src, dst, w * h * 4, w * h * 3 / 2, &s, &d)) return -1;
    unsigned char *rgba = (unsigned char *) s, *y = (unsigned char *) d, *u = y + w * h, *v = u + (w / 2) * (h / 2);
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) {
            const unsigned char *px = rgba + (j * w + i) * 4;
            int r = px[0], g = px[1], b = px[2];
            y[j * w + i] = clip(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if (!(j & 1) && !(i & 1) && i / 2 < w / 2 && j / 2 < h / 2) {
                u[(j / 2) * (w / 2) + i / 2] = clip(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[(j / 2) * (w / 2) + i / 2] = clip(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    return 0;
}

/* NV21 (Y, then V/U pairs) into I420 (Y, U, V); rotate is not applied */
JNIEXPORT jint JNICALL FN(NV21ToI420)(JNIEnv *env, jclass c, jint rotate, jbyteArray src, jbyteArray dst, jint w, jint h) {
    jbyte *s, *d;
    int ys = w * h, cs = (w / 2) * (h / 2);
    if (!both(env, src, dst, ys + 2 * cs, ys + 2 * cs, &s, &d)) return -1;
    memcpy(d, s, (size_t) ys);
    for (int i = 0; i < cs; i++) {
        d[ys + i] = s[ys + 2 * i + 1];
        d[ys + cs + i] = s[ys + 2 * i];
    }
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    return 0;
}

/* A semi-planar frame turned by 0, 90, 180 or 270 degrees; the caller passes (height, width). */
JNIEXPORT jint JNICALL FN(NV12Rotate)(JNIEnv *env, jclass c, jint rotate, jbyteArray src, jbyteArray dst, jint height, jint width) {
    jbyte *s, *d;
    int w = width, h = height, ys = w * h, cw = w / 2, ch = h / 2;
    if (!both(env, src, dst, ys + 2 * cw * ch, ys + 2 * cw * ch, &s, &d)) return -1;
    int r = ((rotate % 360) + 360) % 360;
    /* target position of pixel (i, j) of a plane of size pw x ph */
#define TURN(i, j, pw, ph) (r == 90 ? (i) * (ph) + ((ph) - 1 - (j)) : r == 180 ? ((ph) - 1 - (j)) * (pw) + ((pw) - 1 - (i)) \
        : r == 270 ? ((pw) - 1 - (i)) * (ph) + (j) : (j) * (pw) + (i))
    for (int j = 0; j < h; j++)
        for (int i = 0; i < w; i++) d[TURN(i, j, w, h)] = s[j * w + i];
    for (int j = 0; j < ch; j++)
        for (int i = 0; i < cw; i++) {
            int t = ys + 2 * TURN(i, j, cw, ch);
            d[t] = s[ys + 2 * (j * cw + i)];
            d[t + 1] = s[ys + 2 * (j * cw + i) + 1];
        }
#undef TURN
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, d, 0);
    return 0;
}
