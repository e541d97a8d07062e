/*
 * Value object for one certificate, created only through the package-private Builder. The builder
 * takes times in seconds and type and usage as int codes, and converts them as each setter is
 * called. build() hands every builder field to the final fields. The getters return fresh Date
 * objects and a copy of the content array, so callers cannot change the stored values through
 * them.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.PublicApi;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * CFCACertificate
 * CFCA证书对象
 */
@PublicApi
public final class CFCACertificate implements Serializable {

    private static final String TAG = CFCACertificate.class.getSimpleName();

    private final String serialNumber; // 序列号
    private final String issuerDN; // 签发者DN
    private final long notBeforeMillis; // 有效起始时间
    private final long notAfterMillis; // 有效终止时间
    private final String subjectDN; // 主题
    private final String subjectCN; // cn名称
    private final Constants.CERT cert;  // 证书类型 1024-bit RSA, 2048-bit RSA, SM2
    private final Constants.KEY_USAGE keyUsage; // 证书用途 None, 签名用, 加密用, 签名&加密用
    private final byte[] content;

    /**
     * Takes the builder's content array by reference rather than copying it. Fields never set on
     * the builder stay null, or 0 for the two times, which getNotBefore and getNotAfter then
     * report as the epoch.
     */
    @PublicApi
    private CFCACertificate(Builder builder) {
        this.serialNumber = builder.serialNumber;
        this.issuerDN = builder.issuerDN;
        this.notBeforeMillis = builder.notBeforeMillis;
        this.notAfterMillis = builder.notAfterMillis;
        this.subjectDN = builder.subjectDN;
        this.subjectCN = builder.subjectCN;
        this.cert = builder.cert;
        this.keyUsage = builder.keyUsage;
        this.content = builder.content;
    }

    @PublicApi
    public String getSerialNumber() {
        return serialNumber;
    }

    @PublicApi
    public String getIssuerDN() {
        return issuerDN;
    }

    /**
     * Builds a new Date from the stored milliseconds on each call, so mutating the returned Date
     * does not touch this certificate.
     */
    @PublicApi
    public Date getNotBefore() {
        return new Date(notBeforeMillis);
    }

    @PublicApi
    public Date getNotAfter() {
        return new Date(notAfterMillis);
    }

    @PublicApi
    public String getSubjectDN() {
        return subjectDN;
    }

    @PublicApi
    public String getSubjectCN() {
        return subjectCN;
    }

    @PublicApi
    public Constants.CERT getCert() {
        return cert;
    }

    @PublicApi
    public Constants.KEY_USAGE getKeyUsage() {
        return keyUsage;
    }

    /**
     * 获取证书数据
     *
     * @return byte[] 证书原始数据
     */
    @PublicApi
    public byte[] getContent() {
        // Returns a copy, so a caller can change the result without altering the certificate.
        // Content must have been set on the builder before build.
        return Arrays.copyOf(content, content.length);
    }

    /**
     * 通过base64编码得到证书内容
     *
     * @return 证书base64编码
     */
    @PublicApi
    public String getContentBase64() {
        // NO_WRAP yields a single Base64 line with no inserted line breaks.
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /**
     * Maps the int code to CERT using the enum's own codes. 0 gives RSA1024 and 1 gives RSA2048;
     * any other value, such as 2 or 9, falls through to SM2.
     */
    private static Constants.CERT certFromCode(int code) {
        if (code == Constants.CERT.RSA1024.code()) {
            return Constants.CERT.RSA1024;
        } else if (code == Constants.CERT.RSA2048.code()) {
            return Constants.CERT.RSA2048;
        } else {
            return Constants.CERT.SM2;
        }
    }

    /**
     * Same scheme for key usage: 0, 1 and 2 map to NONE, SIGN and ENCRYPT, and every other code,
     * such as 3 or -1, becomes SIGN_AND_ENCRYPT.
     */
    private static Constants.KEY_USAGE keyUsageFromCode(int code) {
        if (code == Constants.KEY_USAGE.USAGE_NONE.code()) {
            return Constants.KEY_USAGE.USAGE_NONE;
        } else if (code == Constants.KEY_USAGE.USAGE_SIGN.code()) {
            return Constants.KEY_USAGE.USAGE_SIGN;
        } else if (code == Constants.KEY_USAGE.USAGE_ENCRYPT.code()) {
            return Constants.KEY_USAGE.USAGE_ENCRYPT;
        } else {
            return Constants.KEY_USAGE.USAGE_SIGN_AND_ENCRYPT;
        }
    }

    /**
     * Setters return this for chaining and may be called in any order. build may run more than
     * once, and each certificate it makes shares the same content array.
     */
    @PublicApi
    static class Builder {
        // 序列号
        private String serialNumber;
        // 签发者DN
        private String issuerDN;
        // 有效起始时间
        private long notBeforeMillis;
        // 有效终止时间
        private long notAfterMillis;
        // 主题
        private String subjectDN;
        // cn名称
        private String subjectCN;
        // 证书类型
        private Constants.CERT cert;
        // 证书用途
        private Constants.KEY_USAGE keyUsage;
        // 证书数据
        private byte[] content;

        @PublicApi
        CFCACertificate.Builder SN(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        @PublicApi
        CFCACertificate.Builder issuerDN(String issuerDN) {
            this.issuerDN = issuerDN;
            return this;
        }

        /**
         * Input is seconds since the epoch and is stored as milliseconds, so 86400 becomes
         * 86,400,000 ms, one day after the epoch.
         */
        @PublicApi
        CFCACertificate.Builder notBefore(long notBefore) {
            this.notBeforeMillis = notBefore * 1000;
            return this;
        }

        @PublicApi
        CFCACertificate.Builder notAfter(long notAfter) {
            this.notAfterMillis = notAfter * 1000;
            return this;
        }

        @PublicApi
        CFCACertificate.Builder subjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
            return this;
        }

        @PublicApi
        CFCACertificate.Builder subjectCN(String subjectCN) {
            this.subjectCN = subjectCN;
            return this;
        }

        /**
         * Converts the code immediately, so the builder never holds an unmapped type value.
         */
        @PublicApi
        CFCACertificate.Builder certType(int certType) {
            this.cert = certFromCode(certType);
            return this;
        }

        @PublicApi
        CFCACertificate.Builder usage(int keyUsage) {
            this.keyUsage = keyUsageFromCode(keyUsage);
            return this;
        }

        @PublicApi
        CFCACertificate.Builder content(byte[] content) {
            this.content = content;
            return this;
        }

        @PublicApi
        CFCACertificate build() {
            return new CFCACertificate(this);
        }
    }
}
