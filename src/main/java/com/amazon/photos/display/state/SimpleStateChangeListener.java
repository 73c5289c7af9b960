package com.amazon.photos.display.state;

public abstract class SimpleStateChangeListener implements StateChangeListener {
}
