/*
 * Stand-in for the game's native engine (a C++ library that is not in this repository).
 * It implements every native method the Java bridge declares: each call writes one line through
 * android.util.Log under the tag "engine", naming the call and its arguments, and returns the
 * plain answer. It runs no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t len, cap; } Line;

static void add(Line *line, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int need = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (line->len + need + 1 > line->cap) {
		line->cap = (line->len + need + 1) * 2;
		line->text = realloc(line->text, line->cap);
	}
	va_start(ap, fmt);
	vsnprintf(line->text + line->len, need + 1, fmt, ap);
	va_end(ap);
	line->len += need;
}

/* Adds a Java string (or null) in the modified UTF-8 that NewStringUTF reads back. */
static void addString(JNIEnv *env, Line *line, jstring s)
{
	if (s == NULL) { add(line, "null"); return; }
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	add(line, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void addStrings(JNIEnv *env, Line *line, jobjectArray array, const char *between)
{
	jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
	add(line, "[");
	for (jsize i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
		if (i) add(line, "%s", (i % 2 && between) ? between : ", ");
		addString(env, line, s);
		(*env)->DeleteLocalRef(env, s);
	}
	add(line, "]");
}

static void emit(JNIEnv *env, Line *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring msg = (*env)->NewStringUTF(env, line->text ? line->text : "");
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, log);
	free(line->text);
}

#define LOG(...) do { Line l = {0}; add(&l, __VA_ARGS__); emit(env, &l); } while (0)

static void touches(JNIEnv *env, const char *name, jfloatArray xs, jintArray ys, jint count)
{
	Line l = {0};
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jint *y = (*env)->GetIntArrayElements(env, ys, NULL);
	add(&l, "%s %d", name, count);
	for (jint i = 0; i < count; i++) add(&l, " %g,%d", x[i], y[i]);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, ys, y, JNI_ABORT);
	emit(env, &l);
}

/* JNIEngine */
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_setJavaThread(JNIEnv *env, jobject self) { LOG("setJavaThread"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_resume(JNIEnv *env, jobject self) { LOG("resume"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_suspend(JNIEnv *env, jobject self) { LOG("suspend"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_shutdown(JNIEnv *env, jobject self) { LOG("shutdown"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_backButtonPressed(JNIEnv *env, jobject self) { LOG("backButtonPressed"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_menuButtonPressed(JNIEnv *env, jobject self) { LOG("menuButtonPressed"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_touchesBegan(JNIEnv *env, jobject self, jfloatArray x, jintArray y, jint n) { touches(env, "touchesBegan", x, y, n); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_touchesMoved(JNIEnv *env, jobject self, jfloatArray x, jintArray y, jint n) { touches(env, "touchesMoved", x, y, n); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_touchesEnded(JNIEnv *env, jobject self, jfloatArray x, jintArray y, jint n) { touches(env, "touchesEnded", x, y, n); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_onKeyPress(JNIEnv *env, jobject self, jint keyCode) { LOG("onKeyPress %d", keyCode); }
JNIEXPORT jboolean JNICALL Java_com_tormelia_jni_JNIEngine_getQuitGame(JNIEnv *env, jobject self) { LOG("getQuitGame"); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_clearQuitGame(JNIEnv *env, jobject self) { LOG("clearQuitGame"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIEngine_registerPushID(JNIEnv *env, jobject self, jstring id)
{ Line l = {0}; add(&l, "registerPushID "); addString(env, &l, id); emit(env, &l); }

/* JNIFunctions */
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIFunctions_beginNativeProfiling(JNIEnv *env, jobject self) { LOG("beginNativeProfiling"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIFunctions_endNativeProfiling(JNIEnv *env, jobject self) { LOG("endNativeProfiling"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIFunctions_onLowMemory(JNIEnv *env, jobject self, jboolean done) { LOG("onLowMemory %s", done ? "true" : "false"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIFunctions_shutdown(JNIEnv *env, jobject self) { LOG("JNIFunctions.shutdown"); }
JNIEXPORT jboolean JNICALL Java_com_tormelia_jni_JNIFunctions_isDistribution(JNIEnv *env, jclass cls) { LOG("isDistribution"); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_tormelia_jni_JNIFunctions_isSubmission(JNIEnv *env, jclass cls) { LOG("isSubmission"); return JNI_FALSE; }

/* JNIGameServices */
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIGameServices_setAuthenticated(JNIEnv *env, jobject self, jboolean a) { LOG("setAuthenticated %s", a ? "true" : "false"); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIGameServices_setPlayerID(JNIEnv *env, jobject self, jstring id)
{ Line l = {0}; add(&l, "setPlayerID "); addString(env, &l, id); emit(env, &l); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIGameServices_setPlayerName(JNIEnv *env, jobject self, jstring name)
{ Line l = {0}; add(&l, "setPlayerName "); addString(env, &l, name); emit(env, &l); }

/* JNIHttpTransaction: the body is decoded as UTF-8 text, headers are listed as key: value pairs. */
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIHttpTransaction_onResponse(JNIEnv *env, jobject self, jlong pointer,
	jint code, jstring contentType, jbyteArray data, jobjectArray headers)
{
	Line l = {0};
	add(&l, "onResponse %d ", code);
	addString(env, &l, contentType);
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring body = data ? (jstring) (*env)->NewObject(env, stringClass, init, data, charset) : NULL;
	add(&l, " body=");
	addString(env, &l, body);
	add(&l, " headers=");
	addStrings(env, &l, headers, ": ");
	emit(env, &l);
}

/* JNIStore */
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIStore_onPurchaseCanceled(JNIEnv *env, jobject self, jstring product, jint transaction)
{ Line l = {0}; add(&l, "onPurchaseCanceled "); addString(env, &l, product); add(&l, " %d", transaction); emit(env, &l); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIStore_onPurchaseFailed(JNIEnv *env, jobject self, jstring product, jstring message)
{ Line l = {0}; add(&l, "onPurchaseFailed "); addString(env, &l, product); add(&l, " "); addString(env, &l, message); emit(env, &l); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIStore_onPurchaseSuccessful(JNIEnv *env, jobject self, jstring product, jstring receipt,
	jstring payload, jint transaction)
{
	Line l = {0};
	add(&l, "onPurchaseSuccessful ");
	addString(env, &l, product); add(&l, " "); addString(env, &l, receipt); add(&l, " "); addString(env, &l, payload);
	add(&l, " %d", transaction);
	emit(env, &l);
}
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIStore_onBillingItemsUpdated(JNIEnv *env, jobject self, jobjectArray products)
{ Line l = {0}; add(&l, "onBillingItemsUpdated "); addStrings(env, &l, products, NULL); emit(env, &l); }
JNIEXPORT void JNICALL Java_com_tormelia_jni_JNIStore_restorePurchase(JNIEnv *env, jobject self, jstring product, jstring receipt, jstring payload)
{ Line l = {0}; add(&l, "restorePurchase "); addString(env, &l, product); add(&l, " "); addString(env, &l, receipt); add(&l, " "); addString(env, &l, payload); emit(env, &l); }

/* NativeEditControlDialogFragment */
JNIEXPORT void JNICALL Java_com_tormelia_game_NativeEditControlDialogFragment_ClearTextFocusElement(JNIEnv *env, jobject self) { LOG("ClearTextFocusElement"); }
