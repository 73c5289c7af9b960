// Stand-in for an Amazon Insights variation (com.amazon.insights): the default variation, whose
// variables are unset: a boolean reads false and a string null. The method names carry the
// suffixes under which the app calls them.
package com.amazon.insights;

public class Variation {

    public boolean getVariableAsBoolean$505cbf47(final String name) {
        return false;
    }

    public String getVariableAsString$7157d249(final String name) {
        return null;
    }
}
