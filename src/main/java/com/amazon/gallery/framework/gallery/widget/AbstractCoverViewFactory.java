/*
 * Base for cover-view builders: subclasses implement createCoverView and call addImageView to put
 * a center-cropped image, sized to the album image dimensions, into their container. A typeface
 * passed to setTypeface sits in a static field that every subclass shares.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.photos.R;

/**
 * Abstract Factory class intended for creating a variety of Cover Views
 * In 'createCoverView' method, implement as you see fit to create the View.
 */
public abstract class AbstractCoverViewFactory implements CoverViewInterface {
    /**
     * Adds the image as the container's next child and stores it in holder.imageView, so callers
     * reach it through the holder rather than searching the view tree.
     */
    protected static void addImageView(Context context, ViewGroup coverView, ViewHolder holder) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Resources res = context.getResources();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_WIDTH), res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_HEIGHT));
        imageView.setLayoutParams(params);

        coverView.addView(imageView);
        holder.imageView = imageView;
    }

    /**
     * Null means labels keep their default typeface, since TagCoverViewFactory applies it only
     * when set.
     */
    static Typeface tf;
    private static int textSize = -1;
    /**
     * -1 means the height has not been read yet; TagCoverViewFactory reads it once and caches it
     * here.
     */
    static int textHeight = -1;
    private static int textSideMargin = -1;

    public static void setTypeface(Typeface typeface) {
        tf = typeface;
    }
}
