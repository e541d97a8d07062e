/*
 * Collects a snapshot of device identifiers when constructed and serialises it as JSON through
 * toString. Plain build properties and the Wi-Fi MAC are Base64-encoded. Serial plus Android ID,
 * and two values taken from the util DeviceInfo argument, instead go through ten chained SHA-1
 * rounds. Only localCertSerialNumber can change afterwards, so setLocalCertSerialNumber must run
 * before toString for it to appear.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.HexUtils;
import cn.com.lorvatix.sdk.hke.util.Installation;
import cn.com.lorvatix.sdk.hke.util.RootUtils;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static final Class<?> TAG = DeviceInfo.class;

    private final String installationId;//安装的APP的ID
    private final String mac;//本地WiFi的MAC地址
    private final int osApiLevel;//SDK版本
    private final String device;//设备参数
    private final String model;//手机型号
    private final String brand;//品牌
    private final String hardware;//硬件名
    private final String manufacturer;//制造商
    private final String serial;
    private final String user;
    private final String host;
    private final String hashedSerialAndAndroidId;//串行号和设备ID的Hash值
    private final String hashedInfoA;//设备信息A的Hash值
    /**
     * 设备信息B
     */
    private final String hashedInfoB;
    /**
     * 本地证书序列号
     */
    private String localCertSerialNumber;
    private final boolean rooted;//是否Root

    /**
     * Every value is read once here, so later changes on the device are not reflected. The util
     * DeviceInfo argument supplies only the inputs for hashedInfoA and hashedInfoB.
     */
    public DeviceInfo(Context context, cn.com.lorvatix.sdk.hke.util.DeviceInfo deviceInfo) {
        WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo();

        this.installationId = Installation.id(context);
        // An empty or null MAC or build value becomes null, which later drops the matching key
        // from the JSON.
        this.mac = encodeBase64OrNull(wifiInfo.getMacAddress());

        this.osApiLevel = Build.VERSION.SDK_INT;
        this.device = encodeBase64OrNull(Build.DEVICE);
        this.model = encodeBase64OrNull(Build.MODEL);
        this.brand = encodeBase64OrNull(Build.BRAND);
        this.hardware = encodeBase64OrNull(Build.HARDWARE);
        this.manufacturer = encodeBase64OrNull(Build.MANUFACTURER);
        this.serial = encodeBase64OrNull(Build.SERIAL);
        this.user = encodeBase64OrNull(Build.USER);
        this.host = encodeBase64OrNull(Build.HOST);
        // The hash input is the JSON text from getDeviceIdJson, so any change to that text changes
        // the hash. An empty string from a JSON failure hashes to an empty string.
        this.hashedSerialAndAndroidId = hashInfo(getDeviceIdJson(context));
        this.hashedInfoA = hashInfo(deviceInfo.getOtherInfo2());
        this.hashedInfoB = hashInfo(deviceInfo.getOtherInfo3());
        this.rooted = RootUtils.isRooted();
    }

    @Override
    public String toString() {
        // With org.json, put with a null value removes the key, so missing MAC or build fields and
        // an unset localCertSN are simply absent. The object is wrapped as a one-element array
        // under deviceinfo, for example {"deviceinfo":[{"installation":...}]}.
        try {
            JSONObject obj = new JSONObject();
            obj.put("installation", this.installationId);
            obj.put("mac", this.mac);
            obj.put("os_api_level", this.osApiLevel);

            obj.put("device", this.device);
            obj.put("model", this.model);
            obj.put("brand", this.brand);
            obj.put("hardware", this.hardware);
            obj.put("manufacturer", this.manufacturer);
            obj.put("serial", this.serial);
            obj.put("user", this.user);
            obj.put("host", this.host);
            obj.put("localCertSN", this.localCertSerialNumber);
            obj.put("otherInfo1", this.hashedSerialAndAndroidId);
            obj.put("otherInfo2", this.hashedInfoA);
            obj.put("otherInfo3", this.hashedInfoB);
            obj.put("isRoot", this.rooted);
            return "{\"deviceinfo\":[" + obj.toString() + "]}";
        } catch (JSONException e) {
            // A JSON failure yields an empty string, not an exception, so callers never see
            // partial output.
            return "";
        }
    }

    public void setLocalCertSerialNumber(String localCertSerialNumber) {
        this.localCertSerialNumber = localCertSerialNumber;
    }

    /**
     * 获取设备标识json字符串
     */
    public String getDeviceIdJson(Context context) {
        // Builds an object with SerialNO and AndroidID. A null from either source leaves that key
        // out, and a JSON failure returns an empty string.
        JSONObject json = new JSONObject();
        try {
            String serial = getSerial(); // 硬件序列号
            String androidId = getAndroidId(context); // 设备唯一标识
            json.put("SerialNO", serial);
            json.put("AndroidID", androidId);
            return json.toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * 获取硬件序列号
     */
    private static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * 获取设备唯一标识
     */
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 生成信息的Hash，使用10次SHA1
     *
     * @param info 输入
     * @return 哈希值
     */
    private static String hashInfo(String info) {
        return hashRepeatedSha1(info, "CFCA", 10);
    }

    /**
     * 生成信息的Hash
     *
     * @param info    输入
     * @param prefix  附加
     * @param repeats 次数
     * @return 哈希值
     */
    private static String hashRepeatedSha1(String info, String prefix, int repeats) {
        // TextUtils.isEmpty covers both null and empty, so both return an empty string without
        // hashing.
        if (TextUtils.isEmpty(info)) {
            return "";
        }
        try {
            String s = info;
            // Each round hashes the prefix plus the previous round's hex string. With repeats 10,
            // the result is SHA-1 of "CFCA" plus the hex of round nine, and so on back to the
            // input. With repeats 0 the input comes back unchanged.
            for (int i = 0; i < repeats; i++) {
                final String str = prefix + s;
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // getBytes uses the platform default charset, so the digest of non-ASCII input
                // depends on it.
                digest.update(str.getBytes());
                s = HexUtils.toHex(digest.digest(), false);
            }
            return s;
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string, the same result as empty input, so a caller cannot tell the
            // two cases apart.
            Logger.exception(TAG, "SHA1 failed", e);
            return "";
        }
    }

    /**
     * base64编码
     *
     * @param data  需要编码的字符串
     * @return 已编码字符串
     */
    private static String encodeBase64OrNull(String data) {
        // Returns null, not an empty string, for missing input so that the JSON key is omitted.
        // Otherwise it encodes the default-charset bytes without line breaks.
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        }
    }
}
