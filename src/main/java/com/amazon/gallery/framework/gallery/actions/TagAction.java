package com.amazon.gallery.framework.gallery.actions;

public abstract class TagAction { }
