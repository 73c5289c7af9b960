package com.amazon.gallery.framework.gallery.actions;

public class DeleteAction { }
