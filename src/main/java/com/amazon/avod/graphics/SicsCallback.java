package com.amazon.avod.graphics;

/**
 * Interface representing a callback of some sort.
 * 
 * @param <T> the kind of argument that this callback takes
 */
public interface SicsCallback<T> {
    
    /**
     * Called whenever you want this callback to be executed.
     */
    void perform();
    
}
