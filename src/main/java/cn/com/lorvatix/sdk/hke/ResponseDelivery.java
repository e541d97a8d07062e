/*
 * Hands a request's successful Response or its HKEException back toward the request's listeners.
 */
package cn.com.lorvatix.sdk.hke;

interface ResponseDelivery {

    void postResponse(ApiRequest request, Response response);

    void postError(ApiRequest request, HKEException hkeException);

}
