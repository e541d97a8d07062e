package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.JniResult;

import org.junit.Test;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class RulesTest extends HKETestSupport {

    @Test
    public void jniResultCodesBecomeTheirExceptions() throws HKEException {
        // Code 0 means success: the data comes back and no exception is attached.
        JniResult<String> ok = new JniResult<>(0, "data", null);
        assertEquals("data", ok.getResult());
        assertNull(ok.getException());

        assertTrue(new JniResult<Void>(268501003, null, "m").getException() instanceof HKECertificateExpiredException);
        // A code of the password error base plus the retries left (8003 here) becomes
        // HKEPasswordInvalidException with 3 retries left. Its reported error code is then the
        // fixed wrong-password code 268501004, not 8003.
        HKEException password = new JniResult<Void>(8003, null, "m").getException();
        assertEquals(3, ((HKEPasswordInvalidException) password).getLeftPasswordRetryTime());
        assertEquals(268501004, password.getErrorCode());
        assertTrue(new JniResult<Void>(823192, null, "m").getException() instanceof FingerprintServerException);

        // Any other nonzero code gives a plain HKEException. getResult then throws that exception
        // instead of returning the data, even though data was supplied.
        JniResult<String> other = new JniResult<>(268566534, "data", "m");
        assertEquals(HKEException.class, other.getException().getClass());
        try {
            other.getResult();
            throw new AssertionError("no exception");
        } catch (HKEException e) {
            assertEquals(268566534, e.getErrorCode());
        }
    }

    @Test
    public void withoutTheLocalKeyTheFingerprintNeedsUpdating() throws Exception {
        HKEWithPasswordApi api = api();
        authenticate(api);
        Answer<Void> activated = new Answer<>();
        api.activateFingerprint(api.generateFingerprintSignatureObject(true), activated);
        activated.get();

        // Only the device's key under USER is removed, so the server side still holds the public
        // key that was activated above.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(USER);
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NEED_UPDATE,
                authenticate(api).getServerFingerprintState());
        try {
            // With the local key gone, asking for a signature object throws
            // FingerprintSecurityException with code -1.
            api.generateFingerprintSignatureObject(false);
            throw new AssertionError("no exception");
        } catch (FingerprintSecurityException e) {
            assertEquals(-1, e.getErrorCode());
        }
    }

    @Test
    public void everyRequestRefusesAnEmptyRequiredField() {
        // None of these calls throws; each refusal reaches its Answer. So every Answer is
        // collected first and checked in one pass at the end.
        HKEWithPasswordApi api = api();
        List<Answer<?>> refused = new ArrayList<>();
        Answer<String> noIdentity = new Answer<>();
        api.requestHKEServerRandom(USER, null, "", "138", "policy", EX_PARAMS, noIdentity);
        refused.add(noIdentity);
        Answer<String> noDevice = new Answer<>();
        api.requestHKEServerRandom(USER, null, "alice@example.com", "138", "", noDevice);
        refused.add(noDevice);
        Answer<AuthenticateInfo> noSignature = new Answer<>();
        api.authenticateWithServerSignature("", noSignature);
        refused.add(noSignature);
        Answer<String> noText = new Answer<>();
        api.signMessageWithBusinessMessage("", "signature", "secret", "0a1b", noText);
        refused.add(noText);
        Answer<Void> noPassword = new Answer<>();
        api.setPassword("", "0a1b", noPassword);
        refused.add(noPassword);
        Answer<Void> noNewRandom = new Answer<>();
        api.changePassword("secret", "0a1b", "newer", "", noNewRandom);
        refused.add(noNewRandom);
        Answer<Void> noRandom = new Answer<>();
        api.verifyPassword("secret", null, noRandom);
        refused.add(noRandom);
        Answer<Void> noKeySignature = new Answer<>();
        api.activateFingerprint(null, noKeySignature);
        refused.add(noKeySignature);
        Answer<String> noFingerprintSignature = new Answer<>();
        api.signBusinessMessageByFingerprint("text", "signature", null, noFingerprintSignature);
        refused.add(noFingerprintSignature);

        // Every refusal must carry 268500993, whichever field was left empty.
        for (Answer<?> answer : refused) {
            assertEquals(268500993, answer.errorCode());
        }
    }
}
