/*
 * Public facade that adds password and fingerprint operations on top of HKEApi. initialize first
 * sets up HKEApi and then wraps its singleton. This class shares HKEApi's request queue, device
 * info and native connection, so requests from both facades run on one queue and the cancel
 * methods of either facade reach them. Operations that HKEApi already offers are delegated to it.
 * Password and fingerprint operations build their own ApiRequest, adapt its listeners to the
 * caller's Callback and add it to the shared queue under a fixed tag.
 * generateFingerprintSignatureObject supplies the Signature that the activation and fingerprint
 * signing calls take, and all three are keyed by the native fingerprint alias.
 */
package cn.com.lorvatix.sdk.hke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Assertions;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.FingerprintHelper;
import cn.com.lorvatix.sdk.hke.util.PublicApi;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * 提供密码及指纹相关功能
 */
@PublicApi
public class HKEWithPasswordApi {

    /**
     * 手机设备指纹可用
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_READY = 0x00;
    /**
     * 手机版本过低，最低支持安卓6.0
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW = 0x01;
    /**
     * 手机设备不具备指纹认证能力
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_NOT_AVAILABLE = 0x02;
    /**
     * 手机设备没有录入指纹
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_NOT_ENROLLED = 0x03;
    /**
     * 服务端关闭指纹登录
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_DISABLE = 0x00;
    /**
     * 服务端未设置指纹登录
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NOT_SET = 0x01;
    /**
     * 服务端要求更新指纹
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NEED_UPDATE = 0x02;
    /**
     * 服务端指纹已开启
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_READY = 0x03;
    /**
     * 设备不具备指纹能力
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NOT_AVAILABLE = 0x04;

    /**
     * Created once, after HKEApi is initialized, and holds the HKEApi singleton, so both classes
     * work on one set of shared state.
     */
    private static HKEWithPasswordApi instance;

    private final HKEApi hkeApi;
    private final RequestQueue queue;
    private final DeviceInfo deviceInfo;
    private final FingerprintConnection connection;

    /**
     * 初始化
     *
     * @param context 上下文
     * @param orgID   组织 ID
     * @param appID   应用 ID
     * @deprecated 使用 {@link #initialize(Context, String, String, HKEServiceType)}
     */
    @Deprecated
    @PublicApi
    public static void initialize(Context context, String orgID, String appID) {
        // HKEApi has to be initialized before HKEApi.getInstance below, which otherwise fails its
        // state check. If HKEApi already exists, its original IDs and service type stay in force.
        HKEApi.initialize(context, orgID, appID);
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    /**
     * 初始化
     *
     * @param context     上下文
     * @param orgID       组织 ID
     * @param appID       应用 ID
     * @param serviceType 服务类型
     */
    @PublicApi
    public static void initialize(Context context, String orgID, String appID, HKEServiceType serviceType) {
        // Same ordering as the deprecated overload. serviceType has no effect once HKEApi already
        // has an instance.
        HKEApi.initialize(context, orgID, appID, serviceType);
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    /**
     * 调用 {@link #initialize(Context, String, String)} 后获取实例
     */
    @PublicApi
    public static HKEWithPasswordApi getInstance() {
        Assertions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * The fields are references to HKEApi's objects, not new ones, so cancelling a tag on this
     * queue also affects requests added through HKEApi.
     */
    private HKEWithPasswordApi(HKEApi api) {
        hkeApi = api;
        queue = api.getQueue();
        deviceInfo = api.getDeviceInfo();
        connection = api.getConnection();
    }

    /**
     * 请求服务端随机数
     */
    @PublicApi
    public void requestHKEServerRandom(String userId, String motto, String emailAddr, String mobile, String certPolicy,
                                       final Callback<String> callback) {
        // Server-random, authentication and download calls go straight to HKEApi, so the tags and
        // null-motto handling defined there apply.
        hkeApi.requestHKEServerRandom(userId, motto, emailAddr, mobile, certPolicy, callback);
    }

    /**
     * 请求服务端随机数
     */
    @PublicApi
    public void requestHKEServerRandom(String userId, String motto, String emailAddr, String mobile, String certPolicy,
                                       String exParamsJson,
                                       final Callback<String> callback) {
        hkeApi.requestHKEServerRandom(userId, motto, emailAddr, mobile, certPolicy, exParamsJson, callback);
    }

    /**
     * 请求服务端随机数，带加密数据
     *
     * @deprecated 使用 {@link #requestHKEServerRandomWithEncryptedData(String, String, String, String, String, String, String, String, Callback)}
     */
    @Deprecated
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(String userId, String motto, String emailAddr, String mobile,
                                                        String certPolicy,
                                                        String encryptedPassword,
                                                        String clientRandomHex,
                                                        final Callback<String> callback) {
        hkeApi.requestHKEServerRandomWithEncryptedData(userId, motto, emailAddr, mobile, certPolicy,
                encryptedPassword, clientRandomHex, callback);
    }

    /**
     * 请求服务端随机数，带加密数据
     */
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(String userId, String motto, String emailAddr, String mobile,
                                                        String certPolicy,
                                                        String encryptedPassword,
                                                        String clientRandomHex,
                                                        String exParamsJson,
                                                        final Callback<String> callback) {
        hkeApi.requestHKEServerRandomWithEncryptedData(userId, motto, emailAddr, mobile, certPolicy,
                encryptedPassword, clientRandomHex, exParamsJson, callback);
    }

    @PublicApi
    public void cancelRequestHKEServerRandom() {
        hkeApi.cancelRequestHKEServerRandom();
    }

    /**
     * 认证
     */
    @PublicApi
    public void authenticateWithServerSignature(String businessText, final Callback<AuthenticateInfo> callback) {
        hkeApi.authenticateWithServerSignature(businessText, callback);
    }

    @PublicApi
    public void cancelAuthenticate() {
        hkeApi.cancelAuthenticate();
    }

    /**
     * 下载证书
     */
    @PublicApi
    public void downloadCertificate(final Callback<CFCACertificate> callback) {
        hkeApi.downloadCertificate(callback);
    }

    @PublicApi
    public void cancelDownloadCertificate() {
        hkeApi.cancelDownloadCertificate();
    }

    /**
     * 使用业务数据及其签名进行签名
     */
    @PublicApi
    public void signMessageWithBusinessMessage(String businessMessage, String businessMessageSign,
                                               String encryptedPassword, String clientRandomHex, final Callback<String> callback) {
        // Unlike the HKEApi version, this request carries the encrypted password and client
        // random. It is added under "SIGN", the same tag that hkeApi.cancelSign clears.
        SignMessageRequest request = new SignMessageRequest(businessMessage, businessMessageSign,
                encryptedPassword, clientRandomHex,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        if (callback != null) {
                            callback.onResult(data);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("SIGN");
    }

    @PublicApi
    public void cancelSign() {
        // Delegating works because the password-based sign request above is also tagged "SIGN" on
        // the shared queue.
        hkeApi.cancelSign();
    }

    /**
     * 设置密码
     */
    @PublicApi
    public void setPassword(String encryptedPassword, String clientRandomHex, final Callback<Void> callback) {
        // SetPasswordRequest reports an Integer, and the caller's Callback<Void> receives null on
        // success.
        SetPasswordRequest request = new SetPasswordRequest(encryptedPassword, clientRandomHex,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("SET_PASSWORD");
    }

    @PublicApi
    public void cancelSetPassword() {
        // Matches only the tag set in setPassword, so other pending operations keep running.
        queue.cancel("SET_PASSWORD");
    }

    /**
     * 修改密码
     */
    @PublicApi
    public void changePassword(String originalEncryptedPassword,
                               String originalClientRandomHex,
                               String encryptedPassword,
                               String clientRandomHex,
                               final Callback<Void> callback) {
        // The original password and random come first, then the new ones, matching the
        // constructor's parameter order.
        ChangePasswordRequest request = new ChangePasswordRequest(originalEncryptedPassword, originalClientRandomHex,
                encryptedPassword, clientRandomHex,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("CHANGE_PASSWORD");
    }

    @PublicApi
    public void cancelChangePassword() {
        queue.cancel("CHANGE_PASSWORD");
    }

    /**
     * 校验密码
     */
    @PublicApi
    public void verifyPassword(String encryptedPassword, String clientRandomHex, final Callback<Void> callback) {
        // As with setPassword, the Integer result is dropped, and success reaches the callback as
        // null.
        VerifyPasswordRequest request = new VerifyPasswordRequest(encryptedPassword, clientRandomHex,
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("VERIFY_PASSWORD");
    }

    @PublicApi
    public void cancelVerifyPassword() {
        queue.cancel("VERIFY_PASSWORD");
    }

    /**
     * 生成指纹签名对象
     */
    @PublicApi
    public Signature generateFingerprintSignatureObject(boolean isResymmetric) throws HKEException {
        // Returns null without throwing in two cases: an API level below 23 (M), or no provider
        // for SHA256withECDSA. Callers must check for null before passing the result on.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return null;
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // The native fingerprint alias names the keystore entry; the activation and signing
            // requests look up the same alias.
            String userId = connection.getFingerprintAlias();
            if (TextUtils.isEmpty(userId)) {
                throw new HKEException(269090819,
                        ErrorUtils.formatErrorMessage(269090819,
                                "generateFingerprintSignatureObject", "UserId is empty"));
            }
            // With isResymmetric true, a key pair is generated under the alias before the
            // signature is initialised. With false, the entry already under that alias is used.
            if (isResymmetric) {
                FingerprintHelper.initKeyPair(deviceInfo.getKeyPairGenerator(), userId);
            }
            FingerprintHelper.initSignature(deviceInfo.getKeyStore(), signature, userId);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            // The failure is only logged, and control falls through to the final return null.
            Logger.error(HKEWithPasswordApi.class, "SHA256withECDSA not support");
        }
        return null;
    }

    /**
     * 激活指纹登录
     */
    @PublicApi
    public void activateFingerprint(Signature signature, final Callback<Void> callback) {
        // ActivateFingerprintRequest.validate rejects a null Signature, which
        // generateFingerprintSignatureObject returns on older API levels.
        ActivateFingerprintRequest request = new ActivateFingerprintRequest(signature, deviceInfo.getKeyStore(),
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("ACTIVATE_FINGERPRINT");
    }

    @PublicApi
    public void cancelActivateFingerprint() {
        queue.cancel("ACTIVATE_FINGERPRINT");
    }

    /**
     * 注销指纹登录
     */
    @PublicApi
    public void deactivateFingerprint(final Callback<Void> callback) {
        // Takes no arguments beyond the callback; the request works only through the native
        // connection.
        DeactivateFingerprintRequest request = new DeactivateFingerprintRequest(
                new Response.Listener<Integer>() {
                    @Override
                    public void onResponse(Integer data) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("DEACTIVATE_FINGERPRINT");
    }

    @PublicApi
    public void cancelDeactivateFingerprint() {
        queue.cancel("DEACTIVATE_FINGERPRINT");
    }

    /**
     * 指纹登录签名
     */
    @PublicApi
    public void signBusinessMessageByFingerprint(String businessMessage,
                                                 String businessMessageSign,
                                                 Signature signature,
                                                 final Callback<String> callback) {
        // The shared keystore is passed along with the caller's Signature, as in activation, so
        // both requests look up keys in the same store.
        SignBusinessMessageRequest request = new SignBusinessMessageRequest(businessMessage, businessMessageSign,
                signature, deviceInfo.getKeyStore(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        if (callback != null) {
                            callback.onResult(data);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(HKEException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                });
        queue.add(request).setTag("SIGN_BY_FINGERPRINT");
    }

    @PublicApi
    public void cancelSignBusinessMessageByFingerprint() {
        queue.cancel("SIGN_BY_FINGERPRINT");
    }

    @PublicApi
    public void cancelAll() {
        // Cancels every active request on the shared queue, including requests added through
        // HKEApi.
        hkeApi.cancelAll();
    }

    /**
     * 导出 HKE 日志
     *
     * @param context 上下文
     */
    @PublicApi
    public static String getHKELog(Context context) throws IOException {
        // Static and independent of initialize, like HKEApi.getHKELog.
        return HKEApi.getHKELog(context);
    }

    /**
     * 获取 HKE 版本
     *
     * @return 版本号
     */
    @PublicApi
    public static String getVersion() {
        return HKEApi.getVersion();
    }

    /**
     * 是否支持 SE
     */
    @PublicApi
    public boolean isSupportSE() {
        return hkeApi.isSupportSE();
    }

    /**
     * 获取当前手机支持指纹登录的状态
     *
     * <ul>
     * <li>{@link #HKE_BIOMETRY_STATE_READY}</li>
     * <li>{@link #HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW}</li>
     * <li>{@link #HKE_BIOMETRY_STATE_NOT_AVAILABLE}</li>
     * <li>{@link #HKE_BIOMETRY_STATE_NOT_ENROLLED}</li>
     * </ul>
     * <br>
     * 单独获取当前手机支持指纹状态注意权限获取
     */
    @PublicApi
    @SuppressLint("MissingPermission")
    public static int getBiometryState(Context context) {
        // Needs only a Context, not an initialized instance, and passes the application context
        // down rather than the caller's context.
        return FingerprintHelper.checkAvailability(context.getApplicationContext());
    }
}
