// Stand-in for the Amazon Insights callback (com.amazon.insights): told the result of a request.
package com.amazon.insights;

public abstract class InsightsCallback<T> {

    public abstract void onComplete(T result);
}
