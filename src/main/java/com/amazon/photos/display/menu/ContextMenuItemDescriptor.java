package com.amazon.photos.display.menu;

public class ContextMenuItemDescriptor {
}
