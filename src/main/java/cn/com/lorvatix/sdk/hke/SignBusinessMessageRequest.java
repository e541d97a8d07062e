/*
 * Signs a business message with a key unlocked by fingerprint. perform needs a fingerprint alias
 * and stored fingerprint auth info from the connection. It signs the auth info bytes with the
 * caller's Signature and the key stored under that alias. It then passes the business text, its
 * signature and the fingerprint signature to the native connection and delivers the returned
 * string.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.FingerprintHelper;

import java.security.KeyStore;
import java.security.Signature;

class SignBusinessMessageRequest extends ApiRequest<String> {

    private final String businessText;
    private final String businessTextSignature;
    /**
     * Supplied by the caller and handed to FingerprintHelper together with the key store; validate
     * rejects null.
     */
    private final Signature signature;
    /**
     * Not checked in validate; it is used only inside FingerprintHelper.calculateSignature.
     */
    private final KeyStore keyStore;

    SignBusinessMessageRequest(String businessText, String businessTextSignature,
                               Signature signature, KeyStore keyStore,
                               Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.businessText = businessText;
        this.businessTextSignature = businessTextSignature;
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    void validate() throws HKEException {
        ErrorUtils.checkArgument(!TextUtils.isEmpty(businessText),
                "signBusinessMessageByFingerprint",
                "businessText must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(businessTextSignature),
                "signBusinessMessageByFingerprint",
                "businessTextSignature must not be empty");
        ErrorUtils.checkArgument(signature != null,
                "signBusinessMessageByFingerprint",
                "signature must not be null");
    }

    @Override
    Response<String> perform(NativeApiConnection connection) throws HKEException {
        // The fingerprint alias serves as the user id for the key lookup; an empty one stops the
        // request with code 269090819 before anything is signed.
        String userId = connection.getFingerprintAlias();
        if (TextUtils.isEmpty(userId)) {
            throw new HKEException(269090819,
                    ErrorUtils.formatErrorMessage(269090819,
                            "ACTIVATE_FINGERPRINT", "UserId is empty"));
        }

        // Empty auth info fails with code 269090817 before the key store is touched, so no
        // signature is attempted without data to sign.
        String fingerprintAuthInfo = connection.getFingerprintAuthInfo();
        if (TextUtils.isEmpty(fingerprintAuthInfo)) {
            throw new HKEException(269090817,
                    ErrorUtils.formatErrorMessage(269090817,
                            "signBusinessMessageByFingerprint",
                            "FingerprintAuthInfo is empty, please check fingerprintState "
                                    + "before calling signBusinessMessageByFingerprint"));
        }

        // String.getBytes uses the platform default charset, which is UTF-8 on Android, so the
        // signed bytes are the UTF-8 encoding of the auth info.
        String fingerprintSignature =
                FingerprintHelper.calculateSignature(keyStore, signature,
                        fingerprintAuthInfo.getBytes(), userId);

        JniResult<String> result = connection.signMessageByFingerprint(businessText,
                businessTextSignature, fingerprintSignature);

        // On success the native result string is delivered as is; otherwise its exception is
        // thrown for the dispatcher to post as an error.
        if (result.isSuccess()) {
            return Response.success(result.getResult());
        }
        throw result.getException();
    }
}
