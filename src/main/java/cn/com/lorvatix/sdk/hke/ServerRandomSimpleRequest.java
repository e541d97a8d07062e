/*
 * Requests a server random string like ServerRandomRequest but without enterprise JSON, so no
 * operator is parsed and a certificate info string is forwarded instead. validate applies the same
 * three non-empty checks and error code. perform stores the local certificate serial number on the
 * app's DeviceInfo before asking the native connection for the random string.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.Assertions;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;

class ServerRandomSimpleRequest extends ApiRequest<String> {

    /**
     * Only name, identityNumber and deviceId are validated; the other fields are forwarded as
     * given, including null.
     */
    final String name;
    final String enterpriseName;
    final String identityNumber;
    final String identityType;
    final String deviceId;
    final String certificateInfo;
    final String certificateType;

    ServerRandomSimpleRequest(String name, String enterpriseName, String identityNumber,
                              String identityType, String deviceId,
                              String certificateInfo,
                              String certificateType,
                              Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.name = name;
        this.enterpriseName = enterpriseName;
        this.identityNumber = identityNumber;
        this.identityType = identityType;
        this.deviceId = deviceId;
        this.certificateInfo = certificateInfo;
        this.certificateType = certificateType;
    }

    @Override
    void validate() throws HKEException {
        // Any exception from the assertions becomes HKEException 268500993 labelled
        // requestHKEServerRandom, the same code and label ServerRandomRequest uses.
        try {
            Assertions.checkArgument(!TextUtils.isEmpty(name),
                    "Name must not be empty");
            Assertions.checkArgument(!TextUtils.isEmpty(identityNumber),
                    "IdentityNumber must not be empty");
            Assertions.checkArgument(!TextUtils.isEmpty(deviceId),
                    "deviceID must not be empty");

        } catch (Exception e) {
            throw new HKEException(268500993,
                    ErrorUtils.formatErrorMessage(268500993, "requestHKEServerRandom",
                            e.getLocalizedMessage()));
        }
    }


    @Override
    Response<String> perform(NativeApiConnection connection) throws HKEException {
        DeviceInfo deviceInfo = HKEApi.getInstance().getAppInfo();
        // certificateType fills the fourth lookup argument and the operator argument is null,
        // since there is no enterprise data to read one from.
        String certSN = connection.getCertificatesManager()
                .getLocalCertSN(name, enterpriseName, identityNumber, certificateType,
                        null);
        deviceInfo.setLocalCertSerialNumber(certSN);

        // Compared with ServerRandomRequest, the enterprise JSON and operator slots get null,
        // while certificateInfo and certificateType fill the two slots before the operator.
        return Response.success(connection.requestServerRandom(name, enterpriseName,
                identityNumber, identityType, deviceId, "", deviceInfo.toString(),
                null, certificateInfo, certificateType, null).getResult());
    }
}
