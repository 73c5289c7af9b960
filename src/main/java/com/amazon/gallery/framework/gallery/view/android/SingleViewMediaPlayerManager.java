package com.amazon.gallery.framework.gallery.view.android;

public class SingleViewMediaPlayerManager { }
