/*
 * Stand-in for libgl2jni, the app's native OpenGL ES renderer, which is not part of this
 * source. It gives the three JniBridge natives so the app runs without a GPU; they draw nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_co_galbevel_myapplicationgl2_JniBridge_nativePutShaderPointer(
        JNIEnv *env, jclass clazz, jint samplerLoc, jint locPosition, jint locTexCoord,
        jint locColor, jint locProjection) {
}

JNIEXPORT void JNICALL Java_jp_co_galbevel_myapplicationgl2_JniBridge_nativeSetViewMatrix(
        JNIEnv *env, jclass clazz, jfloatArray mtrx) {
}

JNIEXPORT void JNICALL Java_jp_co_galbevel_myapplicationgl2_JniBridge_nativeOnDrawFrame(
        JNIEnv *env, jclass clazz, jfloat r, jfloat g, jfloat b, jint count, jint vLength,
        jint uvLength, jint cLength, jfloatArray vArray, jfloatArray uvArray, jfloatArray cArray,
        jintArray drawTextureIds) {
}
