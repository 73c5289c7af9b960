package com.amazon.photos.display.state.viewstatechangerequest;

public abstract class StateChangeRequest {
}
