package com.amazon.gallery.framework.gallery.widget;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipeline;
import com.amazon.gallery.framework.gallery.widget.sics.SicsImageCallback;

/**
 * A ViewHolder used by Grid objects. It defines the set of Views that make up a
 * grid item.
 *
 * @param <T> The type of the {@link com.amazon.gallery.framework.gallery.widget.pipeline.ImageProcessPipelineContext}
 *            that supplies the image.
 */
public class ViewHolder<T> implements SicsImageCallback {
    /**
     * The TAG value for this class.
     */
    public static final String TAG = ViewHolder.class.getName();
    /**
     * The {@link android.widget.ImageView} object that will display the photo.
     */
    public ImageView imageView;
    /**
     * The badges displayed over the grid item.
     */
    public GalleryBadgeableCoverView badges;
    /**
     * A {@link android.widget.TextView} object used to display text associated with the cover.
     */
    public TextView textView;
    /**
     * The {@link ImageProcessPipeline} object that is currently applying to {@link #imageView}.
     */
    public ImageProcessPipeline<T> pipeline;
    /**
     * A {@link View} object used by video grid item layout to display play icon.
     */
    public View videoPlayOverlay;
    /**
     * Whether this view holder is currently loading an image or not.
     */
    private boolean isLoading = true;
    /**
     * The uptime millis timestamp when the image on this holder was swapped with a placeholder.
     */
    private long placeHolderTimestamp = 0;
    /**
     * The fade-in animation used to smooth the transition from placeholder to image.
     */
    private final Animation alphaAnim;
    /**
     * The {@link PlaceHolderHelper} object that is the source of the placeholder images.
     */
    private final PlaceHolderHelper placeHolderHelper;

    /**
     * Constructor used to hold image and textView objects used by grid items.
     * @param placeHolderHelper The {@link PlaceHolderHelper} object that this View Holder should use to get
     *                          place holder views.
     */
    public ViewHolder(PlaceHolderHelper placeHolderHelper) {
        // One Animation instance is reused for every load, so it is reset before each start
        // instead of being recreated. It fades from fully transparent to opaque over 250 ms.
        this.placeHolderHelper = placeHolderHelper;
        alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(250);
    }

    /**
     * Stops listening to the pipeline currently attached to this holder, if any.
     */
    public final void detachFromCurrentPipeline() {
        // Only the callback is removed. The pipeline field keeps its value until the caller
        // assigns a new one.
        if (pipeline != null) {
            pipeline.removeCallback(this);
        }
    }

    /**
     * Called via the SicsImageCallback by the ImageProcessPipeline when an image has been loaded.
     *
     * @param drawable The {@link Drawable} object that equates to the image that should be showing.
     */
    @Override
    public final void onImageLoaded(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        // Any fade still running from an earlier load is stopped first, so a new fade never starts
        // on top of it.
        stopExistingAnimation();
        long now = SystemClock.uptimeMillis();
        // The image fades in only when it replaces a placeholder that has been visible for more
        // than 200 ms. Example: unloaded at 1000 ms and loaded at 1150 ms gives 150 ms, so it
        // appears at once; loaded at 1300 ms, it fades. An image reloaded while isLoading is false
        // never fades.
        if (isLoading && now - placeHolderTimestamp > 200) {
            alphaAnim.reset();
            imageView.startAnimation(alphaAnim);
        }
        // This timestamp is only read while isLoading is true, so the value written here is
        // overwritten by the next unload before it matters.
        placeHolderTimestamp = now;
        isLoading = false;
        TimeTracker.log("ViewHolder.onImageLoaded");
    }

    /**
     * Called via the SicsImageCallback by the ImageProcessPipeline when an image has been unloaded.
     */
    @Override
    public final void onImageUnloaded() {
        // An unfinished fade must not keep playing over the placeholder.
        stopExistingAnimation();
        placeHolderHelper.setPlaceHolder(imageView);
        placeHolderTimestamp = SystemClock.uptimeMillis();
        isLoading = true;
    }

    /**
     * clearAnimation detaches the animation from the view, and cancel also stops the shared
     * Animation object itself.
     */
    private void stopExistingAnimation() {
        imageView.clearAnimation();
        alphaAnim.cancel();
    }

    /**
     * Called via the SicsImageCallback by the ImageProcessPipeline when an error has occurred.
     *
     * @param identifier A set of image identifiers to describe the object that failed to load.
     * @param ex         The {@link Exception} that was thrown.
     */
    @Override
    public final void onImageError(String identifier, Exception ex) {
        //  Log the error.
        GLogger.ex(TAG, identifier, ex);
    }

    /**
     * Gets whether this view holder is currently loading an image.
     * @return true, if an image is being loaded, otherwise false.
     */
    public final boolean isLoading() {
        return isLoading;
    }
}
