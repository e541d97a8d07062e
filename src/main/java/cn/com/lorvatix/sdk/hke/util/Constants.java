/*
 * Groups the enums that give certificate types, key usages, hashes and signature formats fixed int
 * codes. It also holds a table of error codes and messages, filled once when the class loads. The
 * CERT and KEY_USAGE code values are what CFCACertificate's builder maps from, so changing one
 * shifts that mapping.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.util.SparseArray;

public final class Constants {
    /**
     * 证书类型
     */
    public enum CERT {
        RSA1024(0),
        RSA2048(1),
        SM2(2);

        private final int code;

        CERT(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }

        /**
         * Matching ignores case. SM2 ignores keyLength, and RSA accepts only exactly 1024 or 2048.
         * Anything else, such as ("RSA", 4096) or ("EC", 256), throws IllegalArgumentException.
         */
        public static CERT getCert(String algorithm, int keyLength) {
            if (algorithm.equalsIgnoreCase("SM2")) {
                return SM2;
            } else if (algorithm.equalsIgnoreCase("RSA")) {
                if (keyLength == 1024) {
                    return RSA1024;
                } else if (keyLength == 2048) {
                    return RSA2048;
                }
            }
            throw new IllegalArgumentException("Illegal algorithm " + algorithm + " " + keyLength);
        }
    }

    /**
     * keyUsage
     */
    public enum KEY_USAGE {
        /**
         * Codes 0 to 3 are what CFCACertificate's keyUsageFromCode reads; an unknown code there
         * ends up as SIGN_AND_ENCRYPT.
         */
        USAGE_NONE(0),
        USAGE_SIGN(1),
        USAGE_ENCRYPT(2),
        USAGE_SIGN_AND_ENCRYPT(3);

        private final int code;

        KEY_USAGE(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    public enum HASH {
        SHA1(0),
        SHA256(1),
        SM3(2);

        private final int code;

        HASH(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    public enum SIGN_FORMAT {
        PKCS1(0),
        PKCS7_A(1),
        PKCS7_D(2);

        private final int code;

        SIGN_FORMAT(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    /**
     * Keys are the numeric error codes and values their messages in Chinese; SparseArray stores
     * the int keys without boxing.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();

    static {
        errorMessages.put(-1, "内部错误");
        // Same code that ErrorUtils.checkArgument raises when an argument check fails.
        errorMessages.put(268500993, "参数错误");
        errorMessages.put(268500994, "非法的响应数据");
        errorMessages.put(268500995, "未授权认证");
        errorMessages.put(268500996, "认证Session已过期");
        errorMessages.put(268500998, "已下载证书, 不允许重复下载");
        errorMessages.put(268500999, "服务器随机数签名验签失败");
        errorMessages.put(268566529, "请求公钥签名失败");

        errorMessages.put(268501000, "APP内部错误, 请重新启动应用后操作");
        errorMessages.put(268501001, "签名报文格式非法");
        // Same code that JniResult maps to HKECertificateExpiredException.
        errorMessages.put(268501003, "证书已过期, 请重新下载");

        errorMessages.put(268501004, "密码输入错误");
        errorMessages.put(268501005, "密码锁死");
        errorMessages.put(268501006, "需要使用密码");

        errorMessages.put(268566530, "请求公钥获取失败");
        errorMessages.put(268566531, "P10生成失败");
        errorMessages.put(268566532, "导入证书失败");
        errorMessages.put(268566533, "签名操作失败");
        errorMessages.put(268566534, "当前不存在证书");
        errorMessages.put(268566535, "指定的证书不存在");
        errorMessages.put(268566536, "解析本地证书失败");

        errorMessages.put(268632065, "网络连接失败");
        errorMessages.put(268632066, "SSL连接失败");
        errorMessages.put(268632067, "SSL连接验证服务器证书失败");
        errorMessages.put(268632068, "发送网络数据失败");
        errorMessages.put(268632069, "读取网络数据失败");

        errorMessages.put(823110, "InstanceID不匹配");
        errorMessages.put(823013, "身份认证失败,姓名与身份证号不匹配");
        errorMessages.put(823103, "查不到对应的APP");
        errorMessages.put(823149, "查不到手机对应的验证码，此用户可能未通过机构接口提交信息并发送验证码");
    }
}
