/*
 * Tracks and feeds asynchronous API requests. add records a request in the active set, stamps it
 * with a rising sequence number and puts it on a priority blocking queue. A RequestDispatcher
 * created in start drains that queue through the connection executor and hands results to the
 * response delivery. Cancellation only flags requests that are in the active set, and finish
 * removes a request from that set. The default delivery is built on a Handler bound to the main
 * looper.
 */
package cn.com.lorvatix.sdk.hke;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class RequestQueue {
    private AtomicInteger idSequence = new AtomicInteger();
    private final Set<ApiRequest<?>> activeRequests = new HashSet<>();
    private final PriorityBlockingQueue<ApiRequest<?>> queue = new PriorityBlockingQueue<>();
    private final ResponseDelivery delivery;
    private final ConnectionExecutor network;
    private RequestDispatcher dispatcher;

    RequestQueue(ConnectionExecutor executor) {
        this(executor, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    RequestQueue(ConnectionExecutor executor, ResponseDelivery delivery) {
        this.delivery = delivery;
        network = executor;
    }

    public void start() {
        // Stopping first means a second start shuts down the old dispatcher before a new one takes
        // over the same queue.
        stop();
        dispatcher = new RequestDispatcher(queue, network, delivery);
        dispatcher.start();
    }

    void stop() {
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }

    /**
     * @param tag 标签
     */
    void cancel(String tag) {
        // activeRequests is a plain HashSet, so every access, including this iteration,
        // synchronizes on it.
        synchronized (activeRequests) {
            for (ApiRequest<?> req : activeRequests) {
                // A null tag matches nothing, and tags are compared with equals, so every active
                // request with an equal tag is flagged.
                if (tag != null && tag.equals(req.getTag())) {
                    req.setCanceled(true);
                }
            }
        }
    }

    void cancelAll() {
        synchronized (activeRequests) {
            for (ApiRequest<?> request : activeRequests) {
                request.setCanceled(true);
            }
        }
    }

    <T> ApiRequest<T> add(ApiRequest<T> request) {
        // The request is given this queue as its finished listener, the link that lets finish drop
        // it from activeRequests.
        request.setFinishedListener(this);
        synchronized (activeRequests) {
            activeRequests.add(request);
        }
        // incrementAndGet starts at 1 and rises with each add across threads, so each request gets
        // a distinct number.
        request.setSequence(nextSequenceNumber());
        request.addMarker("add-to-queue");
        queue.add(request);
        return request;
    }

    <T> void finish(ApiRequest<T> request) {
        synchronized (activeRequests) {
            activeRequests.remove(request);
        }
    }

    private int nextSequenceNumber() {
        return idSequence.incrementAndGet();
    }
}
