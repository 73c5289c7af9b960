/*
 * A relative layout that wraps a thumbnail ImageView. Callers can set a drawable and show it, set
 * a drawable without changing its visibility, or clear the image, which also hides the view. The
 * reported width and height are fixed at 100 by 100.
 */
package com.amazon.gallery.framework.screensaver.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.photos.R;

public class CoverPhoto extends RelativeLayout {
    private int imageHeight = 100;
    private int imageWidth = 100;
    private ImageView image;

    public CoverPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The thumbnail is looked up only after inflation completes, so every image method needs
        // the layout to have been inflated from XML first.
        this.image = (ImageView) findViewById(R.id.cover_photo_thumbnail);
    }

    public void setImage(Drawable d) {
        this.image.setImageDrawable(d);
        this.image.setVisibility(View.VISIBLE);
    }

    public void setImageWithoutShowing(Drawable d) {
        this.image.setImageDrawable(d);
    }

    public final void clearImage() {
        this.image.setImageDrawable(null);
        this.image.setVisibility(View.GONE);
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public int getImageHeight() {
        return this.imageHeight;
    }
}
