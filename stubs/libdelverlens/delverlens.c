/*
 * Stand-in for the app's native library "delverlens", the card recogniser behind
 * quarobex.delverlens.capture.NativeDetector. The real engine can't be had: each native method
 * hands over to the Java class libdelverlens.Recogniser, which recognises cards plainly by
 * colour. pom.xml builds this file with gcc into target/native/libdelverlens.so.
 */
#include <jni.h>

/* FindClass from a native method uses the loader of the calling class (Robolectric's sandbox). */
static jmethodID recogniser(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "libdelverlens/Recogniser");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

JNIEXPORT jlong JNICALL Java_quarobex_delverlens_capture_NativeDetector_create(JNIEnv *env, jclass caller, jstring path) {
    jclass cls;
    jmethodID method = recogniser(env, &cls, "create", "(Ljava/lang/String;)J");
    return method ? (*env)->CallStaticLongMethod(env, cls, method, path) : 0;
}

JNIEXPORT jlong JNICALL Java_quarobex_delverlens_capture_NativeDetector_free(JNIEnv *env, jclass caller, jlong ptr) {
    jclass cls;
    jmethodID method = recogniser(env, &cls, "free", "(J)J");
    return method ? (*env)->CallStaticLongMethod(env, cls, method, ptr) : 0;
}

JNIEXPORT void JNICALL Java_quarobex_delverlens_capture_NativeDetector_filter(JNIEnv *env, jclass caller, jlong ptr, jintArray ids) {
    jclass cls;
    jmethodID method = recogniser(env, &cls, "filter", "(J[I)V");
    if (method) (*env)->CallStaticVoidMethod(env, cls, method, ptr, ids);
}

static jobject recognise(JNIEnv *env, jlong ptr, jlong mat) {
    jclass cls;
    jmethodID method = recogniser(env, &cls, "recognise", "(JJ)Ljava/util/ArrayList;");
    return method ? (*env)->CallStaticObjectMethod(env, cls, method, ptr, mat) : NULL;
}

/* rec gets the crop of the guide, detrec the whole frame: both recognise what they are given. */
JNIEXPORT jobject JNICALL Java_quarobex_delverlens_capture_NativeDetector_rec(JNIEnv *env, jclass caller, jlong ptr, jlong mat) {
    return recognise(env, ptr, mat);
}

JNIEXPORT jobject JNICALL Java_quarobex_delverlens_capture_NativeDetector_detrec(JNIEnv *env, jclass caller, jlong ptr, jlong mat) {
    return recognise(env, ptr, mat);
}
