/*
 * Signs a business message through the native connection using signature data and a signature type
 * supplied by the caller. validate requires only the business text and its signature, and perform
 * delivers the string result returned by the connection.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

class SignMessageRequest extends ApiRequest<String> {

    private final String businessText;
    private final String businessTextSignature;
    /**
     * signatureData and signatureType are not validated and are forwarded as given, including null
     * or empty values.
     */
    private final String signatureData;
    private final String signatureType;

    SignMessageRequest(String businessText, String businessTextSignature,
                       String signatureData, String signatureType,
                       Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.businessText = businessText;
        this.businessTextSignature = businessTextSignature;
        this.signatureData = signatureData;
        this.signatureType = signatureType;
    }

    @Override
    void validate() throws HKEException {
        ErrorUtils.checkArgument(!TextUtils.isEmpty(businessText),
                "signMessageWithBusinessMessage",
                "businessText must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(businessTextSignature),
                "signMessageWithBusinessMessage",
                "businessTextSignature must not be empty");
    }

    @Override
    Response<String> perform(NativeApiConnection connection) throws HKEException {
        // The connection's result object is unwrapped with getResult and delivered directly; there
        // is no separate isSuccess branch in this request.
        return Response.success(connection
                .signMessage(businessText, businessTextSignature, signatureData,
                        signatureType)
                .getResult());
    }
}
