package com.amazon.photos.layout;

import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.model.Metadata;

public abstract class AbstractLayout<M extends Metadata, D extends GLDrawable> {
    public enum ViewPosition {
        CENTER
    }
}
