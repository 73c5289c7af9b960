package com.amazon.gallery.framework.gallery.lenticular;

public class LenticularViewer { }
