/*
 * Stand-in for "gojni", the native part of the Go library behind socks.Socks, which can't be had
 * here. It implements the natives the app calls: postReq and getReq do real HTTP through
 * go.Transport (stubs/java/go/Transport.java); run is a plain stand-in for the tun-to-SOCKS engine:
 * it reads (a copy of) the tun descriptor on a thread and counts the bytes, which getOutFlow reports
 * (nothing comes back from a node, so getInFlow stays 0); both answer -1 while nothing runs. The
 * reading ends when run is called again or when the app closes the descriptor.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static jclass transport;
static jmethodID post_method, get_method;
static jobject vpn_service;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long generation;
static int running;
static jlong in_flow, out_flow;

JNIEXPORT void JNICALL Java_socks_Socks__1init(JNIEnv *env, jclass cls) {
    jclass c = (*env)->FindClass(env, "go/Transport");
    transport = (*env)->NewGlobalRef(env, c);
    post_method = (*env)->GetStaticMethodID(env, transport, "post",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    get_method = (*env)->GetStaticMethodID(env, transport, "get", "(Ljava/lang/String;)Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_socks_Socks_postReq(JNIEnv *env, jclass cls, jstring url, jstring host, jstring body) {
    return (jstring) (*env)->CallStaticObjectMethod(env, transport, post_method, url, host, body);
}

JNIEXPORT jstring JNICALL Java_socks_Socks_getReq(JNIEnv *env, jclass cls, jstring url) {
    return (jstring) (*env)->CallStaticObjectMethod(env, transport, get_method, url);
}

struct tun { int fd, copy; long generation; };

/* The app's descriptor is closed (or its number now names another file). */
static int closed(struct tun *t) {
    struct stat a, b;
    return fstat(t->fd, &a) != 0 || fstat(t->copy, &b) != 0 || a.st_ino != b.st_ino || a.st_dev != b.st_dev;
}

static void *read_tun(void *arg) {
    struct tun *t = arg;
    char buf[32767];
    for (;;) {
        ssize_t n = closed(t) ? -1 : read(t->copy, buf, sizeof buf);
        pthread_mutex_lock(&lock);
        int current = t->generation == generation;
        if (current && n > 0) out_flow += n;
        if (current && n < 0) running = 0;
        pthread_mutex_unlock(&lock);
        if (!current || n < 0) break;
        if (n == 0) usleep(200 * 1000);
    }
    close(t->copy);
    free(t);
    return NULL;
}

JNIEXPORT void JNICALL Java_socks_Socks_run(JNIEnv *env, jclass cls, jlong fd, jstring server,
        jstring user, jstring password) {
    struct tun *t = malloc(sizeof *t);
    pthread_mutex_lock(&lock);
    t->fd = (int) fd;
    t->copy = dup((int) fd);
    t->generation = ++generation;
    running = 1;
    in_flow = out_flow = 0;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    pthread_create(&thread, NULL, read_tun, t);
    pthread_detach(thread);
}

JNIEXPORT jlong JNICALL Java_socks_Socks_getInFlow(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong v = running ? in_flow : -1;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jlong JNICALL Java_socks_Socks_getOutFlow(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlong v = running ? out_flow : -1;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT void JNICALL Java_socks_Socks_setVpnService(JNIEnv *env, jclass cls, jobject service) {
    if (vpn_service != NULL) (*env)->DeleteGlobalRef(env, vpn_service);
    vpn_service = service == NULL ? NULL : (*env)->NewGlobalRef(env, service);
}
