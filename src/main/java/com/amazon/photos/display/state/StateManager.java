package com.amazon.photos.display.state;

public class StateManager {
}
