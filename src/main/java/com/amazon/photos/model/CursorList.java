package com.amazon.photos.model;

import java.util.List;

/**
 * A List<T> and a CursorModel.
 */
public interface CursorList<T> extends CursorModel, List<T> {
}
