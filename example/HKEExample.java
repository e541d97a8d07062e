/*
 * The README's example: an app's walk through the SDK, run by `mvn -B test -Dtest=HKEExample`.
 * Robolectric hosts the app, with the stand-ins of stubs/ for the native library "hke" and the
 * device's AndroidKeyStore. Each step prints its result.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEServiceType;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Robolectric provides the Android system services and the main looper inside the JVM, so the
 * SDK's callbacks can be run from this test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HKEExample {

    @Test
    public void walkThrough() throws Exception {
        // The application context serves for the system services below and for the SDK's
        // initialize.
        Context context = RuntimeEnvironment.getApplication();
        // The device: a fingerprint sensor, an enrolled finger and a secure lock screen.
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        // All three settings are needed for the READY biometry state: hardware and a secure lock
        // screen without an enrolled finger give NOT_ENROLLED, as
        // HKEWithPasswordApiTest.biometryStateFollowsTheDevice checks.
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        System.out.println("biometry state: " + HKEWithPasswordApi.getBiometryState(context));

        // The app's own server signs the server random and the business message.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key, used by sign() with SHA256withRSA for both the server random and the
        // business message.
        generator.initialize(2048);
        PrivateKey appServerKey = generator.generateKeyPair().getPrivate();

        // initialize has to run before getInstance, which throws IllegalStateException on an SDK
        // that has not been initialized.
        HKEWithPasswordApi.initialize(context, "example-org", "example-app", HKEServiceType.PRODUCT);
        HKEWithPasswordApi api = HKEWithPasswordApi.getInstance();

        Answer<String> random = new Answer<>();
        // The second argument may be null, and the last text before the callback is a JSON object
        // of extra parameters.
        api.requestHKEServerRandom("alice", null, "alice@example.com", "13800000000", "policy",
                "{\"EnterpriseInfo\":{\"operator\":\"alice\"}}", random);
        // get() blocks until the answer arrives, so each later step starts only after the previous
        // one has finished.
        System.out.println("server random: " + random.get());

        Answer<AuthenticateInfo> authenticated = new Answer<>();
        // The signature covers the exact random text that was received, so this step depends on
        // the one above.
        api.authenticateWithServerSignature(sign(appServerKey, random.get()), authenticated);
        System.out.println("authenticated: pinState " + authenticated.get().getPinState()
                + ", fingerprintState " + authenticated.get().getServerFingerprintState()
                + ", noCertificateReason " + authenticated.get().getNoCertificateReasonCode());

        Answer<CFCACertificate> certificate = new Answer<>();
        api.downloadCertificate(certificate);
        System.out.println("certificate: serial " + certificate.get().getSerialNumber()
                + ", subject " + certificate.get().getSubjectDN());

        Answer<Void> passwordSet = new Answer<>();
        // The same password and second value are passed again when signing below.
        api.setPassword("encrypted-123456", "0a1b2c3d", passwordSet);
        // On an Answer<Void>, get() only waits, and rethrows the error if one came back.
        passwordSet.get();
        System.out.println("password set");

        String businessMessage = "pay 100.00 to bob";
        // The business message and its server signature travel together, and each signing call
        // below gets both.
        String businessMessageSign = sign(appServerKey, businessMessage);
        Answer<String> signed = new Answer<>();
        api.signMessageWithBusinessMessage(businessMessage, businessMessageSign, "encrypted-123456", "0a1b2c3d",
                signed);
        System.out.println("signature with password: " + signed.get());

        Answer<Void> activated = new Answer<>();
        // Passing true builds the object for activation; the signing step below passes false, as
        // the tests do.
        api.activateFingerprint(api.generateFingerprintSignatureObject(true), activated);
        activated.get();
        System.out.println("fingerprint login activated");

        Answer<String> signedByFingerprint = new Answer<>();
        api.signBusinessMessageByFingerprint(businessMessage, businessMessageSign,
                api.generateFingerprintSignatureObject(false), signedByFingerprint);
        System.out.println("signature by fingerprint: " + signedByFingerprint.get());

        System.out.println("HKE log:\n" + HKEWithPasswordApi.getHKELog(context));
    }

    /**
     * Returns SHA256withRSA over the UTF-8 bytes of the text, Base64-encoded, for example for the
     * random text or the payment message.
     */
    private static String sign(PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A callback whose answer get() waits for, idling the main looper where answers arrive. */
    private static final class Answer<T> implements Callback<T> {
        /**
         * A flag separate from result is needed because a Void answer, or any null result, is
         * still an answer.
         */
        private boolean answered;
        private T result;
        private HKEException error;

        @Override
        public void onResult(T result) {
            this.result = result;
            answered = true;
        }

        @Override
        public void onError(HKEException exception) {
            error = exception;
            answered = true;
        }

        T get() throws Exception {
            // Waits at most 30 seconds before giving up.
            long deadline = System.currentTimeMillis() + 30_000;
            while (!answered && System.currentTimeMillis() < deadline) {
                // Answers are posted to the main looper, so idling it here is what runs onResult
                // or onError; without it the loop would wait until the deadline.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // An error is checked first, so a failed request throws its HKEException instead of
            // returning null.
            if (error != null) {
                throw error;
            }
            // Reached only when the deadline passed with neither callback run.
            if (!answered) {
                throw new IllegalStateException("no answer within 30 s");
            }
            return result;
        }
    }
}
