/*
 * A stand-in for the Fanvil desk phone's key device, which is not here: key
 * codes, one decimal number a line, are read from the file or FIFO named by
 * the environment variable FANVIL_KEYS.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *keys;

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_ioServiceInit(JNIEnv *env, jobject obj)
{
	const char *name = getenv("FANVIL_KEYS");

	return name && (keys = fopen(name, "r")) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_dialog_SoftphoneDialog_getKeyCode(JNIEnv *env, jobject obj)
{
	int code;

	return keys && fscanf(keys, "%d", &code) == 1 ? code : -1;
}
