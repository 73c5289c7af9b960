package com.amazon.gallery.framework.gallery.share;

public class MediaItemContentProvider { }
