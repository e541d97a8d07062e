package cn.com.lorvatix.sdk.hke;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.com.lorvatix.sdk.hke.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every SDK operation. The dispatcher calls validate, then perform, on its background
 * thread. Results reach the listeners through ResponseDelivery. The raw Comparable lets
 * PriorityBlockingQueue order requests by priority, then by sequence.
 */
abstract class ApiRequest<T> implements Comparable{

    /**
     * 请求是否已取消
     */
    private boolean canceled = false;

    /**
     * 请求是否已处理过
     */
    private boolean delivered = false;

    /**
     * Raw API response callback
     */
    private Response.Listener<T> listener;
    private Response.ErrorListener errorListener;

    /**
     * Sequence number of this request, used to enforce FIFO ordering.
     */
    private Integer sequence;

    private String tag;

    /**
     * The request queue this request is associated with.
     */
    private RequestQueue finishedListener;

    /**
     * Either listener may be null. The deliver methods then drop that outcome silently.
     */
    ApiRequest(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Called by the dispatcher before perform. Throwing here skips perform and sends the exception
     * to the error listener.
     */
    abstract void validate() throws HKEException;

    /**
     * Runs on the dispatcher thread. An HKEException thrown here becomes the delivered error.
     */
    abstract Response<T> perform(NativeApiConnection apiConnection) throws HKEException;

    void deliverResponse(T result) {
        if (listener != null) {
            listener.onResponse(result);
        }
    }

    void deliverError(HKEException error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Set a tag on this request.
     */
    void setTag(String tag) {
        this.tag = tag;
    }

    String getTag() {
        return tag;
    }

    boolean isCanceled() {
        return canceled;
    }

    /**
     * Checked twice: before perform and again on the delivery thread.
     */
    void setCanceled(boolean canceled) {
        Logger.d("ACME-HKE", toString() + " setCancel");
        this.canceled = canceled;
    }

    void markDelivered() {
        this.delivered = true;
    }

    void setFinishedListener(RequestQueue finishedListener) {
        this.finishedListener = finishedListener;
    }

    Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * Must be set before the request enters the priority queue. compareByPriority unboxes
     * sequence, and a null value throws NullPointerException.
     */
    final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Add a marker to the request for better logging.
     */
    void addMarker(String tag) {
        // markerLog is null when logging is disabled. Every use must sit behind this flag.
        if (MarkerLog.enabled) {
            markerLog.add(tag, Thread.currentThread().getId());
        }
    }

    /**
     * Notifies {@link RequestQueue} that this request has finished.
     */
    void finish(final String tag) {
        // The queue is notified first, whether or not logging is enabled.
        if (finishedListener != null) {
            finishedListener.finish(this);
        }
        if (MarkerLog.enabled) {
            final long threadId = Thread.currentThread().getId();
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // If we finish marking off of the main thread, we need to
                // actually do it on the main thread to ensure correct ordering.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        markerLog.add(tag, threadId);
                        markerLog.finish(ApiRequest.this.toString());
                    }
                });
                // Returning here keeps the final marker from being added twice: once on this
                // thread and once on the main thread.
                return;
            }

            markerLog.add(tag, threadId);
            markerLog.finish(this.toString());
        }
    }

    /**
     * Our comparator sorts from high to low priority, and secondarily by sequence number to
     * provide FIFO ordering.
     */
    public int compareByPriority(ApiRequest<T> other) {
        // With different priorities, the result is right.ordinal - left.ordinal. For example, HIGH
        // against NORMAL gives 1 - 2 = -1, so HIGH sorts first. With equal priorities, sequence 3
        // against 5 gives -2, so the older request goes first.
        Priority left = this.getPriority();
        Priority right = other.getPriority();

        // High-priority requests are "lesser" so they are sorted to the front.
        // Equal priorities are sorted by sequence number to provide FIFO ordering.
        return left == right ?
                this.sequence - other.sequence :
                right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        return (canceled ? "[X] " : "[ ] ") + getPriority() + " " + sequence;
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than an ApiRequest throws ClassCastException.
        return compareByPriority((ApiRequest<T>)o);
    }

    /**
     * A simple event log with records of markers allowing to analyze the length of time spent by
     * the request in each life cycle stage.
     */
    static class MarkerLog {

        /**
         * Read once at class initialisation. Enabling the logger later has no effect on this flag.
         */
        static final boolean enabled = Logger.isEnabled();

        /**
         * A named event with the thread it was recorded on and its time.
         */
        private static class Marker {
            final String name;
            final long threadId;
            final long time;

            Marker(String name, long threadId, long time) {
                this.name = name;
                this.threadId = threadId;
                this.time = time;
            }
        }

        private final List<Marker> markers = new ArrayList<>();
        private boolean finished = false;

        /**
         * Adds a marker to this log with the specified name.
         */
        synchronized void add(String name, long threadId) {
            // Once finish has run, the log is frozen. Adding a marker after that throws.
            if (finished) {
                throw new IllegalStateException("Marker added to finished log");
            }
            markers.add(new Marker(name, threadId, SystemClock.elapsedRealtime()));
        }

        synchronized void finish(String header) {
            // The log is marked finished even when nothing is printed below.
            finished = true;

            long duration = getDuration();
            // A log with one marker, or with all markers in the same millisecond, prints nothing.
            if (duration <= 0) {
                return;
            }

            long prevTime = markers.get(0).time;
            Logger.d("ACME-HKE", "(%-4d ms) %s", duration, header);
            for (Marker marker : markers) {
                long thisTime = marker.time;
                // Each line shows the gap since the previous marker. For example, markers at 100,
                // 130 and 180 ms print +0, +30 and +50 under an 80 ms header.
                Logger.d("ACME-HKE", "(+%-4d) [%2d] %s", (thisTime - prevTime),
                        marker.threadId, marker.name);
                prevTime = thisTime;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Catch requests that have been collected (and hence end-of-lifed)
            // but had no debugging output printed for them.
            if (!finished) {
                finish("Request on the loose");
                Logger.w("ACME-HKE", "Marker log finalized without finish() - " +
                        "uncaught exit point for request");
            }
        }

        /**
         * Returns the time difference between the first and last events in this log.
         */
        private long getDuration() {
            // An empty log reports 0, which the caller treats as "print nothing".
            if (markers.size() == 0) {
                return 0;
            }

            long first = markers.get(0).time;
            long last = markers.get(markers.size() - 1).time;
            return last - first;
        }
    }

    /**
     * Priority values.  Requests will be processed from higher priorities to
     * lower priorities, in FIFO order.
     */
    enum Priority {
        /**
         * Declaration order is the priority order. compareByPriority uses ordinal, so reordering
         * these changes which requests run first.
         */
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    /**
     * Event log for tracking the time spent in different stages of the request.
     */
    private final MarkerLog markerLog =
            MarkerLog.enabled ? new MarkerLog() : null;

}
