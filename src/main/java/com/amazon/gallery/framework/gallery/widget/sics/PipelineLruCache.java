/*
 * LRU cache that maps an adapter item to its image-processing pipeline. It keeps the factory that
 * CachePolicy uses when an item has no entry, and it cancels a pipeline when the cache pushes it
 * out to make room.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.support.v4.util.LruCache;

import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipelineFactory;

public final class PipelineLruCache<T> extends LruCache<T, ImageProcessPipeline> {
  final ImageProcessPipelineFactory pipelineFactory;

  public PipelineLruCache(int numColumns, ImageProcessPipelineFactory pipelineFactory) {
    // LruCache counts each entry as size 1 by default, so 4 columns allow 12 pipelines.
    super(numColumns * 3);
    this.pipelineFactory = pipelineFactory;
  }

  @Override
  protected final void entryRemoved(boolean evicted, T key, ImageProcessPipeline oldValue, ImageProcessPipeline newValue) {
    // Only an eviction cancels the old pipeline. An explicit remove or a put that swaps in a
    // different pipeline leaves the old one running. A put of the same instance raises a debug
    // assertion instead.
    if (newValue != oldValue) {
      if (evicted) {
        oldValue.cancel();
      }
    } else {
      DebugAssert.assertMsg("Programming Error, insert same Pipeline: " + newValue);
    }
  }
}
