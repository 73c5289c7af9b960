package com.amazon.gallery.framework.kindle.activity;

public abstract class CollectionListActivity extends GridActivity<com.amazon.gallery.framework.model.tags.Tag> { public CollectionListActivity(GridActivityParams p){super(p);} }
