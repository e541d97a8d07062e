/*
 * Stand-in for the native library "hke" (its crypto, its local store and the certificate server
 * behind it), which can't be had here. Each native method of the SDK forwards to the static method
 * of the same name and arguments on cn.com.lorvatix.sdk.hke.data.HkeLibrary (stubs/java), which
 * does the work. The build compiles this file into target/libhke.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

#define S "Ljava/lang/String;"
#define RESULT "Lcn/com/lorvatix/sdk/hke/data/JniResult;"
#define FN(cls, name) JNIEXPORT jobject JNICALL Java_cn_com_lorvatix_sdk_hke_##cls##_##name

static jobject forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, "cn/com/lorvatix/sdk/hke/data/HkeLibrary");
    jmethodID method = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
    jobject result = NULL;
    va_list args;
    if (method == NULL) {
        return NULL; /* the pending NoClassDefFoundError or NoSuchMethodError reaches the caller */
    }
    va_start(args, sig);
    if (sig[strlen(sig) - 1] == 'V') {
        (*env)->CallStaticVoidMethodV(env, cls, method, args);
    } else {
        result = (*env)->CallStaticObjectMethodV(env, cls, method, args);
    }
    va_end(args);
    return result;
}

JNIEXPORT void JNICALL Java_cn_com_lorvatix_sdk_hke_CertificatesManager_initialize(JNIEnv *env, jobject self,
        jobject context, jstring orgID, jstring appID, jstring deviceInfoJson, jstring uuid, jstring bio,
        jint serviceType, jint language) {
    forward(env, "initialize", "(Landroid/content/Context;" S S S S S "II)V",
            context, orgID, appID, deviceInfoJson, uuid, bio, serviceType, language);
}

FN(CertificatesManager, getLocalCertSN)(JNIEnv *env, jobject self, jstring orgID, jstring appID,
        jstring deviceInfoJson, jstring uuid, jstring bio) {
    return forward(env, "getLocalCertSN", "(" S S S S S ")" S, orgID, appID, deviceInfoJson, uuid, bio);
}

FN(CertificatesManager, getCertificatesCore)(JNIEnv *env, jobject self) {
    return forward(env, "getCertificatesCore", "()" RESULT);
}

FN(NativeApiConnection, requestServerRandom)(JNIEnv *env, jobject self, jstring userId, jstring motto,
        jstring emailAddr, jstring mobile, jstring certPolicy, jstring exParamsJson, jstring signDataJson,
        jstring passwordHex, jstring clientRandomHex, jstring encryptedPasswordHex, jstring extraParam) {
    return forward(env, "requestServerRandom", "(" S S S S S S S S S S S ")" RESULT, userId, motto, emailAddr,
            mobile, certPolicy, exParamsJson, signDataJson, passwordHex, clientRandomHex, encryptedPasswordHex,
            extraParam);
}

FN(NativeApiConnection, authenticate)(JNIEnv *env, jobject self, jstring businessText) {
    return forward(env, "authenticate", "(" S ")" RESULT, businessText);
}

FN(NativeApiConnection, downloadCertificate)(JNIEnv *env, jobject self) {
    return forward(env, "downloadCertificate", "()" RESULT);
}

FN(NativeApiConnection, signMessage)(JNIEnv *env, jobject self, jstring businessMessage,
        jstring businessMessageSignature, jstring passwordHex, jstring clientRandomHex) {
    return forward(env, "signMessage", "(" S S S S ")" RESULT, businessMessage, businessMessageSignature,
            passwordHex, clientRandomHex);
}

FN(NativeApiConnection, setPassword)(JNIEnv *env, jobject self, jstring encryptedPasswordHex,
        jstring clientRandomHex) {
    return forward(env, "setPassword", "(" S S ")" RESULT, encryptedPasswordHex, clientRandomHex);
}

FN(NativeApiConnection, changePassword)(JNIEnv *env, jobject self, jstring originalEncryptedPasswordHex,
        jstring originalClientRandomHex, jstring encryptedPasswordHex, jstring clientRandomHex) {
    return forward(env, "changePassword", "(" S S S S ")" RESULT, originalEncryptedPasswordHex,
            originalClientRandomHex, encryptedPasswordHex, clientRandomHex);
}

FN(NativeApiConnection, verifyPassword)(JNIEnv *env, jobject self, jstring encryptedPasswordHex,
        jstring clientRandomHex) {
    return forward(env, "verifyPassword", "(" S S ")" RESULT, encryptedPasswordHex, clientRandomHex);
}

FN(NativeApiConnection, getFingerprintAuthInfo)(JNIEnv *env, jobject self) {
    return forward(env, "getFingerprintAuthInfo", "()" S);
}

FN(NativeApiConnection, getFingerprintAlias)(JNIEnv *env, jobject self) {
    return forward(env, "getFingerprintAlias", "()" S);
}

FN(NativeApiConnection, activateFingerprint)(JNIEnv *env, jobject self, jstring publicKeyBase64,
        jstring signatureBase64) {
    return forward(env, "activateFingerprint", "(" S S ")" RESULT, publicKeyBase64, signatureBase64);
}

FN(NativeApiConnection, deactivateFingerprint)(JNIEnv *env, jobject self) {
    return forward(env, "deactivateFingerprint", "()" RESULT);
}

FN(NativeApiConnection, signMessageByFingerprint)(JNIEnv *env, jobject self, jstring businessPlainText,
        jstring businessPlainTextHashHex, jstring base64Signature) {
    return forward(env, "signMessageByFingerprint", "(" S S S ")" RESULT, businessPlainText,
            businessPlainTextHashHex, base64Signature);
}
