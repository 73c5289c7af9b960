// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** The log level of a cache: with Info, each image step is logged. */
public enum SicsLogLevel {
    Info
}
