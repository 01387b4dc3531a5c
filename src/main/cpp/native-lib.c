#include <jni.h>

/* Pixel buffers for ImageFilteringActivity.stylizeImage: len*len ARGB ints, len*len*3 floats.
   A failed allocation leaves the pending OutOfMemoryError for the caller. */
JNIEXPORT jintArray JNICALL
Java_com_beldalor_deepimagestyletransfer_activities_ImageFilteringActivity_initIntegerArray(
        JNIEnv *env, jobject thiz, jint len) {
    return (*env)->NewIntArray(env, len * len);
}

JNIEXPORT jfloatArray JNICALL
Java_com_beldalor_deepimagestyletransfer_activities_ImageFilteringActivity_initFloatArray(
        JNIEnv *env, jobject thiz, jint len) {
    return (*env)->NewFloatArray(env, len * len * 3);
}
