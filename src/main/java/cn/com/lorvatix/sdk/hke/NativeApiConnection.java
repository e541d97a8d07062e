/*
 * Executes requests by calling each ApiRequest's own perform with this connection, so the request
 * decides which native method below to call. The protocol work, from server random and
 * authentication through passwords to fingerprint activation, is done by native methods that
 * return JniResult wrappers or plain strings. It holds the CertificatesManager whose constructor
 * initialized the native side.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.JniResult;

class NativeApiConnection implements ConnectionExecutor, FingerprintConnection {
    private final CertificatesManager certificatesManager;

    static {
        // The library is loaded here too, so these natives link even if this class is used before
        // CertificatesManager. A second load of the same library is ignored.
        System.loadLibrary("hke");
    }

    NativeApiConnection(CertificatesManager certificatesManager) {
        this.certificatesManager = certificatesManager;
    }

    /**
     * execute adds no threading or error handling of its own, so any HKEException from perform
     * goes straight to its caller.
     */
    @Override
    public Response execute(ApiRequest request) throws HKEException {
        return request.perform(this);
    }

    CertificatesManager getCertificatesManager() {
        return certificatesManager;
    }

    /**
     * 请求服务端随机数
     */
    native JniResult<String> requestServerRandom(String userId,
                                                 String motto,
                                                 String emailAddr,
                                                 String mobile,
                                                 String certPolicy,
                                                 String exParamsJson,
                                                 String signDataJson,
                                                 String passwordHex,
                                                 String clientRandomHex,
                                                 String encryptedPasswordHex,
                                                 String extraParam);

    /**
     * 认证
     */
    native JniResult<AuthenticateInfo> authenticate(String businessText);


    native JniResult<Void> downloadCertificate();

    /**
     * 使用业务数据及其签名进行签名
     */
    native JniResult<String> signMessage(String businessMessage,
                                         String businessMessageSignature,
                                         String passwordHex,
                                         String clientRandomHex);


    /**
     * 设置密码
     */
    native JniResult<Void> setPassword(String encryptedPasswordHex, String clientRandomHex);


    /**
     * 修改密码
     */
    native JniResult<Void> changePassword(String originalEncryptedPasswordHex,
                                          String originalClientRandomHex,
                                          String encryptedPasswordHex,
                                          String clientRandomHex);

    /**
     * 校验密码
     */
    native JniResult<Void> verifyPassword(String encryptedPasswordHex,
                                          String clientRandomHex);

    /**
     * ActivateFingerprintRequest signs the string returned here and treats an empty result as an
     * error.
     */
    native String getFingerprintAuthInfo();

    /**
     * Callers treat an empty alias as an error before any key operation, since the alias is used
     * as the keystore entry name.
     */
    @Override
    public native String getFingerprintAlias();

    /**
     * 激活指纹
     */
    native JniResult<Void> activateFingerprint(String publicKeyBase64,
                                               String signatureBase64);

    /**
     * 注销指纹
     */
    native JniResult<Void> deactivateFingerprint();

    /**
     * 指纹登录签名
     */
    native JniResult<String> signMessageByFingerprint(String businessPlainText,
                                                      String businessPlainTextHashHex,
                                                      String base64Signature);
}
