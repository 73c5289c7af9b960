/*
 * Contract for testing whether a given item is selected.
 */
package com.amazon.gallery.framework.gallery.cab;

public interface SelectionChecker<T> {
    boolean isSelected(T t);
}
