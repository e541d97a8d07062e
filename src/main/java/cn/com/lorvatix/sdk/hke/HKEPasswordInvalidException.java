/*
 * Wrong-password exception with the fixed code 268501004. The retries left are set after
 * construction, so getLeftPasswordRetryTime gives 0 until setLeftPasswordRetryTime is called.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 密码输入错误, with the number of tries left before the password locks.
 */
@PublicApi
public class HKEPasswordInvalidException extends HKEException {

    private int leftPasswordRetryTime;

    @PublicApi
    public HKEPasswordInvalidException(String message) {
        super(268501004, message);
    }

    public void setLeftPasswordRetryTime(int leftPasswordRetryTime) {
        this.leftPasswordRetryTime = leftPasswordRetryTime;
    }

    /**
     * 剩余密码重试次数
     */
    @PublicApi
    public int getLeftPasswordRetryTime() {
        return leftPasswordRetryTime;
    }
}
