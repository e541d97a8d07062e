/*
 * Checked exception for SDK failures. It carries a numeric error code and, when package code sets
 * it, how long the related network call took in milliseconds.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

@PublicApi
public class HKEException extends Exception {
    /**
     * 错误码
     *
     * @see #getErrorCode()
     */
    private int errorCode = -1;

    @PublicApi
    public HKEException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @PublicApi
    public HKEException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * 网络请求时长（毫秒）
     */
    private long networkTimeMs;

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    /**
     * 获取网络请求时长
     */
    @PublicApi
    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    @PublicApi
    public int getErrorCode() {
        return errorCode;
    }
}
