/*
 * Carries the fingerprint server's refusal, keeping the error code and message the caller passes
 * in unchanged.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * The fingerprint server refused the fingerprint key or its signature.
 */
@PublicApi
public class FingerprintServerException extends HKEException {

    @PublicApi
    public FingerprintServerException(int errorCode, String message) {
        super(errorCode, message);
    }
}
