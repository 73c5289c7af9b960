// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/**
 * The threading model a cache is configured with. This stand-in decodes on its own worker thread
 * and calls observers on the main thread whatever model is given.
 */
public interface ISicsThreadingModel {
}
