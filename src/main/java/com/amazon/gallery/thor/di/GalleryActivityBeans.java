package com.amazon.gallery.thor.di;

public class GalleryActivityBeans extends com.amazon.gallery.foundation.utils.di.BeanFactory {}
