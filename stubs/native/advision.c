/*
 * Stand-in for the native Qt/C++ part of the player, which is not in this repository. It
 * implements the `native` methods that the Java side declares and only prints what it received,
 * through java.lang.System.out.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

static void printTitle(JNIEnv *env, const char *who, jstring title) {
    char line[1024];
    const char *chars = title ? (*env)->GetStringUTFChars(env, title, NULL) : NULL;
    snprintf(line, sizeof line, "native %s %s", who, chars ? chars : "null");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, title, chars);
    }
    print(env, line);
}

JNIEXPORT void JNICALL Java_digital_advision_AdLocation_saveLocation(
        JNIEnv *env, jclass cls, jdouble latitude, jdouble longitude, jdouble accuracy) {
    char line[256];
    snprintf(line, sizeof line, "native AdLocation.saveLocation %f %f %f", latitude, longitude, accuracy);
    print(env, line);
}

JNIEXPORT void JNICALL Java_digital_advision_AdWebView_onTitleChanged(
        JNIEnv *env, jobject self, jstring title) {
    printTitle(env, "AdWebView.onTitleChanged", title);
}

JNIEXPORT void JNICALL Java_digital_advision_MyWebViews_onTitleChanged(
        JNIEnv *env, jclass cls, jint id, jstring title) {
    char who[64];
    snprintf(who, sizeof who, "MyWebViews.onTitleChanged %d", id);
    printTitle(env, who, title);
}
