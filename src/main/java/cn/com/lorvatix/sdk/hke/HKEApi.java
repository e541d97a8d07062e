/*
 * Public entry point holding one process-wide instance with the device info, native connection and
 * request queue. initialize builds that instance once from the application context and starts the
 * queue; getInstance fails until then. Each async operation wraps its arguments in an ApiRequest,
 * adapts the Response listeners to the caller's Callback, and adds the request to the shared
 * queue. It also tags the request, so the matching cancel method can flag every active request
 * with that tag. HKEWithPasswordApi reuses the same queue, device info and connection through the
 * package accessors at the end.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Assertions;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.PublicApi;
import cn.com.lorvatix.sdk.hke.util.StreamUtils;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.io.File;
import java.io.IOException;

@PublicApi
public class HKEApi {
    /**
     * Single queue for every operation from this class and from HKEWithPasswordApi; it is started
     * in initialize.
     */
    private final RequestQueue queue;
    private final DeviceInfo deviceInfo;
    private final FingerprintConnection connection;
    private final CertificatesManager certificatesManager;

    private final cn.com.lorvatix.sdk.hke.data.DeviceInfo appInfo;

    private static final Object lock = new Object();
    private static final Class<?> logTag = HKEApi.class;

    /**
     * Set only by initialize and never cleared, so later initialize calls find it and reuse it.
     */
    private static HKEApi instance;

    /**
     * 初始化
     *
     * @param context     Android 上下文
     * @param orgID       组织 ID
     * @param appID       应用 ID
     * @param serviceType 服务类型
     */
    @PublicApi
    public static void initialize(Context context, String orgID, String appID, HKEServiceType serviceType) {
        // The log level is reset to ERROR on every initialize call, including calls that find an
        // instance already built.
        Logger.setLogLevel(Log.ERROR);
        Assertions.checkNotNull(context, "Parameter context must not be empty");
        Assertions.checkArgument(!TextUtils.isEmpty(orgID), "Parameter orgID must not be empty");
        Assertions.checkArgument(!TextUtils.isEmpty(appID), "Parameter appID must not be empty");
        // Only the first call that passes the checks builds the instance. Later calls with another
        // orgID, appID or serviceType still pass the checks but change nothing.
        if (instance == null) {
            // The application context is stored rather than the one passed in, so an Activity
            // given here is not kept.
            instance = new HKEApi(context.getApplicationContext(), orgID, appID, serviceType);
            // The queue is started once, right after construction, so requests added through
            // getInstance have a dispatcher.
            instance.queue.start();
        }
    }

    /**
     * 初始化，默认使用产品服务
     *
     * @param context Android 上下文
     * @param orgID   组织 ID
     * @param appID   应用 ID
     */
    @Deprecated
    @PublicApi
    public static void initialize(Context context, String orgID, String appID) {
        // Defaults to HKEServiceType.PRODUCT. If an instance already exists, this does not change
        // its service type.
        HKEApi.initialize(context, orgID, appID, HKEServiceType.PRODUCT);
    }

    /**
     * 调用 {@link #initialize(Context, String, String)} 后获取实例
     */
    @PublicApi
    public static HKEApi getInstance() {
        Assertions.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * Construction order matters. appInfo needs deviceInfo, and CertificatesManager needs both and
     * runs native initialize. The connection and queue are then built on that manager.
     */
    private HKEApi(Context context, String orgID, String appID, HKEServiceType serviceType) {
        deviceInfo = new DeviceInfo(context);
        appInfo = new cn.com.lorvatix.sdk.hke.data.DeviceInfo(context, deviceInfo);
        certificatesManager = new CertificatesManager(context, orgID, appID, serviceType, appInfo, deviceInfo);
        NativeApiConnection connection = new NativeApiConnection(certificatesManager);
        queue = new RequestQueue(connection);
        // The same NativeApiConnection object serves as the queue's executor and as the
        // FingerprintConnection used for alias lookups.
        this.connection = connection;
    }

    /**
     * 请求服务端随机数
     *
     * @deprecated 使用 {@link #requestHKEServerRandom(String, String, String, String, String, String, Callback)}
     */
    @Deprecated
    @PublicApi
    public void requestHKEServerRandom(String userId, String motto, String emailAddr, String mobile, String certPolicy,
                                       final Callback<String> callback) {
        // A null motto is sent as "0"; an empty string passes through unchanged.
        if (motto == null) {
            motto = "0";
        }
        // Empty strings fill the encrypted-password and client-random slots, which makes this the
        // plain form of the encrypted-data request.
        ServerRandomSimpleRequest request = new ServerRandomSimpleRequest(userId, motto, emailAddr, mobile,
                certPolicy, "", "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        // A null callback is allowed: the request still runs and its outcome is
                        // dropped.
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
        // The tag is set on the request returned by add. All four server-random variants share
        // "SR_REQUEST", so cancelRequestHKEServerRandom reaches any of them.
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数
     */
    @PublicApi
    public void requestHKEServerRandom(String userId, String motto, String emailAddr, String mobile, String certPolicy,
                                       String exParamsJson,
                                       final Callback<String> callback) {
        if (motto == null) {
            motto = "0";
        }
        // ServerRandomRequest takes exParamsJson before the password and random slots, unlike the
        // parameter order of this public method.
        ServerRandomRequest request = new ServerRandomRequest(userId, motto, emailAddr, mobile,
                certPolicy, exParamsJson, "", "",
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数，支持加密数据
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
        if (motto == null) {
            motto = "0";
        }
        ServerRandomSimpleRequest request = new ServerRandomSimpleRequest(userId, motto,
                emailAddr, mobile, certPolicy, encryptedPassword, clientRandomHex,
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
        queue.add(request).setTag("SR_REQUEST");
    }

    /**
     * 请求服务端随机数，支持加密数据
     */
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(String userId, String motto, String emailAddr, String mobile,
                                                        String certPolicy,
                                                        String encryptedPassword,
                                                        String clientRandomHex,
                                                        String exParamsJson,
                                                        final Callback<String> callback) {
        if (motto == null) {
            motto = "0";
        }
        // The public order (password, random, exParamsJson) is rearranged here to the
        // constructor's order (exParamsJson, password, random).
        ServerRandomRequest request = new ServerRandomRequest(userId, motto, emailAddr, mobile,
                certPolicy, exParamsJson, encryptedPassword, clientRandomHex,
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
        queue.add(request).setTag("SR_REQUEST");
    }

    @PublicApi
    public void cancelRequestHKEServerRandom() {
        // Cancelling only flags requests still in the active set. Requests already finished have
        // left that set and are unaffected.
        queue.cancel("SR_REQUEST");
    }

    /**
     * 认证
     */
    @PublicApi
    public void authenticateWithServerSignature(final String businessText, final Callback<AuthenticateInfo> callback) {
        // The keystore comes from the shared DeviceInfo, so authentication uses the same keystore
        // as the fingerprint requests.
        AuthenticateRequest authenticateRequest = new AuthenticateRequest(businessText, deviceInfo.getKeyStore(),
                new Response.Listener<AuthenticateInfo>() {
                    @Override
                    public void onResponse(AuthenticateInfo data) {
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
        queue.add(authenticateRequest).setTag("DEVICE_AUTHENTICATE");
    }

    @PublicApi
    public void cancelAuthenticate() {
        queue.cancel("DEVICE_AUTHENTICATE");
    }


    /**
     * 下载证书
     */
    @PublicApi
    public void downloadCertificate(final Callback<CFCACertificate> callback) {
        DownloadCertificateRequest request = new DownloadCertificateRequest(
                new Response.Listener<CFCACertificate>() {
                    @Override
                    public void onResponse(CFCACertificate data) {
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
        queue.add(request).setTag("DOWNLOAD_CERTIFICATE");
    }

    @PublicApi
    public void cancelDownloadCertificate() {
        queue.cancel("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 使用业务数据及其签名进行签名
     */
    @PublicApi
    public void signMessageWithBusinessMessage(String businessMessage, String businessMessageSign,
                                               final Callback<String> callback) {
        // Passing null for the password and client random makes this the password-free form of
        // SignMessageRequest. HKEWithPasswordApi builds the same request with those two filled in.
        SignMessageRequest request = new SignMessageRequest(businessMessage, businessMessageSign, null, null,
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
        // HKEWithPasswordApi tags its password-based signing with the same "SIGN" tag on the same
        // queue, so cancelSign cancels both kinds.
        queue.add(request).setTag("SIGN");
    }

    @PublicApi
    public void cancelSign() {
        queue.cancel("SIGN");
    }

    @PublicApi
    public void cancelAll() {
        // Flags every active request whatever its tag, including requests queued through
        // HKEWithPasswordApi.
        queue.cancelAll();
    }

    /**
     * 设备是否支持 SE
     *
     * @return true 支持 se 卡
     */
    @PublicApi
    public boolean isSupportSE() {
        return deviceInfo.isSupportSE();
    }

    /**
     * 导出 HKE 日志
     *
     * @param context 上下文
     * @return log文本
     */
    @PublicApi
    public static String getHKELog(Context context) throws IOException {
        // Reads hke_mlog.dat from the app's internal files directory. The method is static and
        // needs no initialize; any IOException from the read reaches the caller.
        String folderPath = context.getFilesDir() + File.separator;
        String path = folderPath + "hke_mlog.dat";
        File f = new File(path);
        // The whole file is loaded into memory and decoded with the platform default charset.
        return new String(StreamUtils.readFileBytes(f));
    }

    /**
     * 获取 HKE 版本
     *
     * @return 版本号
     */
    @PublicApi
    public static String getVersion() {
        // Returns a fixed string built into this class, not a value queried from the native
        // library.
        return "5.5.0.2";
    }

    /**
     * These package-level accessors let HKEWithPasswordApi share this instance's queue, device
     * info and connection instead of building its own.
     */
    cn.com.lorvatix.sdk.hke.data.DeviceInfo getAppInfo() {
        return appInfo;
    }

    RequestQueue getQueue() {
        return queue;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    FingerprintConnection getConnection() {
        return connection;
    }
}
