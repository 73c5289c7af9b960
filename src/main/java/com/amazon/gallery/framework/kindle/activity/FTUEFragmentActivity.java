package com.amazon.gallery.framework.kindle.activity;

public class FTUEFragmentActivity {}
