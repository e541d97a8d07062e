/*
 * Requests a server random string for a user identity. validate requires name, identity number and
 * device id. perform reads an operator from the enterprise JSON and uses it to look up a local
 * certificate serial number, which it stores on the app's DeviceInfo. It then sends the identity
 * fields, the device info string and the JSON to the native connection and delivers the returned
 * string.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.Assertions;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ServerRandomRequest extends ApiRequest<String> {

    /**
     * Only name, identityNumber and deviceId are checked; every other field may be null or empty
     * and is forwarded as given.
     */
    final String name;
    final String enterpriseName;
    final String identityNumber;
    final String identityType;
    final String deviceId;
    final String enterpriseInfoJson;
    final String certificateType;
    final String certificateIssuer;

    ServerRandomRequest(String name, String enterpriseName, String identityNumber,
                        String identityType, String deviceId,
                        String enterpriseInfoJson,
                        String certificateType,
                        String certificateIssuer,
                        Response.Listener<String> listener,
                        Response.ErrorListener errorListener) {

        super(listener, errorListener);
        this.name = name;
        this.enterpriseName = enterpriseName;
        this.identityNumber = identityNumber;
        this.identityType = identityType;
        this.deviceId = deviceId;
        this.enterpriseInfoJson = enterpriseInfoJson;
        this.certificateType = certificateType;
        this.certificateIssuer = certificateIssuer;
    }

    @Override
    void validate() throws HKEException {
        // Any exception from the assertions is rewrapped as HKEException 268500993, labelled
        // requestHKEServerRandom and carrying the assertion's message.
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
        // The serial number set below is written onto the object getAppInfo returns, and that
        // object's toString is what gets sent.
        DeviceInfo deviceInfo = HKEApi.getInstance().getAppInfo();
        String operator = null;
        try {
            // Expected shape is an object whose EnterpriseInfo key holds an object with a string
            // operator; for example {"EnterpriseInfo":{"operator":"x"}} yields "x".
            JSONObject jsonObject = new JSONObject(enterpriseInfoJson);
            Object enterpriseInfoObj = jsonObject.get("EnterpriseInfo");
            operator = (String) ((JSONObject) enterpriseInfoObj).get("operator");
        } catch (JSONException e) {
            Logger.e("SR_REQUEST", e, "JSONException %s", e.toString());
        }
        // The lookup uses the identity fields, the issuer and the operator parsed above, so its
        // result depends on the JSON having parsed.
        String certSN = connection.getCertificatesManager()
                .getLocalCertSN(name, enterpriseName, identityNumber, certificateIssuer,
                        operator);
        deviceInfo.setLocalCertSerialNumber(certSN);

        // An empty string fills the sixth argument, and the device info is sent as its toString
        // form after the serial number has been set on it.
        return Response.success(connection.requestServerRandom(name, enterpriseName,
                identityNumber, identityType, deviceId, "", deviceInfo.toString(),
                enterpriseInfoJson, certificateType, certificateIssuer, operator).getResult());
    }
}
