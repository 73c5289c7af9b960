package com.amazon.photos.layout;

import com.amazon.photos.display.gl.GLDrawable;

public class HitTestResult<D extends GLDrawable> {
}
