package com.amazon.photos;

/**
 * Debugging aids of the scope. The debug menu of PhotoViewActivity reaches its actions directly;
 * this object only marks that the scope carries them.
 */
public class Debug {
}
