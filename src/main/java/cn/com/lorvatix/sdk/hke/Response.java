package cn.com.lorvatix.sdk.hke;

/**
 * Holds either a result or an error. Success depends only on error being null, so success(null)
 * still counts as success.
 */
class Response<T> {

    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        /** Called when a response is received. */
        void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /**
         * Called when an error has occurred.
         */
        void onErrorResponse(HKEException error);
    }


    /** Returns a successful response containing the parsed result. */
    public static <T> Response<T> success(T result) {
        return new Response<T>(result);
    }

    /** Returns a failed response containing the given error. */
    public static <T> Response<T> failure(HKEException error) {
        return new Response<T>(error);
    }

    /**
     * Null for failed responses.
     */
    public final T result;

    public final HKEException error;

    public boolean isSuccess() {
        return error == null;
    }

    /** Error response to be delivered. */
    private Response(HKEException error) {
        this.result = null;
        this.error = error;
    }

    /** Successful response with its result. */
    private Response(T result) {
        this.result = result;
        this.error = null;
    }

}
