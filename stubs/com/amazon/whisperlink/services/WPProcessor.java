// Stands in for the WhisperLink SDK's service contract (com.amazon.whisperlink.services.WPProcessor):
// what the platform asks of a service that an app offers.
package com.amazon.whisperlink.services;

import org.apache.thrift.TProcessor;

public interface WPProcessor {
    String getSid();

    /**
     * Called after onServerStart; the processor serves the service's calls.
     */
    TProcessor createProcessor();

    Object getProcessorImpl();

    boolean isDataProvider();

    void onServerStart();

    void onServerStop();
}
