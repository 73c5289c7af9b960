package com.amazon.gallery.framework.gallery.lenticular;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FadingImageView extends ImageView {
    /** Bitmaps to use to crossfade */
    private BitmapDrawable[] mThumbs;

    public FadingImageView(Context context) {
        super(context);
    }
    public FadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets a bitmap for the ImageView and fades if there was a bitmap there previously.
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored. A bitmap equal to the current one by sameAs (same size, config
        // and pixels) does not restart the fade.
        if (bitmap == null || (mThumbs != null && bitmap.sameAs(mThumbs[1].getBitmap()))) {
            return;
        }
        // With no earlier bitmap there is nothing to fade from, so the first one is shown
        // directly.
        if (mThumbs == null) {
            mThumbs = new BitmapDrawable[2];
            mThumbs[1]  = getBitmapDrawble(bitmap);
            setImageDrawable(mThumbs[1]);
        } else {
            mThumbs[0] = mThumbs[1];
            mThumbs[1] = getBitmapDrawble(bitmap);

            // This fades from slot 0 to slot 1 over 500 ms.
            TransitionDrawable transition = new TransitionDrawable(mThumbs);
            setImageDrawable(transition);
            transition.startTransition(500);
        }
    }

    /**
     * Creates a bitmap drawable with the resources of the system
     * @param bitmap
     * @return
     */
    private BitmapDrawable getBitmapDrawble(Bitmap bitmap) {
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }
}
