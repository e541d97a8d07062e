/*
 * Asks the native connection to deactivate fingerprint use. It takes no arguments, so validate is
 * empty; success is delivered as 0, and a failed result's exception is thrown for the dispatcher
 * to post as an error.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.JniResult;

class DeactivateFingerprintRequest extends ApiRequest<Integer> {

    DeactivateFingerprintRequest(Response.Listener<Integer> listener,
                                 Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    @Override
    void validate() throws HKEException {

    }

    @Override
    Response<Integer> perform(NativeApiConnection connection) throws HKEException {
        JniResult<Void> result = connection.deactivateFingerprint();
        if (result.isSuccess()) {
            return Response.success(0);
        }
        throw result.getException();
    }
}
