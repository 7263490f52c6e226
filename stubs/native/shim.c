/*
 * STAND-IN for the product's native bridge (not the product's code). The real bridge hosts the
 * .NET CLR; this one hands each native method of com.melritia.internal.JniConnection, with the
 * connection object, to the static method of the same name on the stand-in engine
 * clrstandin.ClrEngine (stubs/engine) and returns its answer. The engine answers failures with
 * exception replies; a Java exception that still comes back is cleared here, never rethrown.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "clrstandin/ClrEngine");
}

static jobject done(JNIEnv *env, jobject result) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return result;
}

#define STATIC_METHOD(name, signature) \
    jclass cls = engine(env); \
    if (cls == NULL) return done(env, NULL); \
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature); \
    if (method == NULL) return done(env, NULL);

JNIEXPORT jstring JNICALL Java_com_melritia_internal_JniConnection_init(JNIEnv *env, jobject self, jstring path, jstring apartmentState, jstring threadsManPath) {
    STATIC_METHOD("init", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, path, apartmentState, threadsManPath));
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_sendCommandBinary(JNIEnv *env, jobject self, jbyteArray command) {
    STATIC_METHOD("sendCommandBinary", "(Ljava/lang/Object;[B)[B")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, command));
}

JNIEXPORT jdoubleArray JNICALL Java_com_melritia_internal_JniConnection_sendDoubleArrayCommandNoArgs(JNIEnv *env, jobject self, jint commandId, jstring objectId) {
    STATIC_METHOD("sendDoubleArrayCommandNoArgs", "(Ljava/lang/Object;ILjava/lang/String;)[D")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, commandId, objectId));
}

JNIEXPORT jdoubleArray JNICALL Java_com_melritia_internal_JniConnection_sendDoubleArrayCommand(JNIEnv *env, jobject self, jint commandId, jstring objectId, jbyteArray binary) {
    STATIC_METHOD("sendDoubleArrayCommand", "(Ljava/lang/Object;ILjava/lang/String;[B)[D")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, commandId, objectId, binary));
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getValueByIndexWiredNative(JNIEnv *env, jobject self, jbyteArray oid, jbyteArray index) {
    STATIC_METHOD("getValueByIndexWired", "(Ljava/lang/Object;[B[B)[B")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, oid, index));
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getFieldValueWiredNative(JNIEnv *env, jobject self, jbyteArray fieldName, jbyteArray oid) {
    STATIC_METHOD("getFieldValueWired", "(Ljava/lang/Object;[B[B)[B")
    return done(env, (*env)->CallStaticObjectMethod(env, cls, method, self, fieldName, oid));
}

JNIEXPORT void JNICALL Java_com_melritia_internal_JniConnection_unload(JNIEnv *env, jobject self) {
    jclass cls = engine(env);
    if (cls != NULL) {
        jmethodID method = (*env)->GetStaticMethodID(env, cls, "unload", "(Ljava/lang/Object;)V");
        if (method != NULL) {
            (*env)->CallStaticVoidMethod(env, cls, method, self);
        }
    }
    done(env, NULL);
}
