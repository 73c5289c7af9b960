// Stand-in for an Amazon Insights variation (com.amazon.insights): the default variation, whose
// variables are unset: a boolean reads false and a string null.
package com.amazon.insights;

public class Variation {

    public boolean getVariableAsBoolean(final String name) {
        return false;
    }

    public String getVariableAsString(final String name) {
        return null;
    }
}
