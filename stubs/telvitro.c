/*
 * Stand-in for the native game library libtelvitro, which is not part of this project.
 * It keeps the chat line that MuNativeActivity hands it and takes it as sent on Enter,
 * reporting each call through android.util.Log under the activity's tag "TelviTro".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

static char *chatLine;

static void logInfo(JNIEnv *env, const char *format, const char *line) {
    char message[strlen(format) + strlen(line)];
    sprintf(message, format, line);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "TelviTro"),
                                (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuNativeActivity_nativeOnTextInput(JNIEnv *env, jclass cls,
                                                                                  jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    free(chatLine);
    chatLine = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    logInfo(env, "game: chat line '%s'", chatLine);
}

JNIEXPORT void JNICALL Java_com_telvitro_client_MuNativeActivity_nativeOnEnterPressed(JNIEnv *env, jclass cls) {
    logInfo(env, "game: sent '%s'", chatLine ? chatLine : "");
    free(chatLine);
    chatLine = NULL;
}
