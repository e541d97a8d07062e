/*
 * Changes the password by passing the original and new encrypted password and client random values
 * to the native connection. validate requires all four strings to be non-empty. perform delivers
 * the integer 0 on success; otherwise it throws the exception carried by the native result, which
 * the dispatcher posts as an error.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

class ChangePasswordRequest extends ApiRequest<Integer> {

    /**
     * All four values are forwarded to the connection as given; this class never reads or
     * transforms their contents.
     */
    private final String originalEncryptedPassword;
    private final String originalEncryptedClientRandom;
    private final String newEncryptedPassword;
    private final String newEncryptedClientRandom;

    ChangePasswordRequest(String originalEncryptedPassword,
                          String originalEncryptedClientRandom,
                          String newEncryptedPassword,
                          String newEncryptedClientRandom,
                          Response.Listener<Integer> listener,
                          Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.originalEncryptedPassword = originalEncryptedPassword;
        this.originalEncryptedClientRandom = originalEncryptedClientRandom;
        this.newEncryptedPassword = newEncryptedPassword;
        this.newEncryptedClientRandom = newEncryptedClientRandom;
    }

    @Override
    void validate() throws HKEException {
        // Checks run in field order with changePassword as the operation label, so when several
        // values are empty the first failing check is the one reported.
        ErrorUtils.checkArgument(!TextUtils.isEmpty(originalEncryptedPassword),
                "changePassword",
                "originalEncryptedPassword must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(originalEncryptedClientRandom),
                "changePassword",
                "originalEncryptedCilentRandom must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(newEncryptedPassword),
                "changePassword",
                "newEncryptedPassword must not be empty");
        ErrorUtils.checkArgument(!TextUtils.isEmpty(newEncryptedClientRandom),
                "changePassword",
                "newEncryptedCilentRandom must not be empty");
    }

    @Override
    Response<Integer> perform(NativeApiConnection connection) throws HKEException {
        // The native call returns no payload; only its success flag and exception matter here.
        JniResult<Void> result = connection.changePassword(originalEncryptedPassword,
                originalEncryptedClientRandom, newEncryptedPassword, newEncryptedClientRandom);
        // 0 carries no data; success is signalled by the listener being called at all.
        if (result.isSuccess()) {
            return Response.success(0);
        }
        // Throwing instead of returning a failed Response sends the error through the dispatcher's
        // catch block, which also records the elapsed time on the exception.
        throw result.getException();
    }
}
