package com.amazon.photos.display.views;

public abstract class PhotoChrome implements com.amazon.photos.display.state.StateChangeListener {
}
