// Stand-in for the Amazon Insights variation set (com.amazon.insights): the variation of each
// project, here always the default one.
package com.amazon.insights;

public class VariationSet {

    public Variation getVariation(final String projectName) {
        return new Variation();
    }
}
