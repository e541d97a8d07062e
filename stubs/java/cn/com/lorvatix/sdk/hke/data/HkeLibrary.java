/*
 * Stand-in for the native library "hke", its local store and the certificate server behind it,
 * which can't be had here. stubs/hke.c forwards every native method of the SDK to the static
 * method of the same name below. The state lives in memory for the process, and initialize starts
 * it afresh, as a new process's library would. A real server checks the server random's signature
 * against the organisation's key; this stand-in takes any signature.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.content.Context;
import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.HexUtils;

import org.bouncycastle.cert.X509CertificateHolder;

import stubs.X509;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HkeLibrary {
    private static final int OK = 0;
    private static final int NOT_AUTHENTICATED = 268500995;
    private static final int PASSWORD_WRONG = 268501004;
    private static final int PASSWORD_LOCKED = 268501005;
    private static final int PASSWORD_NEEDED = 268501006;
    private static final int NO_CERTIFICATE = 268566534;
    private static final int FINGERPRINT_REFUSED = 823192;
    private static final int PASSWORD_RETRIES = 5;

    /** What the library and its server keep for one user. */
    private static final class User {
        final List<CFCACertificate> certificates = new ArrayList<>();
        final List<PrivateKey> privateKeys = new ArrayList<>();
        String password;
        int retriesLeft;
        PublicKey fingerprintKey;
    }

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, User> users = new HashMap<>();
    private static File log;
    private static String orgID;
    private static String appID;
    private static KeyPair caKeyPair;
    private static String currentUser;
    private static String pendingRandom;
    private static boolean authenticated;
    private static String authInfo;

    static synchronized void initialize(Context context, String orgID, String appID, String deviceInfoJson,
                                        String uuid, String bio, int serviceType, int language) {
        log = new File(context.getFilesDir(), "hke_mlog.dat");
        HkeLibrary.orgID = orgID;
        HkeLibrary.appID = appID;
        users.clear();
        caKeyPair = null;
        currentUser = null;
        pendingRandom = null;
        authenticated = false;
        authInfo = null;
        log("initialize", null, OK);
    }

    static synchronized JniResult<String> requestServerRandom(String userId, String motto, String emailAddr,
                                                              String mobile, String certPolicy, String exParamsJson,
                                                              String signDataJson, String passwordHex,
                                                              String clientRandomHex, String encryptedPasswordHex,
                                                              String extraParam) {
        currentUser = userId;
        authenticated = false;
        authInfo = null;
        pendingRandom = newRandom();
        return result("requestServerRandom", OK, pendingRandom);
    }

    static synchronized JniResult<AuthenticateInfo> authenticate(String businessText) {
        if (pendingRandom == null) {
            return result("authenticate", NOT_AUTHENTICATED, null);
        }
        pendingRandom = null;
        authenticated = true;
        authInfo = newRandom();
        User user = user(currentUser);
        AuthenticateInfo info = new AuthenticateInfo(new ArrayList<>(user.certificates),
                user.password != null ? 1 : 0, newRandom());
        info.setServerFingerprintState(user.fingerprintKey != null ? 2 : 1);
        if (user.certificates.isEmpty()) {
            info.setNoCertificateReasonCode(AuthenticateInfo.HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD);
        }
        return result("authenticate", OK, info);
    }

    static synchronized JniResult<Void> downloadCertificate() throws GeneralSecurityException, IOException {
        if (!authenticated) {
            return result("downloadCertificate", NOT_AUTHENTICATED, null);
        }
        if (caKeyPair == null) {
            caKeyPair = newRsaKeyPair();
        }
        KeyPair keyPair = newRsaKeyPair();
        X509CertificateHolder holder = X509.issue(currentUser, keyPair.getPublic(),
                "CN=" + appID + " CA,O=" + orgID, caKeyPair.getPrivate(), "SHA256withRSA");
        CFCACertificate certificate = new CFCACertificate.Builder()
                .SN(holder.getSerialNumber().toString(16))
                .issuerDN(holder.getIssuer().toString())
                .notBefore(holder.getNotBefore().getTime() / 1000)
                .notAfter(holder.getNotAfter().getTime() / 1000)
                .subjectDN(holder.getSubject().toString())
                .subjectCN(currentUser)
                .certType(Constants.CERT.RSA2048.code())
                .usage(Constants.KEY_USAGE.USAGE_SIGN.code())
                .content(holder.getEncoded())
                .build();
        User user = user(currentUser);
        user.certificates.add(certificate);
        user.privateKeys.add(keyPair.getPrivate());
        return result("downloadCertificate", OK, null);
    }

    static synchronized JniResult<List<CFCACertificate>> getCertificatesCore() {
        return result("getCertificatesCore", OK, new ArrayList<>(user(currentUser).certificates));
    }

    static synchronized String getLocalCertSN(String userId, String enterpriseName, String identityNumber,
                                              String certificateIssuer, String operator) {
        List<CFCACertificate> certificates = user(userId).certificates;
        log("getLocalCertSN", userId, OK);
        return certificates.isEmpty() ? "" : certificates.get(certificates.size() - 1).getSerialNumber();
    }

    static synchronized JniResult<String> signMessage(String businessMessage, String businessMessageSignature,
                                                      String passwordHex, String clientRandomHex)
            throws GeneralSecurityException {
        return sign("signMessage", businessMessage, true, passwordHex);
    }

    static synchronized JniResult<Void> setPassword(String encryptedPasswordHex, String clientRandomHex) {
        User user = user(currentUser);
        user.password = encryptedPasswordHex;
        user.retriesLeft = PASSWORD_RETRIES;
        return result("setPassword", OK, null);
    }

    static synchronized JniResult<Void> changePassword(String originalEncryptedPasswordHex,
                                                       String originalClientRandomHex,
                                                       String encryptedPasswordHex, String clientRandomHex) {
        User user = user(currentUser);
        int code = checkPassword(user, originalEncryptedPasswordHex);
        if (code == OK) {
            user.password = encryptedPasswordHex;
        }
        return result("changePassword", code, null);
    }

    static synchronized JniResult<Void> verifyPassword(String encryptedPasswordHex, String clientRandomHex) {
        return result("verifyPassword", checkPassword(user(currentUser), encryptedPasswordHex), null);
    }

    static synchronized String getFingerprintAuthInfo() {
        log("getFingerprintAuthInfo", currentUser, OK);
        return authenticated ? authInfo : "";
    }

    static synchronized String getFingerprintAlias() {
        log("getFingerprintAlias", currentUser, OK);
        return authenticated ? currentUser : "";
    }

    static synchronized JniResult<Void> activateFingerprint(String publicKeyBase64, String signatureBase64) {
        if (!authenticated) {
            return result("activateFingerprint", NOT_AUTHENTICATED, null);
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
            if (signsAuthInfo(key, signatureBase64)) {
                user(currentUser).fingerprintKey = key;
                return result("activateFingerprint", OK, null);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // refused below, as a key that does not verify
        }
        return result("activateFingerprint", FINGERPRINT_REFUSED, null);
    }

    static synchronized JniResult<Void> deactivateFingerprint() {
        User user = user(currentUser);
        if (user.fingerprintKey == null) {
            return result("deactivateFingerprint", FINGERPRINT_REFUSED, null);
        }
        user.fingerprintKey = null;
        return result("deactivateFingerprint", OK, null);
    }

    static synchronized JniResult<String> signMessageByFingerprint(String businessPlainText,
                                                                   String businessPlainTextHashHex,
                                                                   String base64Signature)
            throws GeneralSecurityException {
        PublicKey key = user(currentUser).fingerprintKey;
        if (key == null || !signsAuthInfo(key, base64Signature)) {
            return result("signMessageByFingerprint", FINGERPRINT_REFUSED, null);
        }
        return sign("signMessageByFingerprint", businessPlainText, false, null);
    }

    /** Signs the business message with the newest certificate's key, after the password if asked. */
    private static JniResult<String> sign(String call, String businessMessage, boolean withPassword,
                                          String password) throws GeneralSecurityException {
        if (!authenticated) {
            return result(call, NOT_AUTHENTICATED, null);
        }
        User user = user(currentUser);
        if (user.certificates.isEmpty()) {
            return result(call, NO_CERTIFICATE, null);
        }
        if (withPassword && user.password != null) {
            int code = TextUtils.isEmpty(password) ? PASSWORD_NEEDED : checkPassword(user, password);
            if (code != OK) {
                return result(call, code, null);
            }
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(user.privateKeys.get(user.privateKeys.size() - 1));
        signature.update(businessMessage.getBytes(StandardCharsets.UTF_8));
        return result(call, OK, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /** Right resets the retries; wrong counts them down, 8000 + those left; none left locks it. */
    private static int checkPassword(User user, String password) {
        if (user.password == null) {
            return PASSWORD_WRONG;
        }
        if (user.retriesLeft == 0) {
            return PASSWORD_LOCKED;
        }
        if (user.password.equals(password)) {
            user.retriesLeft = PASSWORD_RETRIES;
            return OK;
        }
        user.retriesLeft--;
        return JniResult.passwordErrorBase + user.retriesLeft;
    }

    /** Whether the Base64 SHA256withECDSA signature of the auth-info random verifies with the key. */
    private static boolean signsAuthInfo(PublicKey key, String signatureBase64) {
        if (authInfo == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(authInfo.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static KeyPair newRsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private static String newRandom() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexUtils.toHex(bytes, false);
    }

    private static User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User();
            users.put(userId, user);
        }
        return user;
    }

    private static <T> JniResult<T> result(String call, int code, T data) {
        log(call, currentUser, code);
        return new JniResult<>(code, data, code == OK ? null : call + " failed with " + code);
    }

    /** Appends one line, call, user and result code, to files/hke_mlog.dat. */
    private static void log(String call, String userId, int code) {
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(call + " " + userId + " " + code + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
