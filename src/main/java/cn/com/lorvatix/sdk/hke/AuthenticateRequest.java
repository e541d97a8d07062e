/*
 * Sends a server random signature to the native connection and builds an AuthenticateInfo from the
 * result. The dispatcher calls validate before running the request, so an empty signature ends it
 * before perform. perform then adds the certificates held by the connection's certificate manager.
 * It also replaces the server's numeric fingerprint state with an app-facing constant, and the
 * finished object goes to the success listener.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.FingerprintHelper;

import java.security.KeyStore;

class AuthenticateRequest extends ApiRequest<AuthenticateInfo> {

    /**
     * Must be non-empty, which validate enforces; perform passes it unchanged to the native
     * authenticate call.
     */
    private final String serverRandomSignature;

    /**
     * Searched in updateFingerprintState for a public key under the connection's fingerprint
     * alias; that lookup only happens when the server state is 2.
     */
    private final KeyStore keyStore;

    AuthenticateRequest(
            String serverRandomSignature, KeyStore keyStore,
            Response.Listener<AuthenticateInfo> listener,
            Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.serverRandomSignature = serverRandomSignature;
        this.keyStore = keyStore;
    }

    @Override
    void validate() throws HKEException {
        // Any exception from this check is caught by the dispatcher and posted as an error, so
        // perform never runs for an empty signature.
        ErrorUtils.checkArgument(!TextUtils.isEmpty(serverRandomSignature),
                "authenticateWithServerSignature",
                "serverRandomSignature must not be empty");
    }

    @Override
    Response<AuthenticateInfo> perform(NativeApiConnection connection) throws HKEException {
        AuthenticateInfo authenticateInfo =
                connection.authenticate(serverRandomSignature).getResult();
        // The certificate list is read after authenticating, so it reflects what the certificate
        // manager holds at that moment.
        authenticateInfo.setCertificates(
                connection.getCertificatesManager().getCertificates());
        // Rewrites the fingerprint state in place on the same object that is delivered, so the
        // listener sees the mapped constant and not the server's 0 to 3 code.
        updateFingerprintState(authenticateInfo, keyStore,
                connection.getFingerprintAlias());

        return Response.success(authenticateInfo);
    }

    /**
     * Maps the server's fingerprint state to the state reported to the app;
     * for state 2 the result depends on whether a local key exists for the alias.
     */
    private static void updateFingerprintState(
            AuthenticateInfo authenticateInfo, KeyStore keyStore, String alias)
            throws FingerprintSecurityException {
        // Any server state outside 0 to 3 falls through and is reported as DISABLE.
        int fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_DISABLE;
        switch (authenticateInfo.getServerFingerprintState()) {
            case 0:
                fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_DISABLE;
                break;

            case 1:
                fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET;
                break;

            case 2:
                // State 2 is resolved on the device: TextUtils.isEmpty treats both null and "" as
                // missing, so either gives NEED_UPDATE and any other key string gives READY.
                String publicKey = FingerprintHelper.getPublicKey(keyStore, alias);
                if (TextUtils.isEmpty(publicKey)) {
                    fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NEED_UPDATE;
                } else {
                    fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_READY;
                }
                break;

            case 3:
                fingerprintState = HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_AVAILABLE;
                break;

            default:
                break;
        }

        // The mapped value overwrites the server code in the same field, so callers reading
        // getServerFingerprintState after perform get the app-facing constant.
        authenticateInfo.setServerFingerprintState(fingerprintState);
    }
}
