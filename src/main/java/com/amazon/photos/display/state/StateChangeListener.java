package com.amazon.photos.display.state;

public interface StateChangeListener {
}
