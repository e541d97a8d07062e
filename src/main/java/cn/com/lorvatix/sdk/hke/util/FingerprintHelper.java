/*
 * Manages a fingerprint-protected EC signing key in a KeyStore and reports whether the device can
 * use fingerprints. The flow is initKeyPair to create the key, getPublicKey to export it,
 * initSignature to bind a Signature to the private key, then calculateSignature to sign data. Each
 * call must be given the keystore, signature and key name of the same entry. A security failure
 * during init or signing deletes the entry, so the next use needs a fresh initKeyPair.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.FingerprintSecurityException;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

public class FingerprintHelper {

    /**
     * Loads the private key with a null password, since keystore-held keys take none. A
     * GeneralSecurityException removes the entry before rethrowing, while other exceptions leave
     * it in place.
     */
    public static void initSignature(KeyStore keyStore, Signature signature, String keyName) throws FingerprintSecurityException {
        try {
            signature.initSign((PrivateKey) keyStore.getKey(keyName, null));
        } catch (GeneralSecurityException e) {
            Logger.exception(FingerprintHelper.class, "initSignature failed", e);
            deleteKeyPair(keyStore, keyName);
            throw new FingerprintSecurityException(e);
        } catch (Exception e) {
            Logger.exception(FingerprintHelper.class, "initSignature failed", e);
            throw new FingerprintSecurityException(e);
        }
    }

    public static String calculateSignature(KeyStore keyStore, Signature signature, byte[] toBeSigned, String keyName) throws FingerprintSecurityException {
        try {
            // The signature must already be set up by initSignature. Because the key requires user
            // authentication, the user must also have authorised it before sign succeeds. The
            // result is Base64 without line breaks.
            signature.update(toBeSigned);
            final byte[] signatureBytes = signature.sign();
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.exception(FingerprintHelper.class, "calculateSignature failed", e);
            deleteKeyPair(keyStore, keyName);
            throw new FingerprintSecurityException(e);
        } catch (Exception e) {
            Logger.exception(FingerprintHelper.class, "initSignature failed", e);
            throw new FingerprintSecurityException(e);
        }
    }

    public static String getPublicKey(KeyStore keyStore, String keyName) throws FingerprintSecurityException {
        try {
            final Certificate certificate = keyStore.getCertificate(keyName);
            // A missing entry yields an empty string rather than an exception, so empty means no
            // key exists yet.
            if(certificate == null) {
                return "";
            }
            // getEncoded gives the public key's standard encoding, returned as single-line Base64.
            return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.exception(FingerprintHelper.class, "publicKey failed", e);
            throw new FingerprintSecurityException(e);
        } catch (Exception e) {
            Logger.exception(FingerprintHelper.class, "publicKey failed", e);
            throw new FingerprintSecurityException(e);
        }
    }

    public static void initKeyPair(KeyPairGenerator keyPairGenerator, String keyName) throws FingerprintSecurityException {
        try {
            // KeyGenParameterSpec and the fingerprint APIs exist only from API 23 (M), so older
            // systems are rejected before touching them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.error(FingerprintHelper.class, "Fingerprint not support");
                throw new FingerprintSecurityException("Fingerprint not support");
            }
            // Requests a P-256 EC key for signing only, with SHA-256, usable only after user
            // authentication. The generator must accept KeyGenParameterSpec, which means one from
            // the Android Keystore provider.
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setUserAuthenticationRequired(true)
                    .build());
            keyPairGenerator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            Logger.exception(FingerprintHelper.class, "initKeyPair failed", e);
            throw new FingerprintSecurityException(e);
        } catch (Exception e) {
            Logger.exception(FingerprintHelper.class, "initKeyPair failed", e);
            throw new FingerprintSecurityException(e);
        }
    }

    /**
     * A failure here is only logged, so the caller's original exception is still the one thrown.
     */
    private static void deleteKeyPair(KeyStore keyStore, String keyName) {
        try {
            keyStore.deleteEntry(keyName);
        } catch (KeyStoreException e) {
            Logger.exception(FingerprintHelper.class, "deleteKeyPair failed", e);
        }
    }

    @SuppressLint("MissingPermission")
    public static int checkAvailability(Context context) {
        // Returning early below M also keeps the later FingerprintManager and isDeviceSecure
        // calls, both API 23, from running on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing service or a missing sensor gives NOT_AVAILABLE before any lock-screen or
        // enrolment check runs.
        if (manager == null) {
            // 设备不支持指纹
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE;
        }
        if(!manager.isHardwareDetected()) {
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE;
        }
        // If this service is null, the device is treated the same as one without a secure lock
        // screen.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing lock screen and missing fingerprints both return NOT_ENROLLED, so callers
        // cannot tell them apart.
        if (keyguardManager != null && keyguardManager.isDeviceSecure()) {
            if(!manager.hasEnrolledFingerprints()) {
                // 没录入指纹数据
                return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED;
            }
            // 已经录入过指纹
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY;
        } else {
            // 系统没开启锁屏密码
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED;
        }
    }
}
