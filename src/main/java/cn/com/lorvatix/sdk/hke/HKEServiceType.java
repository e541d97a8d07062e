package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 服务类型. Native initialize receives its ordinal.
 */
@PublicApi
public enum HKEServiceType {
    /**
     * 产品服务
     */
    @PublicApi
    PRODUCT
}
