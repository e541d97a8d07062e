package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 异步回调接口
 */
@PublicApi
public interface Callback<T> {
    /**
     * @param result 返回结果
     */
    @PublicApi
    void onResult(T result);

    /**
     * @param exception HKE 异常
     */
    @PublicApi
    void onError(HKEException exception);
}
