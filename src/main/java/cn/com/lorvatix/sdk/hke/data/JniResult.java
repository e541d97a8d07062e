/*
 * Wraps a native status code, payload and message, and turns any non-zero code into a typed
 * HKEException at construction. getResult either returns the payload when the code is 0, or logs
 * and throws that prebuilt exception.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.FingerprintServerException;
import cn.com.lorvatix.sdk.hke.HKECertificateExpiredException;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEPasswordInvalidException;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.PublicApi;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

/**
 * JniResult
 * 原生操作结果
 */
@PublicApi
public class JniResult<T> {

    public static final Class<?> TAG = JniResult.class;
    public static int passwordErrorBase = 8000;

    private final T data;
    private final int code;
    private final HKEException exception;

    @PublicApi
    public JniResult(int code, T data, String message) {
        this.code = code;
        this.data = data;
        // Built eagerly, so getException works without calling getResult. It is null exactly when
        // the code is 0.
        exception = createException(code, message);
    }

    public T getResult() throws HKEException {
        if (!isSuccess()) {
            Logger.error(TAG, "Operation failed: " + exception.getLocalizedMessage());
            throw exception;
        } else {
            Logger.debug(TAG, "Operation OK");
        }
        return this.data;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }

    public HKEException getException() {
        return exception;
    }

    /**
     * Checked in order. 268501003 gives the expired-certificate exception. Codes 8000 to 15999
     * give a password error whose remainder counts the retries left, so 8003 means 3. 823192 gives
     * FingerprintServerException, and anything else a plain HKEException.
     */
    private static HKEException createException(int code, String message) {
        if (code == 0) return null;
        if (code == 268501003) {
            // 证书过期
            return new HKECertificateExpiredException(
                    ErrorUtils.formatErrorMessage(code, "InitCertificate", message));
        } else if (code / passwordErrorBase == 1) {
            // 密码错误
            final HKEPasswordInvalidException ex = new HKEPasswordInvalidException(message);
            ex.setLeftPasswordRetryTime(code % passwordErrorBase);
            return ex;
        }
        if(code == 823192) {
            return new FingerprintServerException(code, message);
        }
        return new HKEException(code, message);
    }
}
