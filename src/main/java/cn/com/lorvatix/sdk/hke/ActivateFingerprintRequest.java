/*
 * Carries out fingerprint activation as a queued request: it reads the fingerprint alias and auth
 * info from the native connection, signs that auth info with the keystore key stored under the
 * alias, and hands the public key and Base64 signature back to native code. A native failure is
 * rethrown as its own HKEException, and success yields 0.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.FingerprintHelper;

import java.security.KeyStore;
import java.security.Signature;

class ActivateFingerprintRequest extends ApiRequest<Integer> {

    private final Signature signature;
    private final KeyStore keyStore;

    ActivateFingerprintRequest(Signature signature, KeyStore keyStore, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    void validate() throws HKEException {
        // Only the caller-supplied Signature is checked here. The alias and auth info come from
        // the native connection, so they are checked later in perform.
        ErrorUtils.checkArgument(signature != null, "ACTIVATE_FINGERPRINT", "signature must not be null");
    }

    @Override
    Response<Integer> perform(NativeApiConnection connection) throws HKEException {
        // The fingerprint alias doubles as the keystore alias for both the signing and the public
        // key lookup below, so an empty alias stops the request before any key is used.
        String userId = connection.getFingerprintAlias();
        if (TextUtils.isEmpty(userId)) {
            throw new HKEException(269090819,
                    ErrorUtils.formatErrorMessage(269090819,
                            "ACTIVATE_FINGERPRINT", "UserId is empty"));
        }
        String originString = connection.getFingerprintAuthInfo();
        if (TextUtils.isEmpty(originString)) {
            throw new HKEException(269090817,
                    ErrorUtils.formatErrorMessage(269090817,
                            "ACTIVATE_FINGERPRINT",
                            "FingerprintAuthInfo is empty, please check fingerprintState before calling activateFingerprint"));
        }
        // The auth info is signed as bytes in the platform default charset, which on Android is
        // UTF-8.
        String base64Signature = FingerprintHelper.calculateSignature(keyStore, signature, originString.getBytes(), userId);
        JniResult<Void> result = connection.activateFingerprint(FingerprintHelper.getPublicKey(keyStore, userId), base64Signature);
        if (!result.isSuccess()) {
            throw result.getException();
        }
        return Response.success(0);
    }
}
