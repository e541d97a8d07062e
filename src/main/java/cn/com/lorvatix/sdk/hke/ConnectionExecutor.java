/*
 * Single-method interface that turns an ApiRequest into a Response, throwing HKEException on
 * failure.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Runs a request on the dispatcher thread and returns its response.
 */
interface ConnectionExecutor {

    Response execute(ApiRequest request) throws HKEException;
}
