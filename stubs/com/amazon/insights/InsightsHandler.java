// Stand-in for the Amazon Insights request handle (com.amazon.insights): its result is ready, so
// a callback is called as soon as it is set.
package com.amazon.insights;

public class InsightsHandler<T> {

    private final T result;

    InsightsHandler(final T result) {
        this.result = result;
    }

    public void setCallback(final InsightsCallback<T> callback) {
        callback.onComplete(result);
    }
}
