/*
 * Three display modes for a set of items: grid, list and feature.
 */
package com.amazon.photos.display;

/**
 * The ways a set of items is shown; text drawn for each of them is cached apart.
 */
public enum ViewToggle {
    GRID_VIEW, LIST_VIEW, FEATURE_VIEW
}
