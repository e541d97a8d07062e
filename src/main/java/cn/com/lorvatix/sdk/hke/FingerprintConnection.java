package cn.com.lorvatix.sdk.hke;

/**
 * Names the fingerprint key of the current user.
 */
interface FingerprintConnection {

    /**
     * The alias of the current user's fingerprint key, empty when no user is authenticated.
     */
    String getFingerprintAlias();
}
