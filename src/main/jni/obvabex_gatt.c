/*
 * obvabexGatt: the GATT SDK's native part. It builds the LED command and parses the device's
 * answer. Both are refused until KwManager.init() and after KwManager.exit().
 *
 * Frames, 20 bytes each (one write / one notification):
 *   command, phone -> device:  [0] 0xA5  [1] 0x01 (set LED)  [2] 1 on / 0 off  [3..18] 0  [19] sum
 *   answer,  device -> phone:  [0] 0x5A  [1] 0x01 (LED)      [2] 1 on / 0 off  [3..18] 0  [19] sum
 * sum is the low byte of the sum of bytes 0..18.
 */
#include <jni.h>
#include <string.h>

#define FRAME_LENGTH 20
#define LED_COMMAND 0xA5
#define LED_ANSWER 0x5A
#define CMD_LED 0x01
#define TYPE_EVENT_SET_LED_OPEN 1
#define TYPE_EVENT_SET_LED_CLOSE 2

static int initialized = 0;

static unsigned char checksum(const unsigned char *frame) {
    unsigned int sum = 0;
    for (int i = 0; i < FRAME_LENGTH - 1; i++) {
        sum += frame[i];
    }
    return (unsigned char) sum;
}

/* Sets BaseObvabexData's private type field. */
static void set_type(JNIEnv *env, jobject data, int type) {
    jclass base = (*env)->FindClass(env, "com/obvabex/gattsdk/gatt/runnable/bean/BaseObvabexData");
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, base, "type", "I"), type);
}

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_init(JNIEnv *env, jobject self) {
    initialized = 1;
}

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_exit(JNIEnv *env, jobject self) {
    initialized = 0;
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_openLed(
        JNIEnv *env, jclass cls, jobject data, jint on) {
    if (!initialized || data == NULL) {
        return JNI_FALSE;
    }
    unsigned char frame[FRAME_LENGTH];
    memset(frame, 0, sizeof(frame));
    frame[0] = LED_COMMAND;
    frame[1] = CMD_LED;
    frame[2] = on ? 1 : 0;
    frame[FRAME_LENGTH - 1] = checksum(frame);

    jbyteArray bytes = (*env)->NewByteArray(env, FRAME_LENGTH);
    (*env)->SetByteArrayRegion(env, bytes, 0, FRAME_LENGTH, (const jbyte *) frame);
    jclass base = (*env)->FindClass(env, "com/obvabex/gattsdk/gatt/runnable/bean/BaseObvabexData");
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, base, "data", "[B"), bytes);
    set_type(env, data, on ? TYPE_EVENT_SET_LED_OPEN : TYPE_EVENT_SET_LED_CLOSE);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_gatt_bean_BaseKwDevice_parseData(
        JNIEnv *env, jclass cls, jobject data, jbyteArray value) {
    if (!initialized || data == NULL || value == NULL || (*env)->GetArrayLength(env, value) != FRAME_LENGTH) {
        return JNI_FALSE;
    }
    unsigned char frame[FRAME_LENGTH];
    (*env)->GetByteArrayRegion(env, value, 0, FRAME_LENGTH, (jbyte *) frame);
    if (frame[0] != LED_ANSWER || frame[1] != CMD_LED || frame[2] > 1
            || frame[FRAME_LENGTH - 1] != checksum(frame)) {
        return JNI_FALSE;
    }
    set_type(env, data, frame[2] ? TYPE_EVENT_SET_LED_OPEN : TYPE_EVENT_SET_LED_CLOSE);
    jclass cls_read = (*env)->GetObjectClass(env, data);
    (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls_read, "setDevideStates", "(Z)V"),
                           frame[2] ? JNI_TRUE : JNI_FALSE);
    return JNI_TRUE;
}
