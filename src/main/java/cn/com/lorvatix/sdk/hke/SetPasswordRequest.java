/*
 * Sets the password from an encrypted password and an encrypted client random. validate requires
 * both to be non-empty, and perform delivers 0 on native success or throws the result's exception
 * for the dispatcher to post as an error.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

class SetPasswordRequest extends ApiRequest<Integer> {

    private final String encryptedPassword;
    private final String encryptedClientRandom;

    SetPasswordRequest(String encryptedPassword, String encryptedClientRandom,
                       Response.Listener<Integer> listener,
                       Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.encryptedPassword = encryptedPassword;
        this.encryptedClientRandom = encryptedClientRandom;
    }

    /**
     * Package-private accessors that perform reads through; they return the constructor's values
     * unchanged.
     */
    String getEncryptedPassword() {
        return encryptedPassword;
    }

    String getEncryptedClientRandom() {
        return encryptedClientRandom;
    }

    @Override
    void validate() throws HKEException {
        // The password is checked before the client random, so when both are empty the reported
        // message names encryptedPassword.
        ErrorUtils.checkArgument(!TextUtils.isEmpty(encryptedPassword),
                "setPassword", "encryptedPassword must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(encryptedClientRandom),
                "setPassword", "encryptedClientRandom must not be empty");
    }

    @Override
    Response<Integer> perform(NativeApiConnection connection) throws HKEException {
        JniResult<Void> result = connection.setPassword(getEncryptedPassword(),
                getEncryptedClientRandom());

        // 0 is only a success signal; listeners learn that the call succeeded and nothing more.
        if (result.isSuccess()) {
            return Response.success(0);
        }
        throw result.getException();
    }
}
