/*
 * Base for overlays that turn children of an inflated view into texture resources. layout() finds
 * or inflates a view sized to the bounds, caching it by size and layout type in a map the caller
 * supplies. It then calls the subclass's addComponentsToResultSet, which appends
 * ViewTextureResource entries for chosen child ids to the list that layout returns. Subclasses
 * supply the layout resource and can turn off the video duration text.
 */
package com.amazon.gallery.framework.gallery.view.overlay;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.amazon.gallery.foundation.gfx.SharedTextView;
import com.amazon.gallery.foundation.gfx.texture.SharedTextViewTextureResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureResource;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class CommonOverlayLayout {
    public static Typeface DEFAULT_TYPEFACE;
    protected final Context context;
    private final Map<String, View> inflatedViewCache;
    protected final LayoutType layoutType;
    /**
     * Each layout call appends to this one collection, and the same collection is returned.
     */
    protected final Collection<ViewTextureResource> list;

    protected abstract void addComponentsToResultSet(View view);

    protected abstract int getOverlayViewId();

    public CommonOverlayLayout(Context context, Map<String, View> inflatedViewLookup, LayoutType type) {
        this.context = context;
        this.inflatedViewCache = inflatedViewLookup;
        this.layoutType = type;
        this.list = new ArrayList<>();
    }

    public final synchronized Collection<ViewTextureResource> layout(RectF bounds) {
        // The key truncates while measuring rounds: bounds of 200.7 by 150.2 give key 200_150_
        // plus the layout type, but are measured at 201 by 150.
        String key = Integer.toString((int) bounds.width()) + "_" + Integer.toString((int) bounds.height()) + "_" + this.layoutType.toString();
        View overlayView = this.inflatedViewCache.get(key);
        if (overlayView == null) {
            overlayView = View.inflate(this.context, getOverlayViewId(), null);
            if (overlayView != null) {
                overlayView.measure(View.MeasureSpec.makeMeasureSpec(Math.round(bounds.width()), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.round(bounds.height()), View.MeasureSpec.EXACTLY));
                // Measuring with EXACTLY and laying out at the origin gives the children the
                // positions used by the components added below.
                overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());
            }
            this.inflatedViewCache.put(key, overlayView);
        }
        addComponentsToResultSet(overlayView);
        return this.list;
    }

    protected final void addComponentToResultSet(int resourceId, boolean condition, View parentView) {
        // The default cache id is "view" plus the resource id, shared by every overlay that uses
        // that id.
        addComponentToResultSet(resourceId, condition, parentView, "view" + resourceId);
    }

    private void addComponentToResultSet(int resourceId, boolean condition, View parentView, String cacheId) {
        if (condition) {
            this.list.add(new ViewTextureResource(parentView.findViewById(resourceId), cacheId));
        }
    }

    protected final void addVideoDurationOverlay(MediaItem mediaItem, View parentView) {
        // The play badge is always added, with a cache id that includes the layout type.
        addComponentToResultSet(R.id.playVideoBadge, true, parentView, "videoBadge2131558710" + this.layoutType.toString());
        if (showVideoDuration()) {
            String duration;
            long videoDurationSeconds = ((Video) mediaItem).getDuration() / 1000L;
            // 3725000 ms gives 3725 s, at least an hour, so the text is 01:02:05; 125 s gives
            // 02:05.
            if (videoDurationSeconds >= 3600L) {
                duration = String.format("%02d:%02d:%02d", Long.valueOf(videoDurationSeconds % 86400L / 3600L), Long.valueOf(videoDurationSeconds % 3600L / 60L), Long.valueOf(videoDurationSeconds % 60L));
            } else {
                duration = String.format("%02d:%02d", Long.valueOf(videoDurationSeconds % 3600L / 60L), Long.valueOf(videoDurationSeconds % 60L));
            }
            // The cache id includes the formatted text, so videos with the same duration and
            // layout type share one key.
            this.list.add(new SharedTextViewTextureResource((SharedTextView) parentView.findViewById(R.id.videoDuration), "dur:" + duration + this.layoutType.toString(), duration));
        }
    }

    protected boolean showVideoDuration() {
        return true;
    }
}
