/*
 * A base class for the SDK's Robolectric tests: before each test it clears both API singletons so
 * the next initialize starts over. It also provides helpers that run the common steps (initialize,
 * server random plus authentication, certificate download) and wait for each answer. Answer turns
 * the callback API into blocking calls by idling the main looper. x509 and assertSignedBy check a
 * signature against the public key of a downloaded certificate.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Each test starts as a fresh app process: the SDK's singletons are cleared, and the stand-in
 * library starts afresh on initialize.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HKETestSupport {
    static final String USER = "alice";
    static final String EX_PARAMS = "{\"EnterpriseInfo\":{\"operator\":\"alice\"}}";

    Context context;

    @Before
    public void freshProcess() throws Exception {
        // The static field named "instance" is cleared by reflection in both classes; renaming
        // that field makes every test fail with NoSuchFieldException.
        for (Class<?> api : new Class<?>[]{HKEApi.class, HKEWithPasswordApi.class}) {
            Field instance = api.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    HKEWithPasswordApi api() {
        // Only HKEWithPasswordApi is initialized, and the tests also call HKEApi.getInstance()
        // after this, so they rely on that instance being set too.
        HKEWithPasswordApi.initialize(context, "org", "app", HKEServiceType.PRODUCT);
        return HKEWithPasswordApi.getInstance();
    }

    /** A server random for USER, then authentication with a signature of it. */
    AuthenticateInfo authenticate(HKEWithPasswordApi api) throws HKEException {
        Answer<String> random = new Answer<>();
        api.requestHKEServerRandom(USER, null, "alice@example.com", "13800000000", "policy", EX_PARAMS, random);
        Answer<AuthenticateInfo> info = new Answer<>();
        // random.get() blocks until the random arrives, or throws its error, so authentication is
        // only attempted once a random exists and includes it.
        api.authenticateWithServerSignature("signature of " + random.get(), info);
        return info.get();
    }

    CFCACertificate downloadCertificate(HKEWithPasswordApi api) throws HKEException {
        Answer<CFCACertificate> certificate = new Answer<>();
        api.downloadCertificate(certificate);
        return certificate.get();
    }

    static X509Certificate x509(CFCACertificate certificate) throws Exception {
        // Parses the certificate's bytes with the standard X.509 factory, which accepts DER or
        // PEM.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getContent()));
    }

    static void assertSignedBy(CFCACertificate certificate, String text, String base64Signature) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(x509(certificate).getPublicKey());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        // Checks SHA256withRSA over the UTF-8 bytes of the text, using the certificate's public
        // key and the Base64-decoded signature.
        assertEquals(true, signature.verify(Base64.getDecoder().decode(base64Signature)));
    }

    /** A callback whose answer get() and error() wait for, idling the main looper. */
    static final class Answer<T> implements Callback<T> {
        /**
         * Package-private so that tests can check that no callback ran at all, without waiting.
         */
        boolean answered;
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

        void await() {
            long deadline = System.currentTimeMillis() + 30_000;
            // Idles the main looper, where the answers are posted, and sleeps 2 ms between rounds
            // so the worker has time to post. After 30 seconds the assertion below fails the test.
            while (!answered && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertEquals("answered", true, answered);
        }

        T get() throws HKEException {
            await();
            if (error != null) {
                // An error is rethrown, so get() is for calls expected to succeed.
                throw error;
            }
            return result;
        }

        HKEException error() {
            await();
            // A result instead of an error fails this assertion, so error() is for calls expected
            // to fail.
            assertNotNull("an error", error);
            return error;
        }

        int errorCode() {
            return error().getErrorCode();
        }
    }
}
