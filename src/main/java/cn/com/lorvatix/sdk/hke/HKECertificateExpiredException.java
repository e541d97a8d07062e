/*
 * Expired-certificate exception, always with error code 268501003 and a message given by the
 * caller.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 证书已过期, 请重新下载
 */
@PublicApi
public class HKECertificateExpiredException extends HKEException {

    @PublicApi
    public HKECertificateExpiredException(String message) {
        super(268501003, message);
    }
}
