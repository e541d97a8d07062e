/*
 * Carries the outcome of an authentication: the matched certificates, the PIN state and server
 * random, a reason code for an empty certificate list, and the fingerprint server state and public
 * key. It is a plain mutable holder. The three-argument constructor fills only the first three
 * values, and every other field comes from its setter, so unset ints read 0 and unset strings read
 * null.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

import java.util.List;

/**
 * 认证结果信息类
 */
@PublicApi
public class AuthenticateInfo {

    // 匹配的证书列表
    private List<CFCACertificate> certificates;
    // PIN状态
    private int pinState;
    // PIN服务端随机数
    private String pinServerRandom;
    /**
     * 匹配证书列表为空的原因
     */
    private int noCertificateReasonCode;

    /**
     * 指纹服务器状态
     */
    private int serverFingerprintState;

    /**
     * 指纹公钥
     */
    private String fingerprintPublicKey;

    /**
     * Codes returned by getNoCertificateReasonCode. NONE is 0, the int default, so an object whose
     * reason was never set reports NONE rather than a failure.
     */
    @PublicApi
    public static final int HKE_NO_CERTITICATE_REASON_NONE = 0; // 表示当前并非匹配证书列表为空
    @PublicApi
    public static final int HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD = 1; // 表示未下载证书
    @PublicApi
    public static final int HKE_NO_CERTITICATE_REASON_EXPIRED = 2; // 表示证书过期
    @PublicApi
    public static final int HKE_NO_CERTITICATE_REASON_DECRYPT_FAILED = 3; // 表示证书解密失败

    /**
     * Leaves the reason code at 0 (NONE), the fingerprint state at 0 and the fingerprint key null.
     * The list is stored by reference, not copied, so the caller's later changes show through
     * getCertificates.
     */
    @PublicApi
    public AuthenticateInfo(List<CFCACertificate> certificates, int pinState, String pinServerRandom) {
        this.certificates = certificates;
        this.pinState = pinState;
        this.pinServerRandom = pinServerRandom;
    }

    /**
     * All fields start at their Java defaults: null for the list and strings, 0 for the int
     * states.
     */
    @PublicApi
    public AuthenticateInfo() {
    }

    @PublicApi
    public List<CFCACertificate> getCertificates() {
        return certificates;
    }

    @PublicApi
    public String getPinServerRandom() {
        return pinServerRandom;
    }

    @PublicApi
    public void setCertificates(List<CFCACertificate> certificates) {
        this.certificates = certificates;
    }

    @PublicApi
    public void setPinServerRandom(String pinServerRandom) {
        this.pinServerRandom = pinServerRandom;
    }

    @PublicApi
    public int getPinState() {
        return pinState;
    }

    @PublicApi
    public void setPinState(int pinState) {
        this.pinState = pinState;
    }

    @PublicApi
    public int getNoCertificateReasonCode() {
        return noCertificateReasonCode;
    }

    @PublicApi
    public void setNoCertificateReasonCode(int noCertificateReasonCode) {
        this.noCertificateReasonCode = noCertificateReasonCode;
    }

    @PublicApi
    public int getServerFingerprintState() {
        return serverFingerprintState;
    }

    @PublicApi
    public void setServerFingerprintState(int serverFingerprintState) {
        this.serverFingerprintState = serverFingerprintState;
    }

    @PublicApi
    public String getFingerprintPublicKey() {
        return fingerprintPublicKey;
    }

    @PublicApi
    public void setFingerprintPublicKey(String fingerprintPublicKey) {
        this.fingerprintPublicKey = fingerprintPublicKey;
    }
}
