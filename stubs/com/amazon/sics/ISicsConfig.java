// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** A cache's settings, made by {@link SicsConfigs.Builder}. */
public interface ISicsConfig {
    String getName();

    /** @return how many images the cache holds decoded (Available) at once */
    int getACacheSize();
}
