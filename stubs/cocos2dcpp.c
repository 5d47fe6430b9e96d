/*
 * Stand-in for the game's native library libcocos2dcpp (the cocos2d-x engine and the game are not part
 * of this project). It holds JniHelper's four natives: each prints what the game was handed and records
 * it as the System property "jni.<name>", so that a run or a test can see that the game was reached.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void record(JNIEnv *env, const char *name, const char *text)
{
	char key[64];
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	snprintf(key, sizeof key, "jni.%s", name);
	printf("libcocos2dcpp: %s(%s)\n", name, text);
	fflush(stdout);
	(*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, text));
}

static void recordString(JNIEnv *env, const char *name, jint flag, jstring value)
{
	const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
	char *line = malloc(strlen(text) + 16);
	if (flag < 0) {
		strcpy(line, text);
	} else {
		sprintf(line, "%d,%s", (int) flag, text);
	}
	record(env, name, line);
	free(line);
	if (value) (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JniHelper_UpdateServerJson(JNIEnv *env, jclass cls, jstring json)
{
	recordString(env, "UpdateServerJson", -1, json);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JniHelper_WebUrlToCplusplus(JNIEnv *env, jclass cls, jstring url)
{
	recordString(env, "WebUrlToCplusplus", -1, url);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JniHelper_GoBack(JNIEnv *env, jclass cls)
{
	record(env, "GoBack", "");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_cpp_JniHelper_GoPaste(JNIEnv *env, jclass cls, jint flag, jstring content)
{
	recordString(env, "GoPaste", flag, content);
}
