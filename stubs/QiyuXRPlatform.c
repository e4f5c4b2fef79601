/*
 * Stand-in for libQiyuXRPlatform, the XR platform's device-side native runtime, which is not
 * rebuilt here. It holds only the one function QiyuJavaPlugin calls: it keeps the path it is
 * handed and prints it, so that a run shows what the native side got.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char privateFilePath[4096];

JNIEXPORT void JNICALL
Java_com_calrovel_xrsdk_platform_QiyuJavaPlugin_OnPrivateFilePathToJNI(JNIEnv *env, jclass clazz, jstring appDir)
{
    const char *path = (*env)->GetStringUTFChars(env, appDir, NULL);
    strncpy(privateFilePath, path, sizeof(privateFilePath) - 1);
    (*env)->ReleaseStringUTFChars(env, appDir, path);
    printf("OnPrivateFilePathToJNI: %s\n", privateFilePath);
    fflush(stdout);
}
