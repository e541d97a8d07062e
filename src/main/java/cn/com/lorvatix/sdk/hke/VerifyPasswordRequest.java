/*
 * Verifies a password from its encrypted form and an encrypted client random. Both must be
 * non-empty; success is delivered as 0, and a failed native result's exception is thrown for the
 * dispatcher to post.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

class VerifyPasswordRequest extends ApiRequest<Integer> {

    private final String encryptedPassword;
    private final String encryptedClientRandom;

    VerifyPasswordRequest(String encryptedPassword,
                          String encryptedClientRandom,
                          Response.Listener<Integer> listener,
                          Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.encryptedPassword = encryptedPassword;
        this.encryptedClientRandom = encryptedClientRandom;
    }

    @Override
    void validate() throws HKEException {
        // The password is checked first, so when both are empty the reported message names
        // encryptedPassword, labelled verifyPassword.
        ErrorUtils.checkArgument(!TextUtils.isEmpty(encryptedPassword),
                "verifyPassword", "encryptedPassword must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(encryptedClientRandom),
                "verifyPassword", "encryptedClientRandom must not be empty");
    }

    @Override
    Response<Integer> perform(NativeApiConnection connection) throws HKEException {
        JniResult<Void> result = connection.verifyPassword(encryptedPassword, encryptedClientRandom);

        // 0 means only that verification passed; a mismatch arrives as the thrown exception, not
        // as a different value.
        if (result.isSuccess()) {
            return Response.success(0);
        }
        throw result.getException();
    }
}
