/*
 * Wraps native calls for SDK setup and for certificate queries. The constructor collects the app's
 * device-id JSON, the uuid and bio values and a language flag, then hands them with the org and
 * app IDs to native initialize. getCertificates then unwraps the native certificate list.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.PublicApi;

import java.util.List;
import java.util.Locale;

@PublicApi
final class CertificatesManager {
    static {
        // Loading in a static block lets the native methods link before the first instance exists.
        // Repeated loads of the same library in one class loader are ignored, so
        // NativeApiConnection loading it too does no harm.
        System.loadLibrary("hke");
    }

    /**
     * 初始化状态
     */
    private native void initialize(Context context,
                                   String orgID,
                                   String appID,
                                   String deviceInfoJson,
                                   String uuid,
                                   String bio,
                                   int serviceType,
                                   int language);

    CertificatesManager(Context context,
                        String orgID,
                        String appID,
                        HKEServiceType serviceType,
                        cn.com.lorvatix.sdk.hke.data.DeviceInfo appInfo,
                        DeviceInfo deviceInfo) {
        String deviceInfoJson = appInfo.getDeviceIdJson(context);
        String uuid = deviceInfo.getUuid();
        String bio = deviceInfo.getBio();
        String language = Locale.getDefault().getLanguage();
        int languageLabel = 0;
        // Only the language code "zh" maps to 0. Any other code, e.g. "en" or "fr", maps to 1,
        // whatever the country.
        if (!language.equals("zh")) {
            // 非中文环境
            languageLabel = 1;
        }
        // The service type is passed as its enum ordinal, so reordering the HKEServiceType
        // constants changes the value native code receives.
        initialize(context, orgID, appID, deviceInfoJson, uuid, bio, serviceType.ordinal(), languageLabel);
    }

    List<CFCACertificate> getCertificates() throws HKEException {
        // The declared HKEException comes from JniResult.getResult as it unwraps the native
        // outcome.
        return getCertificatesCore().getResult();
    }

    public native String getLocalCertSN(String orgID,
                                        String appID,
                                        String deviceInfoJson,
                                        String uuid,
                                        String bio);

    private native JniResult<List<CFCACertificate>> getCertificatesCore();
}
