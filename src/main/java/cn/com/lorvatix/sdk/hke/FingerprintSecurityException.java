/*
 * Exception for fingerprint key failures on the device, always with code -1, so callers must check
 * its type rather than its code to tell it apart.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * The device's fingerprint key could not be made or used. The code is -1, as for the
 * dispatcher's unexpected failures.
 */
@PublicApi
public class FingerprintSecurityException extends HKEException {

    @PublicApi
    public FingerprintSecurityException(Throwable cause) {
        super(-1, cause);
    }

    @PublicApi
    public FingerprintSecurityException(String message) {
        super(-1, message);
    }
}
