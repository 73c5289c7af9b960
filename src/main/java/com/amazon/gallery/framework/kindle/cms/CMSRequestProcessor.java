/*
 * Runs CMS work on one background thread that lives as long as this object. process queues a
 * request and, if the isProcessing flag was clear, asks the CMS API to connect. onConnect hands
 * the CMSServer to the worker, which drains the queue through handleRequest and then disconnects.
 * The flag is shared by callers, the connection callback and the worker.
 */
package com.amazon.gallery.framework.kindle.cms;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.kindle.cms.CMSClient.CallBackQueueRequest;
import com.amazon.kindle.cms.api.CMSApi;
import com.amazon.kindle.cms.api.CMSServer;
import com.amazon.kindle.cms.api.CommunicationException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CMSRequestProcessor {

    private static final String TAG = CMSRequestProcessor.class.getName();

    private final CMSRequestHandler handler;

    private final InnerConnectionCallback callback = new InnerConnectionCallback();

    private final AtomicBoolean isProcessing = new AtomicBoolean(false);

    /**
     * Holds at most ten pending requests. When it is full, add throws IllegalStateException, and
     * process lets that reach its caller.
     */
    private final BlockingQueue<CallBackQueueRequest> callbackQueue = new ArrayBlockingQueue<CallBackQueueRequest>(10, false);

    private final BlockingQueue<CMSServer> connections =
            new ArrayBlockingQueue<CMSServer>(5, false);

    public CMSRequestProcessor(CMSRequestHandler cmsHandlerObj) {
        this.handler = cmsHandlerObj;
        final Thread myThread = new Thread(new InnerRunnable());
        myThread.setName(TAG);
        myThread.start();
    }

    /**
     * Queues first, then claims the flag. If the flag was already set, a connection is pending or
     * the worker is draining, and that batch picks this request up. A connect failure clears the
     * flag so the next call tries again.
     */
    public final void process(CallBackQueueRequest aRequest) {
        callbackQueue.add(aRequest);
        try {
            if (!isProcessing.getAndSet(true)) {
                handler.api.connect(callback);
            }
        } catch (CommunicationException ce) {
            GLogger.exf(TAG, ce, "Communication Error waking the CMSThread after adding new Callback: %s", aRequest);
            isProcessing.set(false);
        }
    }

    private final class InnerConnectionCallback implements CMSApi.ConnectionCallback {

        @Override
        public final void onConnect(CMSServer cmsServer) {
            GLogger.d(TAG, "Connected to CMS Server.");
            connections.add(cmsServer);
        }
        @Override
        public final void onConnectException(Throwable ex) throws RuntimeException {
            GLogger.ex(TAG, "CMS Connection Exception. ", ex);
            // Clearing the flag lets the next process call connect again; queued requests wait
            // until then.
            isProcessing.set(false);
        }

        @Override
        public final void onDisconnect() {
            GLogger.e(TAG, "CMS connection severed.");
        }
    }

    private final class InnerRunnable implements Runnable {

        @Override
        public final void run() {
            // Never exits. Any error clears the flag, and the thread goes back to waiting for a
            // connection.
            while (true) {
                try {
                    final CMSServer cmsServer = connections.take();

                    GLogger.i(TAG, "Connected to CMS Server.");
                    int numberOfRequests = 0;

                    while (true) {
                        boolean hasRequests = callbackQueue.size() > 0;
                        if (!hasRequests) {
                            // Release the processing flag, then recheck to catch requests queued in the meantime.
                            isProcessing.set(false);
                            // For example, the queue empties, the flag is cleared, then a caller
                            // adds a request. If the caller's getAndSet came first, it saw true
                            // and did not connect, so this getAndSet returns false and the worker
                            // keeps the request. If the caller got false, it has called connect,
                            // so the worker disconnects and handles the request on the next
                            // connection.
                            hasRequests = (callbackQueue.size() > 0) && !isProcessing.getAndSet(true);
                        }
                        if (!hasRequests) {
                            break;
                        }
                        handler.handleRequest(cmsServer, callbackQueue.poll());
                        numberOfRequests++;
                    }

                    GLogger.d(TAG, "Processed %d requests from the queue.", numberOfRequests);
                    try {
                        cmsServer.disconnect();
                        GLogger.i(TAG, "Disconnected from CMS Server.");
                    } catch (IllegalArgumentException iae) {
                        GLogger.wx(TAG, "Could not properly disconnect from CMS Server due to error.", iae);
                    }
                } catch (InterruptedException ie) {
                    GLogger.ex(TAG, "Exception while awaiting CMS connection. ", ie);
                    isProcessing.set(false);
                } catch (Throwable t) {
                    GLogger.ex(TAG, "Unexpected error encountered. ", t);
                    isProcessing.set(false);
                }
            }
        }
    }
}
