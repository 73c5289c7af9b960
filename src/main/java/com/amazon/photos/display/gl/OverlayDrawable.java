package com.amazon.photos.display.gl;

public class OverlayDrawable {
}
