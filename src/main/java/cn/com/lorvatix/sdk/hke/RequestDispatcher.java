package cn.com.lorvatix.sdk.hke;

import android.os.Process;
import android.os.SystemClock;

import cn.com.lorvatix.sdk.hke.util.ErrorUtils;
import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * The single worker that takes requests off the shared priority queue and runs them one at a time.
 * Every outcome, including unexpected exceptions, is handed to delivery.
 */
class RequestDispatcher extends Thread {

    private static final boolean enabled = Logger.isEnabled();

    /** The queue of requests coming in for triage. */
    private final PriorityBlockingQueue<ApiRequest<?>> queue;

    /** Used to execute requests. */
    private final ConnectionExecutor network;

    /** Used to deliver response or error to client. */
    private final ResponseDelivery delivery;

    /** Used for telling us to die. */
    private volatile boolean quitting = false;

    /**
     * Creates a new request dispatcher.
     * @param queue Queue of incoming requests for triage
     * @param network HKE connection executor
     * @param delivery Delivery interface to use for posting responses
     */
    public RequestDispatcher(PriorityBlockingQueue<ApiRequest<?>> queue,
                             ConnectionExecutor network,
                             ResponseDelivery delivery) {
        this.queue = queue;
        this.network = network;
        this.delivery = delivery;
    }

    /**
     * Forces this dispatcher to quit immediately.  If any requests are still in
     * the queue, they are not guaranteed to be processed.
     */
    public void shutdown() {
        // quitting is set before interrupt, so the woken take() path sees it and returns instead
        // of waiting again.
        quitting = true;
        interrupt();
    }

    @Override
    public void run() {
        if (enabled)
            Logger.d("HKE-SDK", "start new dispatcher");

        // Background priority keeps native work from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (true) {
            // Taken before take(), so networkTimeMs on errors includes the time spent waiting for
            // a request.
            long startTimeMs = SystemClock.elapsedRealtime();

            ApiRequest<?> request;
            try {
                // Take a request from the queue.
                request = queue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (quitting) {
                    return;
                }
                // An interrupt without shutdown is ignored, and the loop keeps serving requests.
                continue;
            }

            try {
                request.addMarker("queue-take");

                // If the request was cancelled already, do not perform it.
                if (request.isCanceled()) {
                    // Canceled requests are finished without any listener being called.
                    request.finish("discard-canceled");
                    continue;
                }

                // Check request arguments
                request.validate();

                request.addMarker("check-argument");

                // Perform the request.
                Response<?> response = network.execute(request);
                request.addMarker("network-complete");

                // Post the response back.
                request.markDelivered();
                delivery.postResponse(request, response);
            } catch (HKEException hkeException) {
                Logger.e("HKE-SDK", hkeException, "HKEException %s", hkeException.toString());

                hkeException.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, hkeException);
            } catch (Exception e) {
                Logger.e("HKE-SDK", e, "Unhandled exception %s", e.toString());

                String msg = ErrorUtils.formatErrorMessage(-1,
                                "responseDelivery", e.getLocalizedMessage());
                HKEException hkeException = new HKEException(-1, msg);
                hkeException.setNetworkTimeMs(SystemClock.elapsedRealtime() - startTimeMs);
                delivery.postError(request, hkeException);
            }
        }
    }

}
