/*
 * Draws one media item as a textured tile, with an overlay built from its focus state and layout
 * type. Texture requests are sized so they never exceed the media's own resolution. The current
 * texture's key is kept in the texture library's visible set while the drawable is visible and is
 * removed when it is hidden, destroyed or retextured; those updates are synchronized on the
 * drawable. Graying out for multi-select fixes brightness at 0.5 and blocks later brightness and
 * alpha changes until selection is enabled again. getDescription builds a readable summary with
 * type, date and size or duration.
 */
package com.amazon.gallery.framework.gallery;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.TextureHashKey;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.foundation.gfx.drawable.TiledImageDrawable;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;
import com.amazon.gallery.foundation.materials.Tex2dAlpha1Material;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.gallery.gfx.Tex2dShadowMaterial;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectable;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.Video;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.TimeZone;

public abstract class MediaItemDrawable extends TiledImageDrawable implements LayoutItem, MultiSelectable {
    private static final String TAG = MediaItemDrawable.class.getName();
    /**
     * Uses a 12-hour clock with an AM/PM marker, always in UTC.
     */
    private static final DateFormat DATE_FORMAT;
    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Set once the first real texture arrives, after which the media orientation has been applied.
     */
    private boolean realTextureHasBeenSet = false;
    private TextureHashKey hashKey = null;
    /**
     * Focus kinds currently held; the overlay factory receives this set.
     */
    private EnumSet<FocusType> focusList = EnumSet.noneOf(FocusType.class);
    private final MediaItem mediaItem;
    private final Asset.AssetType assetType;
    protected LayoutType layoutType;
    private OverlayFactory overlayFactory;
    private boolean isGrayout;

    protected static final long MILLISECOND = 1000L;
    protected static final long SECOND_TO_MINUTES = 60L;

    public MediaItemDrawable(MediaItem mediaItem, Asset.AssetType assetType, TextureSource textureSource,
            TextureResource textureResource) {
        this.mediaItem = mediaItem;
        this.assetType = assetType;
        // The default material; enableShadow replaces it.
        material = new Tex2dAlpha1Material();
        setTextureSources(textureSource, textureResource);
        doVerticalFlip();
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public final void setHighlight(boolean highlight) {
        setImageHighlight(highlight);
    }

    @Override
    public void setRect(RectF spot) {
        // The overlay is invalidated only the first time dimensions are set, so it is built
        // against a real size. The rect becomes a centre and a size, e.g. left 10, top 20, right
        // 110, bottom 70 gives position (60, 45) and 100 × 50.
        boolean needsInvalidate = !hasDimensionsSet;
        setPos(spot.left + (spot.width() / 2f), spot.top + (spot.height() / 2f), 0);
        setDimensions(spot.width(), spot.height());
        if (needsInvalidate) {
            invalidateOverlayDrawable();
        }
    }

    @Override
    public int getContentWidth() {
        return mediaItem.getWidth();
    }

    @Override
    public int getContentHeight() {
        return mediaItem.getHeight();
    }

    @Override
    public final void loadTexture(LoadReason loadReason) {
        // Preloading happens only while the texture is unloaded. A normal load raises the job
        // priority and requests a sized texture. Any other reason does nothing.
        switch (loadReason) {
            case FOR_PRELOAD:
                if (isTextureUnloaded()) {
                    preloadTexture();
                }
                break;
            case NORMAL_LOAD:
                loadTexturePriority = TextureJobPriorityInterface.Priority.LOAD;
                requestForTexture(false);
                break;
        }
    }

    /**
     * Swaps the material set in the constructor for the shadow material, which needs alpha
     * blending.
     */
    public final void enableShadow() {
        material = new Tex2dShadowMaterial(this);
        setAlphaEnabled();
    }

    @Override
    public final void setFocus(boolean focus) {
        setFocus(focus, FocusType.NAVIGATION.type());
    }

    @Override
    public final void setFocus(boolean focus, int focusType) {
        // An unknown focusType code throws from FocusType.valueOf before the set changes.
        // Invalidating the overlay makes it rebuild with the new focus set.
        if (focus) {
            focusList.add(FocusType.valueOf(focusType));
        } else {
            focusList.remove(FocusType.valueOf(focusType));
        }
        invalidateOverlayDrawable();
    }
    @Override
    public final void onVisible() {
        super.onVisible();
        synchronized (this) {
            if (hashKey != null) {
                TextureLibrary.getInstance().addToVisibleTextures(hashKey);
            }
        }
    }

    @Override
    public final void onHidden() {
        super.onHidden();
        synchronized (this) {
            if (hashKey != null) {
                TextureLibrary.getInstance().removeFromVisibleTextures(hashKey);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The key is removed before the base class destroys the drawable.
        synchronized (this) {
            if (hashKey != null) {
                TextureLibrary.getInstance().removeFromVisibleTextures(hashKey);
            }
        }
        super.onDestroy();
    }

    @Override
    public void draw(GfxRenderer renderer) {
        super.draw(renderer);
        if (isVisible()) {
            drawOverlayDrawable(renderer);
        }
    }

    @Override
    public final void setTexture(Texture texture) {
        // Orientation is applied before the base class takes the texture.
        setOrientation(texture);
        super.setTexture(texture);
        // The old key is dropped from the visible set before the new key is built from the
        // texture's key, width and height. The new key is registered only if the drawable is
        // visible, so the library's set matches what is on screen.
        synchronized (this) {
            if (hashKey != null) {
                TextureLibrary.getInstance().removeFromVisibleTextures(hashKey);
            }
            hashKey = new TextureHashKey(texture.getKey(), texture.getWidth(), texture.getHeight());
            if (isVisible()) {
                TextureLibrary.getInstance().addToVisibleTextures(hashKey);
            }
        }
    }

    public void setOrientation(Texture textureBeingRequested) {
        // Only the first texture that is not the unloaded placeholder applies the media
        // orientation; later calls do nothing.
        if (textureBeingRequested != GfxUtils.getUnloadedTexture() && !realTextureHasBeenSet) {
            setOrientation(mediaItem.getOrientation());
            realTextureHasBeenSet = true;
        }
    }

    @Override
    protected boolean isImageRotated() {
        // we do not know if the image was rotated until we have the real texture,
        // so if it's not been set, never return rotated
        return realTextureHasBeenSet &&
                (mediaItem.getOrientation() == 90 || mediaItem.getOrientation() == 270);
    }

    @Override
    public final int getOrientation() {
        // A null media item, as in the empty drawable, reports 0.
        return mediaItem != null ? mediaItem.getOrientation() : 0;
    }

    @Override
    public final void requestForTexture() {
        requestForTexture(false);
    }

    @Override
    public void requestForTexture(boolean retry) {
        // The texture source and resource must have been set, normally in the constructor.
        if (!isTextureSourcesSet) {
            throw new RuntimeException("ImageDrawable needs textureSource and textureResource to be set before async job.");
        }

        int width = (int) getWidth();
        int height = (int) getHeight();
        // The ratio compares the media's size with the larger side of the drawable; if the sides
        // are equal, height is used. For a 400 × 300 drawable and 200 × 150 media the ratio is
        // 0.5, so 200 × 150 is requested. For 4000 × 3000 media the ratio is 10, so the drawable's
        // own 400 × 300 is kept. A zero side gives an infinite or NaN ratio, which fails the < 1
        // test and leaves the size unchanged.
        float percent;
        if (width > height) {
            percent = (float) mediaItem.getWidth() / width;
        } else {
            percent = (float) mediaItem.getHeight() / height;
        }

        if (percent < 1) {
            width = (int) Math.floor(width * percent);
            height = (int) Math.floor(height * percent);
        }

        String mediaItemShape = "mediaItem [" + mediaItem.getWidth() + ", " + mediaItem.getHeight() + "]";
        requestDesiredSizeTexture(retry, width, height);
    }

    @Override
    public void requestDesiredSizeTexture(boolean retry, int width, int height) {
        // The overlay, if there is one, is asked for its texture at the same time as the image.
        super.requestDesiredSizeTexture(retry, width, height);

        if (overlayDrawable != null) {
            overlayDrawable.requestForTexture();
        }
    }

    @Override
    public final void setTextureBrightness(float brightness) {
        // While grayed out, brightness and alpha changes are dropped, so the 0.5 set by
        // disableMultiSelection remains.
        if (!isGrayout) {
            super.setTextureBrightness(brightness);
        }
    }

    @Override
    public final void setAlpha(float alpha) {
        if (!isGrayout) {
            super.setAlpha(alpha);
        }
    }

    public final void setOverlayFactory(OverlayFactory overlayFactory, LayoutType layoutType) {
        this.overlayFactory = overlayFactory;
        this.layoutType = layoutType;
    }

    @Override
    public String toString() {
        return MediaItemDrawable.class.getSimpleName() + ":" + mediaItem.getObjectId().toString();
    }

    @Override
    protected CompositeSourcedDrawable createOverlayDrawable(RectF parentRect) {
        return (overlayFactory == null) ? CompositeSourcedDrawable.EMPTY : overlayFactory.getOverlay(mediaItem,
                parentRect,
                layoutType,
                focusList);
    }

    @Override
    public final boolean isMultiSelectAllowed() {
        return !isGrayout;
    }

    /**
     * Lifts the gray out: the item shows at full brightness and can be selected again.
     */
    @Override
    public final void enableMultiSelection() {
        // The flag is cleared first; otherwise setTextureBrightness would drop the full-brightness
        // value.
        isGrayout = false;
        setTextureBrightness(1.0f);
    }

    /**
     * Grays the item out; it keeps that brightness and cannot be selected until enabled.
     */
    @Override
    public final void disableMultiSelection() {
        // Brightness is set before the flag, because once the flag is set, setTextureBrightness
        // ignores the call.
        setTextureBrightness(0.5f);
        isGrayout = true;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();

        String type = "Unknown type";
        String details = "";
        // A photo wider than it is tall is called Landscape; a square one is called Portrait.
        // Video duration comes from milliseconds, e.g. 3 725 000 ms gives 3725 s, 62 min and 1 h,
        // which reads "Duration 1 hours 2 minutes 5 seconds". Hours or minutes that are zero are
        // left out, but seconds always appear. Other types keep "Unknown type" and empty details.
        switch (mediaItem.getType()) {
            case PHOTO:
                type = "Photo, ";
                details = mediaItem.getWidth() > mediaItem.getHeight() ? "Landscape" : "Portrait";
                break;
            case VIDEO:
                type = "Video, ";
                long durationSec = ((Video)mediaItem).getDuration() / MILLISECOND;
                long durationMin = durationSec / SECOND_TO_MINUTES;
                long durationHour = durationMin / SECOND_TO_MINUTES;
                long remainingMin = durationMin - (durationHour * SECOND_TO_MINUTES);
                details = "Duration " + (durationHour > 0 ? durationHour + " hours " : "") +
                        (remainingMin > 0 ? remainingMin + " minutes " : "") +
                        (durationSec - (durationMin * SECOND_TO_MINUTES)) + " seconds";
                break;
        }
        sb.append(type);

        // A creation time of 0 counts as having no date.
        if (mediaItem.getDateCreatedMs() != 0) {
            String date = DATE_FORMAT.format(mediaItem.getDateCreatedMs());
            sb.append(date).append(", ");
        } else {
            sb.append("No date, ");
        }

        sb.append(details);
        return sb.toString();
    }

    /**
     * Builds the overlay against the drawable's current bounds.
     */
    public final CompositeSourcedDrawable createOverlayDrawable() {
        RectF rect = new RectF();
        getRect(rect);

        return createOverlayDrawable(rect);
    }

    /**
     * Replaces the overlay directly, without using the overlay factory.
     */
    public final void setOverlayDrawable(CompositeSourcedDrawable overlayDrawable) {
        this.overlayDrawable = overlayDrawable;
    }
}
