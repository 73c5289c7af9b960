package com.amazon.gallery.framework.gallery.actions;

public interface ViewDescriptorAction { }
