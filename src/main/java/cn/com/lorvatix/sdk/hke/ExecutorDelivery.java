/*
 * Delivers request outcomes to listeners on the thread of a given Android Handler. Each post wraps
 * the request and a Response in a ResponseDeliveryRunnable and queues it. The runnable checks
 * cancellation and calls the success or error listener. It then finishes the request, so the queue
 * and marker log are notified, and finally runs an optional callback.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;

import java.util.concurrent.Executor;

class ExecutorDelivery implements ResponseDelivery {

    /** Used for posting responses on the given handler's thread. */
    private final Executor executor;

    /**
     * The Executor runs nothing itself; every command is queued on the handler's looper, so
     * listeners run there in the order they were posted.
     */
    ExecutorDelivery(final Handler handler) {
        // Make an Executor that just wraps the handler.
        executor = new Executor() {

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    @Override
    public void postResponse(ApiRequest apiRequest, Response response) {
        postResponseWithCallback(apiRequest, response, null);
    }

    /**
     * The request is marked delivered and tagged on the caller's thread before posting, even
     * though the listener runs later on the handler thread.
     */
    public void postResponseWithCallback(ApiRequest<?> request, Response<?> response,
                                         Runnable runnable) {
        request.markDelivered();
        request.addMarker("post-response");
        executor.execute(new ResponseDeliveryRunnable(request, response, runnable));
    }

    @Override
    public void postError(ApiRequest request, HKEException error) {
        request.addMarker("post-error");
        // Errors are wrapped as a failed Response so one runnable handles both outcomes; this path
        // attaches no callback and does not call markDelivered.
        Response response = Response.failure(error);
        executor.execute(new ResponseDeliveryRunnable(request, response, null));
    }

    /**
     * A Runnable used for delivering responses to a listener.
     */
    @SuppressWarnings("rawtypes")
    private static class ResponseDeliveryRunnable implements Runnable {

        private final ApiRequest request;
        private final Response response;
        private final Runnable callback;

        /** Constructor taking a request and the response to deliver. */
        ResponseDeliveryRunnable(ApiRequest request, Response response, Runnable callback) {
            this.request = request;
            this.response = response;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // Cancellation is checked when the runnable runs, so a request canceled after posting
            // but before this point gets no listener call, only a finish.
            if (request.isCanceled()) {
                request.finish("canceled-at-delivery");
                return;
            }

            // isSuccess is true exactly when the error is null, so a success Response holding a
            // null result still goes to deliverResponse.
            if (response.isSuccess()) {
                request.deliverResponse(response.result);
            } else {
                request.deliverError(response.error);
            }

            // finish notifies the queue after the listener returns; the callback runs only on this
            // non-canceled path, after finish.
            request.finish("done");
            if (callback != null) {
                callback.run();
            }
        }
    }

}
