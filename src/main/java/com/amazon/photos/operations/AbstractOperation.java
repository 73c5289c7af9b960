package com.amazon.photos.operations;

public abstract class AbstractOperation {
    public enum MenuItemState {
        SHOW, HIDE
    }

}
