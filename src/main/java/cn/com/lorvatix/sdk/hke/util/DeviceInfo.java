/*
 * Reads facts about the device for the SDK: the AndroidKeyStore and its EC key pair generator, the
 * secure element features, the installation id, the biometry state and build strings. Key store
 * failures are logged and turned into null, so callers must check for null instead of catching
 * exceptions.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyProperties;

import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

/**
 * What the SDK reads from the device itself: its key store, secure element, biometry and build.
 */
public class DeviceInfo {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The loaded AndroidKeyStore, or null when the device has none.
     */
    public KeyStore getKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // A KeyStore must be loaded before use; AndroidKeyStore takes no stream or password,
            // hence null.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            Logger.exception(DeviceInfo.class, "AndroidKeyStore not available", e);
            return null;
        }
    }

    /**
     * The EC key pair generator of the AndroidKeyStore, or null when the device has none.
     */
    public KeyPairGenerator getKeyPairGenerator() {
        try {
            // The generator comes back uninitialized, so the caller has to initialize it with a
            // key spec before generating.
            return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE);
        } catch (GeneralSecurityException e) {
            Logger.exception(DeviceInfo.class, "AndroidKeyStore not available", e);
            return null;
        }
    }

    public boolean isSupportSE() {
        PackageManager packageManager = context.getPackageManager();
        // Either an embedded secure element or a SIM-based one is enough to answer true.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_ESE)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC);
    }

    public String getUuid() {
        // Returns the same id on every call because it is read from the file Installation writes
        // once; an I/O failure comes out as a RuntimeException.
        return Installation.id(context);
    }

    /**
     * The device's biometry state, one of HKEWithPasswordApi's HKE_BIOMETRY_STATE values, as text.
     */
    public String getBio() {
        // The numeric state from checkAvailability is returned as its decimal text.
        return String.valueOf(FingerprintHelper.checkAvailability(context));
    }

    public String getOtherInfo2() {
        return Build.FINGERPRINT;
    }

    public String getOtherInfo3() {
        // Board and bootloader joined by a slash, as in "board/bootloader".
        return Build.BOARD + "/" + Build.BOOTLOADER;
    }
}
