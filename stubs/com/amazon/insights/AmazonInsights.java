// Stand-in for the Amazon Insights analytics and A/B testing SDK (com.amazon.insights): records
// nothing and runs no experiments, so every project answers with its default variation.
package com.amazon.insights;

public class AmazonInsights {

    private final ABTestClient abTestClient = new ABTestClient();

    public ABTestClient getABTestClient() {
        return abTestClient;
    }
}
