/*
 * Robolectric tests of HKEWithPasswordApi's password and fingerprint features, on the
 * HKETestSupport fixture. Each test authenticates first, sets a password or activates fingerprint
 * login, and then checks signing, the pin and fingerprint states reported by a second
 * authentication, and the error codes. The helpers return the Answer without waiting, so each test
 * chooses get() for success or error() for failure. The last test changes only the device's
 * fingerprint and lock screen settings and reads the static biometry state.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.security.Signature;

public class HKEWithPasswordApiTest extends HKETestSupport {

    private Answer<Void> setPassword(HKEWithPasswordApi api, String password) {
        Answer<Void> answer = new Answer<>();
        // The second argument is always "0a1b" here; only the password text differs between calls.
        api.setPassword(password, "0a1b", answer);
        return answer;
    }

    private Answer<Void> verifyPassword(HKEWithPasswordApi api, String password) {
        Answer<Void> answer = new Answer<>();
        api.verifyPassword(password, "0a1b", answer);
        return answer;
    }

    private Answer<Void> activateFingerprint(HKEWithPasswordApi api) throws HKEException {
        Answer<Void> answer = new Answer<>();
        // true selects the activation object; signing passes false.
        api.activateFingerprint(api.generateFingerprintSignatureObject(true), answer);
        return answer;
    }

    @Test
    public void signMessageWithPasswordNeedsThePassword() throws Exception {
        HKEWithPasswordApi api = api();
        authenticate(api);
        CFCACertificate certificate = downloadCertificate(api);
        setPassword(api, "secret").get();

        Answer<String> signed = new Answer<>();
        api.signMessageWithBusinessMessage("pay 1 to bob", "server signature", "secret", "0a1b", signed);
        // The signature has to verify against the public key of the certificate just downloaded.
        assertSignedBy(certificate, "pay 1 to bob", signed.get());

        Answer<String> withoutPassword = new Answer<>();
        api.signMessageWithBusinessMessage("pay 1 to bob", "server signature", null, null, withoutPassword);
        // Without a password the sign call fails through onError with 268501006.
        assertEquals(268501006, withoutPassword.errorCode());
    }

    @Test
    public void setPasswordMakesThePinStateOne() throws HKEException {
        HKEWithPasswordApi api = api();
        authenticate(api);
        setPassword(api, "secret").get();
        // The new pin state is only seen after authenticating again, and it is 1 once a password
        // has been set.
        assertEquals(1, authenticate(api).getPinState());
        verifyPassword(api, "secret").get();
    }

    @Test
    public void changePasswordReplacesTheOldOne() throws HKEException {
        HKEWithPasswordApi api = api();
        authenticate(api);
        setPassword(api, "secret").get();
        Answer<Void> changed = new Answer<>();
        api.changePassword("secret", "0a1b", "newer", "2c3d", changed);
        changed.get();

        verifyPassword(api, "newer").get();
        // After the change the old password is refused with 268501004, the code of
        // HKEPasswordInvalidException.
        assertEquals(268501004, verifyPassword(api, "secret").errorCode());
    }

    @Test
    public void wrongPasswordTellsTheRetriesLeft() throws HKEException {
        HKEWithPasswordApi api = api();
        authenticate(api);
        setPassword(api, "secret").get();
        HKEException wrong = verifyPassword(api, "guess").error();
        assertTrue(wrong instanceof HKEPasswordInvalidException);
        // After one wrong guess the exception reports 4 tries left.
        assertEquals(4, ((HKEPasswordInvalidException) wrong).getLeftPasswordRetryTime());
    }

    @Test
    public void fingerprintSignatureNeedsAnAuthenticatedUser() throws HKEException {
        HKEWithPasswordApi api = api();
        try {
            // Before any authentication this throws HKEException 269090819. The AssertionError
            // below is not an HKEException, so the catch cannot swallow it.
            api.generateFingerprintSignatureObject(true);
            throw new AssertionError("no exception");
        } catch (HKEException e) {
            assertEquals(269090819, e.getErrorCode());
        }
        authenticate(api);
        assertNotNull(api.generateFingerprintSignatureObject(true));
    }

    @Test
    public void activateFingerprintTurnsFingerprintLoginOn() throws HKEException {
        HKEWithPasswordApi api = api();
        authenticate(api);
        activateFingerprint(api).get();
        // Fingerprint login now shows READY on the next authentication.
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_READY,
                authenticate(api).getServerFingerprintState());
    }

    @Test
    public void deactivateFingerprintTurnsItOff() throws HKEException {
        HKEWithPasswordApi api = api();
        authenticate(api);
        activateFingerprint(api).get();
        Answer<Void> deactivated = new Answer<>();
        api.deactivateFingerprint(deactivated);
        deactivated.get();
        // Deactivating sets the state back to NOT_SET, the same as before activation.
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET,
                authenticate(api).getServerFingerprintState());
    }

    @Test
    public void signByFingerprintSignsWithTheCertificate() throws Exception {
        HKEWithPasswordApi api = api();
        authenticate(api);
        CFCACertificate certificate = downloadCertificate(api);
        activateFingerprint(api).get();

        Answer<String> signed = new Answer<>();
        api.signBusinessMessageByFingerprint("pay 1 to bob", "server signature",
                api.generateFingerprintSignatureObject(false), signed);
        assertSignedBy(certificate, "pay 1 to bob", signed.get());
    }

    @Test
    public void biometryStateFollowsTheDevice() {
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        ShadowKeyguardManager keyguard = Shadow.extract(context.getSystemService(KeyguardManager.class));
        // With no fingerprint hardware the state is NOT_AVAILABLE.
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE, HKEWithPasswordApi.getBiometryState(context));

        fingerprints.setIsHardwareDetected(true);
        keyguard.setIsDeviceSecure(true);
        // Hardware and a secure lock screen without an enrolled finger give NOT_ENROLLED;
        // enrolling one gives READY.
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED, HKEWithPasswordApi.getBiometryState(context));

        fingerprints.setHasEnrolledFingerprints(true);
        assertEquals(HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY, HKEWithPasswordApi.getBiometryState(context));
    }
}
