/*
 * Stand-in for the vendor's native library "native" (com.ralrilor.application.JNI), which cannot be
 * had here. Each native method the app calls is forwarded to the static Java method of the same
 * name and signature on standin.NativeLib (stubs/java/standin); nothing else is done in C.
 */
#include <jni.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_ralrilor_application_JNI_##name
/* Finds standin.NativeLib.<name><sig> as c and m, or returns 0 with the Java exception pending. */
#define FIND(name, sig) \
	jclass c = (*env)->FindClass(env, "standin/NativeLib"); \
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, #name, sig) : NULL; \
	if (!m) return 0;
#define STR "Ljava/lang/String;"
#define INT(name, sig, ...) { FIND(name, sig) return (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__); }
#define OBJ(name, sig, ...) { FIND(name, sig) return (jstring) (*env)->CallStaticObjectMethod(env, c, m, ##__VA_ARGS__); }

FN(jstring, getString)(JNIEnv *env, jclass k, jchar cmd, jstring xml, jint len)
	OBJ(getString, "(C" STR "I)" STR, cmd, xml, len)
FN(jstring, listFile)(JNIEnv *env, jclass k, jstring prefix)
	OBJ(listFile, "(" STR ")" STR, prefix)
FN(jint, initService)(JNIEnv *env, jclass k)
	INT(initService, "()I")
FN(jint, connectService)(JNIEnv *env, jclass k)
	INT(connectService, "()I")
FN(jstring, recvBuff)(JNIEnv *env, jclass k)
	OBJ(recvBuff, "()" STR)
FN(jint, closeSocket)(JNIEnv *env, jclass k)
	INT(closeSocket, "()I")
FN(jstring, heartBeat)(JNIEnv *env, jclass k, jchar cmd, jstring xml, jint len)
	OBJ(heartBeat, "(C" STR "I)" STR, cmd, xml, len)
FN(jint, P2Pinit)(JNIEnv *env, jclass k, jstring init)
	INT(P2Pinit, "(" STR ")I", init)
FN(jint, P2Pconnect)(JNIEnv *env, jclass k, jstring did)
	INT(P2Pconnect, "(" STR ")I", did)
FN(jint, P2PDisconnect)(JNIEnv *env, jclass k, jint id)
	INT(P2PDisconnect, "(I)I", id)
FN(jstring, cmdFromP2P)(JNIEnv *env, jclass k, jint id, jint cmd, jint type, jstring data, jint len)
	OBJ(cmdFromP2P, "(III" STR "I)" STR, id, cmd, type, data, len)
FN(jint, recvVencFromP2P)(JNIEnv *env, jclass k, jint id, jint cmd)
	INT(recvVencFromP2P, "(II)I", id, cmd)
FN(jint, getFrame)(JNIEnv *env, jclass k, jobject buf)
	INT(getFrame, "(Ljava/lang/Object;)I", buf)
FN(jint, DecodeInit)(JNIEnv *env, jclass k)
	INT(DecodeInit, "()I")
FN(jint, DecodeRelease)(JNIEnv *env, jclass k)
	INT(DecodeRelease, "()I")
FN(jint, getAudioFrame)(JNIEnv *env, jclass k, jobject buf)
	INT(getAudioFrame, "(Ljava/lang/Object;)I", buf)
FN(jint, recvAudioFromP2P)(JNIEnv *env, jclass k, jint id, jint cmd, jint n)
	INT(recvAudioFromP2P, "(III)I", id, cmd, n)
FN(jint, encodeAudioG711)(JNIEnv *env, jclass k, jint id, jint cmd, jbyteArray data, jint len)
	INT(encodeAudioG711, "(II[BI)I", id, cmd, data, len)
FN(jint, PTZ)(JNIEnv *env, jclass k, jint id, jint camera, jint cmd, jstring s, jint len)
	INT(PTZ, "(III" STR "I)I", id, camera, cmd, s, len)
FN(jint, record)(JNIEnv *env, jclass k, jstring path, jint w, jint h)
	INT(record, "(" STR "II)I", path, w, h)
FN(jint, stopRecord)(JNIEnv *env, jclass k)
	INT(stopRecord, "()I")
FN(jint, peizhi)(JNIEnv *env, jclass k, jchar cmd, jbyteArray ssid, jint len)
	INT(peizhi, "(C[BI)I", cmd, ssid, len)
FN(jint, peizhi0)(JNIEnv *env, jclass k, jchar cmd, jstring pwd, jint len)
	INT(peizhi0, "(C" STR "I)I", cmd, pwd, len)
