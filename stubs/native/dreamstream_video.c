/*
 * Stand-in for libdreamstream_video.so, the native video engine behind
 * de.norraren.dreamstream.DreamVideo (a device and a renderer: camera frames in, decoded frames
 * onto a surface, RTP between). Each function takes its arguments and reports success (0);
 * nothing is encoded, rendered or sent. bindLocalPorts binds a real UDP socket on the local RTP
 * port that was set (any free port for -1), so the port the session advertises is one that is
 * bound; stop and dispose close it. Getters report what a stream that has carried nothing
 * reports: no packets, quality 0, no LiveRTP. One stream's state is kept per process.
 */
#include <jni.h>
#include <netinet/in.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define FN(name) Java_de_norraren_dreamstream_DreamVideo_##name

static int localPort = -1;
static int boundSocket = -1;
static int boundPort = 0;

static void closeBound(void) {
    if (boundSocket >= 0) {
        close(boundSocket);
    }
    boundSocket = -1;
    boundPort = 0;
}

JNIEXPORT jint JNICALL FN(initialize)(JNIEnv *env, jobject self, jint streamId) { return 0; }
JNIEXPORT void JNICALL FN(disposeNative)(JNIEnv *env, jobject self) { closeBound(); localPort = -1; }
JNIEXPORT void JNICALL FN(disposeAll)(JNIEnv *env, jclass cls) { closeBound(); localPort = -1; }

JNIEXPORT jint JNICALL FN(setLocalPortNative)(JNIEnv *env, jobject self, jint port) { localPort = port; return 0; }
JNIEXPORT jint JNICALL FN(setLocalRTCPPortNative)(JNIEnv *env, jobject self, jint port) { return 0; }

/* Binds the local RTP port: returns 0, or -1 when the port cannot be bound. */
JNIEXPORT jint JNICALL FN(bindLocalPortsNative)(JNIEnv *env, jobject self) {
    struct sockaddr_in addr;
    socklen_t len = sizeof(addr);
    closeBound();
    boundSocket = socket(AF_INET, SOCK_DGRAM, 0);
    if (boundSocket < 0) {
        return -1;
    }
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(localPort > 0 ? localPort : 0);
    if (bind(boundSocket, (struct sockaddr *) &addr, sizeof(addr)) != 0
            || getsockname(boundSocket, (struct sockaddr *) &addr, &len) != 0) {
        closeBound();
        return -1;
    }
    boundPort = ntohs(addr.sin_port);
    return 0;
}

JNIEXPORT jint JNICALL FN(getBoundLocalRTPPortNative)(JNIEnv *env, jobject self) { return boundPort; }

JNIEXPORT void JNICALL FN(onPreviewFrame)(JNIEnv *env, jobject self, jbyteArray data, jobject camera) {}
JNIEXPORT void JNICALL FN(surfaceChanged)(JNIEnv *env, jobject self, jobject holder, jint format, jint width,
        jint height) {}
JNIEXPORT jint JNICALL FN(setQualityMonitorParametersNative)(JNIEnv *env, jobject self, jint windowSize,
        jint windowPeriodMs, jint warnLevel, jint warnDelayMs, jint criticalLevel, jint criticalDelayMs) { return 0; }
JNIEXPORT jint JNICALL FN(setCameraNative)(JNIEnv *env, jobject self, jobject camera, jint frameWidth,
        jint frameHeight, jint orientation, jint fps, jint pixelFormat) { return 0; }
JNIEXPORT jint JNICALL FN(setRemoteVideoSurfaceNative)(JNIEnv *env, jobject self, jobject surface, jint videoFormat,
        jint orientation) { return 0; }
JNIEXPORT jint JNICALL FN(setExtensionIdNative)(JNIEnv *env, jobject self, jint id, jint extType) { return 0; }
JNIEXPORT jint JNICALL FN(setRemoteIpAddrNative)(JNIEnv *env, jobject self, jstring addr) { return 0; }
JNIEXPORT jint JNICALL FN(setRemotePortNative)(JNIEnv *env, jobject self, jint port) { return 0; }
JNIEXPORT jint JNICALL FN(setRemoteRTCPPortNative)(JNIEnv *env, jobject self, jint port) { return 0; }
JNIEXPORT jint JNICALL FN(setEncryptionNative)(JNIEnv *env, jobject self, jint cipher, jbyteArray key,
        jbyteArray salt, jboolean payloadsEnabled) { return 0; }
JNIEXPORT jint JNICALL FN(setLiveRTPSupportNative)(JNIEnv *env, jobject self, jboolean enabled) { return 0; }
JNIEXPORT jint JNICALL FN(configureLiveRTPNative)(JNIEnv *env, jobject self, jint portRtp, jint portRtcp,
        jboolean localhostRemote) { return 0; }
JNIEXPORT jboolean JNICALL FN(isLiveRtpActiveNative)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(setRtpPayloadTypeNative)(JNIEnv *env, jobject self, jint payloadType) { return 0; }
JNIEXPORT jint JNICALL FN(setRtpPayloadSizeNative)(JNIEnv *env, jobject self, jint size) { return 0; }
JNIEXPORT jint JNICALL FN(setVideoFormatNative)(JNIEnv *env, jobject self, jint videoFormat) { return 0; }
JNIEXPORT jint JNICALL FN(setEncoderParametersNative)(JNIEnv *env, jobject self, jint bitrate, jint framerate,
        jboolean enablePng, jfloat swiftPic) { return 0; }
JNIEXPORT jint JNICALL FN(setQualityMappingNative)(JNIEnv *env, jobject self, jint count, jintArray resolutions,
        jfloatArray rates, jintArray sizes) { return 0; }
JNIEXPORT jint JNICALL FN(setJitterParametersNative)(JNIEnv *env, jobject self, jint minDelayMs,
        jint targetDelayMs, jint maxDelayMs) { return 0; }
JNIEXPORT jint JNICALL FN(setRenderParametersNative)(JNIEnv *env, jobject self, jboolean lowLatency,
        jint lowThreshold, jint midThreshold, jint critThreshold) { return 0; }
JNIEXPORT jint JNICALL FN(setPerformanceTuningParametersNative)(JNIEnv *env, jobject self, jboolean pixelConnect,
        jboolean nativeOmxRenderer, jint bzipThresholdLevel, jboolean allowTransmodeling) { return 0; }
JNIEXPORT jint JNICALL FN(setSendBufferSizeNative)(JNIEnv *env, jobject self, jint bytes) { return 0; }
JNIEXPORT jint JNICALL FN(setProcessOwnSsrcPacketsNative)(JNIEnv *env, jobject self, jboolean enable) { return 0; }
JNIEXPORT jint JNICALL FN(setH264SpropsNative)(JNIEnv *env, jobject self, jstring sprops) { return 0; }
JNIEXPORT jint JNICALL FN(setDecodeCachedParameterSetsNative)(JNIEnv *env, jobject self, jboolean enable) { return 0; }
JNIEXPORT jint JNICALL FN(setRotationModeNative)(JNIEnv *env, jobject self, jboolean enabled) { return 0; }
JNIEXPORT jint JNICALL FN(getTxQualityLevelNative)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(getRxQualityLevelNative)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(prepareNative)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(startNative)(JNIEnv *env, jobject self, jboolean listenOnly, jboolean outgoingOnly) { return 0; }
JNIEXPORT void JNICALL FN(stopNative)(JNIEnv *env, jobject self) { closeBound(); }
JNIEXPORT jint JNICALL FN(updateDirectionNative)(JNIEnv *env, jobject self, jboolean listenOnly,
        jboolean outgoingOnly) { return 0; }

/* Statistics of a stream that has carried nothing: every count 0. */
JNIEXPORT jobject JNICALL FN(getStatsNative)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "de/norraren/dreamstream/DreamStats");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return (*env)->NewObject(env, cls, ctor);
}
