/*
 * Robolectric tests of HKEApi's calls, built on the HKETestSupport fixture, so every test starts
 * from an SDK that has not been initialized. They request server randoms, authenticate, download
 * certificates and sign, then check the results and error codes that reach the callbacks. Because
 * answers arrive through the main looper, every check waits in Answer.get or errorCode. The cancel
 * test holds the looper so that answers already posted can be dropped.
 */
package cn.com.lorvatix.sdk.hke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class HKEApiTest extends HKETestSupport {

    @Test
    public void initializeGivesBothInstancesAndRefusesAnEmptyAppID() {
        // An empty appID is refused with IllegalArgumentException, and the failed call leaves no
        // instance behind, as the next check shows.
        assertThrows(IllegalArgumentException.class,
                () -> HKEApi.initialize(context, "org", "", HKEServiceType.PRODUCT));
        assertThrows(IllegalStateException.class, HKEApi::getInstance);

        // HKEApi and HKEWithPasswordApi each have an initialize, and both have been called before
        // their instances are checked.
        HKEApi.initialize(context, "org", "app", HKEServiceType.PRODUCT);
        HKEWithPasswordApi.initialize(context, "org", "app", HKEServiceType.PRODUCT);
        assertNotNull(HKEApi.getInstance());
        assertNotNull(HKEWithPasswordApi.getInstance());
    }

    @Test
    public void everyServerRandomOverloadAnswersARandom() throws HKEException {
        // Only HKEWithPasswordApi is initialized here, yet HKEApi.getInstance() is used right
        // after, so the test depends on that initialize setting HKEApi's instance as well.
        api();
        HKEApi api = HKEApi.getInstance();
        Answer<String> simple = new Answer<>();
        api.requestHKEServerRandom(USER, null, "alice@example.com", "138", "policy", simple);
        Answer<String> withParams = new Answer<>();
        api.requestHKEServerRandom(USER, "motto", "alice@example.com", "138", "policy", EX_PARAMS, withParams);
        Answer<String> encrypted = new Answer<>();
        api.requestHKEServerRandomWithEncryptedData(USER, null, "alice@example.com", "138", "policy",
                "encrypted", "0a1b", encrypted);
        Answer<String> encryptedWithParams = new Answer<>();
        api.requestHKEServerRandomWithEncryptedData(USER, null, "alice@example.com", "138", "policy",
                "encrypted", "0a1b", EX_PARAMS, encryptedWithParams);

        for (Answer<String> answer : java.util.Arrays.asList(simple, withParams, encrypted, encryptedWithParams)) {
            // Every overload has to answer 32 lowercase hex digits; the answer is also used as the
            // failure message.
            assertTrue(answer.get(), answer.get().matches("[0-9a-f]{32}"));
        }

        Answer<String> noUser = new Answer<>();
        // An empty user name is refused through onError with code 268500993, not thrown.
        api.requestHKEServerRandom("", null, "alice@example.com", "138", "policy", EX_PARAMS, noUser);
        assertEquals(268500993, noUser.errorCode());
    }

    @Test
    public void authenticateAnswersTheStatesAndNeedsAServerRandom() throws HKEException {
        HKEWithPasswordApi api = api();
        Answer<AuthenticateInfo> early = new Answer<>();
        // With no server random requested since the fresh start, authentication fails with
        // 268500995.
        HKEApi.getInstance().authenticateWithServerSignature("signature", early);
        assertEquals(268500995, early.errorCode());

        AuthenticateInfo info = authenticate(api);
        // A user just authenticated has no password (pin state 0), fingerprint login not set, and
        // no certificates, the reason being that none was downloaded.
        assertEquals(0, info.getPinState());
        assertEquals(HKEWithPasswordApi.HKESERVER_BIOMETRY_STATE_NOT_SET, info.getServerFingerprintState());
        assertEquals(AuthenticateInfo.HKE_NO_CERTITICATE_REASON_NOT_DOWNLOAD, info.getNoCertificateReasonCode());
        assertTrue(info.getCertificates().isEmpty());
    }

    @Test
    public void downloadCertificateGivesTheUsersCertificate() throws Exception {
        HKEWithPasswordApi api = api();
        authenticate(api);
        Answer<CFCACertificate> answer = new Answer<>();
        HKEApi.getInstance().downloadCertificate(answer);
        CFCACertificate certificate = answer.get();

        assertEquals(USER, certificate.getSubjectCN());
        // The serial number is the X.509 serial in lowercase hex without leading zeros, which is
        // what BigInteger.toString(16) gives.
        assertEquals(certificate.getSerialNumber(), x509(certificate).getSerialNumber().toString(16));
        CFCACertificate newest = downloadCertificate(api);
        // Authenticating again lists both certificates in download order, oldest first.
        List<CFCACertificate> held = authenticate(api).getCertificates();
        assertEquals(certificate.getSerialNumber(), held.get(0).getSerialNumber());
        assertEquals(newest.getSerialNumber(), held.get(1).getSerialNumber());
    }

    @Test
    public void signMessageWithoutPasswordSignsWithTheCertificate() throws Exception {
        HKEWithPasswordApi api = api();
        authenticate(api);
        CFCACertificate certificate = downloadCertificate(api);
        Answer<String> signed = new Answer<>();
        HKEApi.getInstance().signMessageWithBusinessMessage("pay 1 to bob", "server signature", signed);
        assertSignedBy(certificate, "pay 1 to bob", signed.get());
    }

    /** Waits until an answer is posted to the main looper, cancels, then lets the looper run. */
    private static void cancelBeforeTheMainLooperRuns(Runnable cancel) throws InterruptedException {
        // The loop waits while the main looper has nothing queued, that is, until the worker has
        // posted its answer. cancel then runs before idle() delivers it. After 30 seconds the
        // cancel runs anyway.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        while (main.isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
        cancel.run();
        main.idle();
    }

    @Test
    public void canceledRequestsNeverReachTheirCallbacks() throws Exception {
        api();
        HKEApi api = HKEApi.getInstance();
        Answer<String> random = new Answer<>();
        api.requestHKEServerRandom(USER, null, "alice@example.com", "138", "policy", EX_PARAMS, random);
        cancelBeforeTheMainLooperRuns(api::cancelRequestHKEServerRandom);
        Answer<AuthenticateInfo> authenticated = new Answer<>();
        api.authenticateWithServerSignature("signature", authenticated);
        cancelBeforeTheMainLooperRuns(api::cancelAll);

        // The answered field can be read directly because it is package-private; still false means
        // the posted answer was dropped by the cancel.
        assertFalse(random.answered);
        assertFalse(authenticated.answered);
    }

    @Test
    public void getHKELogHoldsTheCallsMade() throws Exception {
        authenticate(api());
        String log = HKEApi.getHKELog(context);
        // Each call is logged as one line of the call name, the user and a result, here 0 for both
        // steps.
        assertTrue(log, log.contains("requestServerRandom alice 0\nauthenticate alice 0\n"));
    }

    @Test
    public void versionIsTheSdks() {
        // The version text is fixed, and the two API classes report the same one.
        assertEquals("5.5.0.2", HKEApi.getVersion());
        assertEquals(HKEApi.getVersion(), HKEWithPasswordApi.getVersion());
    }

    @Test
    public void isSupportSEFollowsTheSecureElementFeatures() {
        HKEWithPasswordApi api = api();
        // With neither secure element feature set the answer is false; setting only the UICC
        // feature is enough, because isSupportSE accepts either one.
        assertFalse(api.isSupportSE());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC, true);
        assertTrue(HKEApi.getInstance().isSupportSE());
    }
}
