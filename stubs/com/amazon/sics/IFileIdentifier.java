// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** Names an image file of the cache; identifiers of the same file are equal. */
public interface IFileIdentifier {
    String getFilename();
}
