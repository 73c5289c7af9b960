// Stand-in for the Amazon Insights A/B test client (com.amazon.insights): no experiment runs, so
// each project gets its default variation, at once.
package com.amazon.insights;

public class ABTestClient {

    /**
     * The project names are ignored in this stub; the Amazon Insights client asks for the
     * variations of exactly the named projects.
     */
    public InsightsHandler<VariationSet> getVariations(final String... projectNames) {
        return new InsightsHandler<VariationSet>(new VariationSet());
    }
}
