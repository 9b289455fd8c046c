/*
 * Stand-in for the headset's native library "native-lib" (see README): the natives that
 * OVRGpuProfiler, DebugMemoryBridge and DeviceProperties declare, answering as a plain headset
 * with no GPU driver counters, no debug shared memory and fixed display properties.
 *
 * GPU profiler: every counter reads a fixed value while it is tracked (0 otherwise). The values
 * describe a 72 FPS app with 1680x1760 eye buffers on the display below: about 200 K vertices and
 * 150 % fill a frame, 20 fragment and 50 vertex instructions each, and the listed percentages.
 *
 * Device properties: a Quest3 with a 2064x2208 display per eye and a recommended eye buffer of
 * 1680x1760.
 */
#include <jni.h>
#include <string.h>

#define COUNTER_COUNT 51

static const struct {
    const char *name;
    double value;
} COUNTERS[] = {
    {"% Vertex Fetch Stall", 3},
    {"% Texture Fetch Stall", 8},
    {"% Texture L1 Miss", 12},
    {"% Texture L2 Miss", 4},
    {"Vertices Shaded / Second", 45000000},
    {"Fragments Shaded / Second", 920000000},
    {"Vertex Instructions / Second", 2250000000.0},
    {"Fragment Instructions / Second", 18400000000.0},
    {"Textures / Fragment", 2},
    {"% Time Shading Fragments", 60},
    {"% Time Shading Vertices", 15},
    {"% Time Compute", 5},
    {"% Nearest Filtered", 10},
    {"% Linear Filtered", 70},
    {"% Anisotropic Filtered", 20},
};

static char tracked[COUNTER_COUNT][64];
static int trackedCount;
static int tracking;

static int findTracked(const char *name) {
    for (int i = 0; i < trackedCount; i++) {
        if (strcmp(tracked[i], name) == 0) {
            return i;
        }
    }
    return -1;
}

static double counterValue(const char *name) {
    if (!tracking || findTracked(name) < 0) {
        return 0;
    }
    for (size_t i = 0; i < sizeof(COUNTERS) / sizeof(COUNTERS[0]); i++) {
        if (strcmp(COUNTERS[i].name, name) == 0) {
            return COUNTERS[i].value;
        }
    }
    return 0;
}

#define GPU(name) Java_com_lorletix_ovrmonitormetricsservice_OVRGpuProfiler_##name

JNIEXPORT jboolean JNICALL GPU(init)(JNIEnv *env, jclass clazz) {
    trackedCount = 0;
    tracking = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL GPU(enableTrackingMetric)(JNIEnv *env, jclass clazz, jstring metric) {
    const char *name = (*env)->GetStringUTFChars(env, metric, NULL);
    if (findTracked(name) < 0 && trackedCount < COUNTER_COUNT) {
        strncpy(tracked[trackedCount], name, sizeof(tracked[0]) - 1);
        tracked[trackedCount++][sizeof(tracked[0]) - 1] = '\0';
    }
    (*env)->ReleaseStringUTFChars(env, metric, name);
}

JNIEXPORT void JNICALL GPU(disableTrackingMetric)(JNIEnv *env, jclass clazz, jstring metric) {
    const char *name = (*env)->GetStringUTFChars(env, metric, NULL);
    int index = findTracked(name);
    if (index >= 0) {
        memcpy(tracked[index], tracked[--trackedCount], sizeof(tracked[0]));
    }
    (*env)->ReleaseStringUTFChars(env, metric, name);
}

JNIEXPORT jboolean JNICALL GPU(startTracking)(JNIEnv *env, jclass clazz) {
    tracking = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL GPU(stopTracking)(JNIEnv *env, jclass clazz) {
    tracking = 0;
}

JNIEXPORT jdouble JNICALL GPU(getMetric)(JNIEnv *env, jclass clazz, jstring metric) {
    const char *name = (*env)->GetStringUTFChars(env, metric, NULL);
    double value = counterValue(name);
    (*env)->ReleaseStringUTFChars(env, metric, name);
    return value;
}

JNIEXPORT jboolean JNICALL GPU(updateMetrics)(JNIEnv *env, jclass clazz) {
    return tracking ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GPU(destroy)(JNIEnv *env, jclass clazz) {
    trackedCount = 0;
    tracking = 0;
}

#define BRIDGE(name) Java_com_lorletix_ovrmonitormetricsservice_DebugMemoryBridge_##name

JNIEXPORT void JNICALL BRIDGE(openSharedMemory)(JNIEnv *env, jclass clazz) {}

JNIEXPORT void JNICALL BRIDGE(closeSharedMemory)(JNIEnv *env, jclass clazz) {}

JNIEXPORT jstring JNICALL BRIDGE(getDebugText)(JNIEnv *env, jclass clazz) {
    return NULL;
}

JNIEXPORT void JNICALL BRIDGE(setClientConnected)(JNIEnv *env, jclass clazz) {}

JNIEXPORT jboolean JNICALL BRIDGE(canReadSharedMemory)(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_lorletix_ovrmonitormetricsservice_device_DeviceProperties_readDeviceProperties(
        JNIEnv *env, jclass clazz, jobject properties) {
    const char *typeClass = "com/lorletix/ovrmonitormetricsservice/device/DeviceType";
    jclass deviceType = (*env)->FindClass(env, typeClass);
    jfieldID quest3 = (*env)->GetStaticFieldID(env, deviceType, "Quest3",
            "Lcom/lorletix/ovrmonitormetricsservice/device/DeviceType;");
    jclass target = (*env)->GetObjectClass(env, properties);
    (*env)->SetObjectField(env, properties,
            (*env)->GetFieldID(env, target, "devceType",
                    "Lcom/lorletix/ovrmonitormetricsservice/device/DeviceType;"),
            (*env)->GetStaticObjectField(env, deviceType, quest3));
    (*env)->SetIntField(env, properties, (*env)->GetFieldID(env, target, "screenWidth", "I"), 2064);
    (*env)->SetIntField(env, properties, (*env)->GetFieldID(env, target, "screenHeight", "I"), 2208);
    (*env)->SetIntField(env, properties,
            (*env)->GetFieldID(env, target, "recommendedEyeBufferWidth", "I"), 1680);
    (*env)->SetIntField(env, properties,
            (*env)->GetFieldID(env, target, "recommendedEyeBufferHeight", "I"), 1760);
}
