/*
 * A bean factory that adds no members, passed where a screen needs one.
 */
package com.amazon.gallery.framework.kindle;

public class EmptyBeanFactory extends com.amazon.gallery.foundation.utils.di.BeanFactory {}
