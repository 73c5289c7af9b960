package com.amazon.photos.display.state.viewstatechangerequest;

public class NavigateBackwardStateChangeRequest extends StateChangeRequest {
}
