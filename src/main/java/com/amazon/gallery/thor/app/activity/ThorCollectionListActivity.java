package com.amazon.gallery.thor.app.activity;

public class ThorCollectionListActivity {}
