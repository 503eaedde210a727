/*
 * Stand-in for libdreamstream_audio.so, the native audio engine behind
 * de.norraren.dreamstream.DreamAudio (a device: microphone, speaker, echo canceller, RTP).
 * Each function takes its arguments and reports success (0); nothing is captured, played or
 * sent. Getters report what a stream that has carried nothing reports: no packets, quality 0,
 * no LiveRTP. The microphone mute flag is kept, so isMicrophoneMute reads back what was set.
 */
#include <jni.h>

#define FN(name) Java_de_norraren_dreamstream_DreamAudio_##name

static jboolean microphoneMute = JNI_FALSE;

JNIEXPORT void JNICALL FN(setMicrophoneMute)(JNIEnv *env, jclass cls, jboolean mute) { microphoneMute = mute; }
JNIEXPORT jboolean JNICALL FN(isMicrophoneMute)(JNIEnv *env, jclass cls) { return microphoneMute; }

JNIEXPORT void JNICALL FN(setNativeAudioConfig)(JNIEnv *env, jclass cls, jint filter, jboolean enabled, jint profile,
        jboolean lowLatency, jint level, jint width, jint height, jint groupSize, jfloat scale) {}
JNIEXPORT void JNICALL FN(setDefaultDelay)(JNIEnv *env, jclass cls, jint delayMs) {}
JNIEXPORT void JNICALL FN(setSoliCallParams)(JNIEnv *env, jclass cls, jint minTailType, jint tailType,
        jint minOutputPercentageDuringEcho, jint startupAggressiveLevel, jint comfortNoisePercent) {}

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jint audioMode) {}
JNIEXPORT void JNICALL FN(storeThis)(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL FN(disposeNative)(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL FN(setAudioCallRecording)(JNIEnv *env, jobject self, jboolean enable) {}
JNIEXPORT void JNICALL FN(setAudioBitrate)(JNIEnv *env, jobject self, jint bitrate) {}
JNIEXPORT void JNICALL FN(setInitialAudioBitrate)(JNIEnv *env, jobject self, jint bitrate) {}
JNIEXPORT jint JNICALL FN(setAudioCodec)(JNIEnv *env, jobject self, jint payloadType, jint rate) { return 0; }
JNIEXPORT jint JNICALL FN(prepare)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jobject self, jboolean send, jboolean receive) { return 0; }
JNIEXPORT jint JNICALL FN(updateDirection)(JNIEnv *env, jobject self, jboolean send, jboolean receive) { return 0; }
JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject self) {}
JNIEXPORT jint JNICALL FN(setLocalPort)(JNIEnv *env, jobject self, jint port) { return 0; }
JNIEXPORT jint JNICALL FN(setRemoteIpAddr)(JNIEnv *env, jobject self, jstring addr) { return 0; }
JNIEXPORT jint JNICALL FN(setRemotePort)(JNIEnv *env, jobject self, jint port) { return 0; }
JNIEXPORT jint JNICALL FN(setRtpPacketSize)(JNIEnv *env, jobject self, jint size) { return 0; }
JNIEXPORT jint JNICALL FN(bindLocalPorts)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(setUseAndroidEchoCanceller)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL FN(setAndroidAgc)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL FN(setAndroidNoiseSupressor)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL FN(getTxQualityLevel)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(getRxQualityLevel)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(configureLiveRTP)(JNIEnv *env, jobject self, jint fecLevel, jint maxFecPacketSize,
        jboolean outputEqualizerOn) { return 0; }
JNIEXPORT jboolean JNICALL FN(isLiveRtpActive)(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(setLiveRTPSupport)(JNIEnv *env, jobject self, jboolean on) { return 0; }
JNIEXPORT jint JNICALL FN(setAmrRFC4867ModeTx)(JNIEnv *env, jobject self, jint modeSet) { return 0; }
JNIEXPORT jint JNICALL FN(setAmrRFC4867ModeRx)(JNIEnv *env, jobject self, jint modeSet) { return 0; }
JNIEXPORT jint JNICALL FN(getRxPacketTimeElapsed)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(getRxKeepAliveCnt)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL FN(setJitterParameters)(JNIEnv *env, jobject self, jint minDelay, jint maxDelay,
        jint targetDelay) { return 0; }
JNIEXPORT jint JNICALL FN(setEncryption)(JNIEnv *env, jobject self, jint position, jbyteArray key, jbyteArray salt,
        jboolean isUsage32) { return 0; }

/* Statistics of a stream that has carried nothing: every count 0. */
JNIEXPORT jobject JNICALL FN(getStatsNative)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "de/norraren/dreamstream/DreamStats");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    return (*env)->NewObject(env, cls, ctor);
}
