/*
 * Stand-in for the hev-socks5-tunnel native library that TProxyService loads: the three JNI
 * functions only. Start reads the config file it is given (it must hold a tunnel and a socks5
 * section), then counts the packets that it reads from the VPN descriptor until stop; it forwards
 * nothing. Stats answer {tx packets, tx bytes, rx packets, rx bytes}: tx is what the device sent.
 */
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static volatile int stopping;
static volatile jlong stats[4];

JNIEXPORT void JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyStartService(
        JNIEnv *env, jclass type, jstring configPath, jint fd) {
    const char *path = (*env)->GetStringUTFChars(env, configPath, NULL);
    if (path == NULL) return;
    FILE *config = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, configPath, path);
    int tunnel = 0, socks = 0;
    char line[256];
    while (config != NULL && fgets(line, sizeof line, config) != NULL) {
        tunnel |= strncmp(line, "tunnel:", 7) == 0;
        socks |= strncmp(line, "socks5:", 7) == 0;
    }
    if (config != NULL) fclose(config);
    if (!tunnel || !socks) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "invalid_config");
        return;
    }
    stopping = 0;
    for (int i = 0; i < 4; i++) stats[i] = 0;
    char packet[65536];
    struct pollfd wait = { .fd = fd, .events = POLLIN };
    while (!stopping) {
        if (poll(&wait, 1, 100) <= 0) continue;
        ssize_t read_bytes = read(fd, packet, sizeof packet);
        if (read_bytes <= 0) break;
        stats[0] += 1;
        stats[1] += read_bytes;
    }
}

JNIEXPORT void JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyStopService(
        JNIEnv *env, jclass type) {
    stopping = 1;
}

JNIEXPORT jlongArray JNICALL Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(
        JNIEnv *env, jclass type) {
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result == NULL) return NULL;
    jlong values[4] = { stats[0], stats[1], stats[2], stats[3] };
    (*env)->SetLongArrayRegion(env, result, 0, 4, values);
    return result;
}
