/*
 * Keeps released bitmaps grouped by size so acquire can reuse one of matching width and height,
 * creating a new ARGB_8888 bitmap otherwise. A size-bounded cache of recently released bitmaps
 * drives eviction: when it drops an entry, its listener removes that bitmap from the pool as well.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Bitmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

/**
 * Class used to get and release {@link android.graphics.Bitmap} instances.
 */
public final class BitmapPool {

    /**
     * Maps a size key to free bitmaps; compound steps lock on this synchronized view, which serves
     * as its own mutex.
     */
    final ListMultimap<Integer, Bitmap> bitmaps;
    private final Cache<Integer, Bitmap> bitmapCache;
    private final int NUM_TO_CACHE = 10;

    public BitmapPool(){
        ListMultimap<Integer, Bitmap> outlist = LinkedListMultimap.create();
        // wrap in a synchronized view
        this.bitmaps = Multimaps.synchronizedListMultimap(outlist);
        bitmapCache=  CacheBuilder.newBuilder()
                .maximumSize(NUM_TO_CACHE)
                .removalListener(new RemovalListener<Integer, Bitmap>() {
                    @Override
                    public void onRemoval(RemovalNotification<Integer, Bitmap> notification) {
                        synchronized (bitmaps) {
                            Bitmap bm = notification.getValue();
                            // Removing a bitmap that acquire has already taken leaves the pool
                            // unchanged.
                            bitmaps.remove(BitmapPool.getKey(bm.getWidth(),bm.getHeight()), bm);

                        }
                    }
                })
                .build();
    }

    /**
     * acquire a bitmap with the specified expected size
     *
     * @param width
     * @param height
     * @return a bitmap could be no available, in that case, it will create one
     */
    public final Bitmap acquire(int width, int height) {
        int key = getKey(width, height);
        Bitmap bitmap = null;
        synchronized (bitmaps) {
            if (bitmaps.containsKey(key)) {
                // get the first available one
                bitmap = bitmaps.get(key).get(0);
                bitmaps.remove(key, bitmap);
            }
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    public final  void release(Bitmap bitmap){
        if (bitmap == null) return;
        int key = getKey(bitmap.getWidth(), bitmap.getHeight());
        synchronized (bitmaps){
            // Entries are keyed by hashCode, and once about ten are held, older ones are evicted,
            // pulling them from the pool too.
            bitmapCache.put(bitmap.hashCode(), bitmap);
            bitmaps.put(key,bitmap);

        }
    }

    static int getKey(int width, int height) {
        // Cantor pairing of width and height, so different sizes get different keys: 3x2 gives
        // 0.5*5*6+2 = 17, and 2x3 gives 18.
        return (int) (0.5 * (width + height) * (width + height + 1) + height);
    }
}
