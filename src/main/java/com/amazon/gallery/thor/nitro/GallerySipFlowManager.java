/*
 * Connects a view of media item tiles to the stylus sip flow. The view is registered with
 * SipHelper; a hover gives a heat zone over the tile under the pen, and a sip on a tile starts an
 * asynchronous clipboard copy of that tile's media item. The isEnabled flag is set from view state
 * changes and gates both the hover and sip paths, so they act only while the view shows no single
 * media item. Tiles are found through the VirtualViewInterface: a point maps to a virtual view id,
 * and the id maps to a drawable and a rectangle. Only MediaItemDrawable tiles are acted on.
 */
package com.amazon.gallery.thor.nitro;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;

import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.ui.layout.VirtualViewInterface;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.actions.PrepareMediaItemsHelper;
import com.amazon.gallery.framework.gallery.share.ShareStore;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.model.media.MediaItemUtil;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.sipflow.HeatZoneHandler;
import com.amazon.sipflow.SipFlowHandler;
import com.amazon.sipflow.SipFlowResult;
import com.amazon.sipflow.SipHelper;

public class GallerySipFlowManager extends NoOpViewStateListener implements ViewStateListener, OnHoverEventProvider,
        HeatZoneHandler, SipFlowHandler{

    private static final String TAG = GallerySipFlowManager.class.getName();
    /**
     * Optional listener; when set, it is told of every hover, whether or not the sip flow is
     * enabled.
     */
    private NitroOnHoverListener nitroOnHoverListener;

    private final Activity activity;
    private final VirtualViewInterface virtualManager;
    private final DiskStore diskStore;
    private final NetworkConnectivity networkConnectivity;

    private final PrepareMediaItemsHelper prepareHelper;
    private final AmazonClipboardManager clipboardManager;

    /**
     * Scratch rectangles for the sip result, reused across callbacks instead of allocated on each
     * call; sipRect is the object handed to SipHelper as the final destination.
     */
    private final RectF sipRectF = new RectF();
    private final Rect sipRect = new Rect();

    /**
     * Scratch rectangles for hover; the same hoverRect instance goes into every heat zone
     * returned, so its bounds change on the next hover.
     */
    private final RectF hoverRectF = new RectF();
    private final Rect hoverRect = new Rect();

    /**
     * Starts false, so nothing reacts to the pen until the first onViewStateChange reports a view
     * without a single media item.
     */
    private boolean isEnabled = false;

    public GallerySipFlowManager(VirtualViewInterface virtualViewInterface, Activity activity, RestClient restClient,
                                 ShareStore store, NetworkConnectivity networkConnectivity, DiskStore diskStore) {
        super();
        this.activity = activity;
        this.virtualManager = virtualViewInterface;
        this.diskStore = diskStore;
        // The helper is built once here and shared with every clipboard task that onSipFlow
        // starts.
        prepareHelper = new PrepareMediaItemsHelper(activity,NetworkExecutor.getInstance(), restClient, store);
        clipboardManager = (AmazonClipboardManager)activity.getSystemService("amzClipboard");
        this.networkConnectivity = networkConnectivity;
    }

    public final void attachToView(View sippableView) {
        // This manager is passed as both handler arguments, so it receives both the heat zone and
        // the sip flow callbacks for the view.
        SipHelper.setSippable(sippableView, this, this);
    }

    // Sip flow is only enabled while no single media item is shown.
    @Override
    public final void onViewStateChange(ViewDescriptor newViewDescriptor, boolean isZoomOut) {
        if (newViewDescriptor.mediaItem != null) {
            isEnabled = false;
        } else {
            isEnabled = true;
        }
    }

    @Override
    public void onSipFlow(View view, float x, float y, int sessionId) {
        GLogger.i(TAG, "got sip flow callback %s , %s ", x, y);
        if (isEnabled) {
            int virtualViewId = virtualManager.getVirtualViewIdAt(x,y);
            AbstractDrawable drawable = virtualManager.getDrawable(virtualViewId);
            // A local item goes ahead without any network check. For a cloud item, the
            // short-circuit of the condition means promptIfOffline is consulted only then, and the
            // sip goes ahead only when it returns false. Any drawable that is not a
            // MediaItemDrawable is cancelled.
            if (drawable instanceof MediaItemDrawable && !MediaItemUtil.isCloudMediaItem(((MediaItemDrawable) drawable).getMediaItem())
                    || (drawable instanceof MediaItemDrawable && !networkConnectivity.promptIfOffline(activity))) {
                MediaItemDrawable mediaItemDrawable = (MediaItemDrawable)drawable;
               SendToClipboardTask sendToClipboardTask = new SendToClipboardTask(clipboardManager, sessionId,
                       mediaItemDrawable.getMediaItem(), prepareHelper, diskStore, AmazonClipBuilder.GestureType.NITRO_STYLUS);
                // The copy runs on the shared thread pool, so the sip result below is sent without
                // waiting for the copy to finish.
                sendToClipboardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                SipFlowResult sipFlowResult =  new com.amazon.sipflow.SipFlowResult();
                virtualManager.getRectFromId(virtualViewId,sipRectF);
                RectFtoRect(sipRect, sipRectF);
                GLogger.i(TAG, "got sip flow callback: %s", sipRect);
                // The tapped tile's bounds, truncated to whole pixels, become the sip's final
                // destination.
                sipFlowResult.finalDestination = sipRect;
                sipFlowResult.isSip = true;
                SipHelper.sendSipFlowResult(view, sipFlowResult, sessionId);
            } else {
                GLogger.i(TAG, "got sip flow callback and cancelling it");
                // A null result is sent as the cancellation for this session.
                SipHelper.sendSipFlowResult(view, null, sessionId);
            }
        }
    }

    @Override
    public void cancelSipFlow(View view, int sessionId) {
        GLogger.i(TAG, "got sip flow  cancel");
    }

    @Override
    public void onAnimationComplete(View view, int sessionId) {
        GLogger.i(TAG, "got animation complete");
    }


    @Override
    public HeatZoneHandler.HeatZoneData onHover(View view, float x, float y) {
        if (nitroOnHoverListener != null) {
            nitroOnHoverListener.onHover();
        }
        // Stays null, meaning no heat zone, when the flow is disabled or the pen is not over a
        // media tile.
        HeatZoneHandler.HeatZoneData heatZoneData = null;
        if (isEnabled) {
            int virtualIdViewId = virtualManager.getVirtualViewIdAt(x,y);
            AbstractDrawable drawable = virtualManager.getDrawable(virtualIdViewId);
            // Integer.MIN_VALUE is rejected as an id even if a MediaItemDrawable comes back for
            // it.
            if (drawable instanceof MediaItemDrawable && virtualIdViewId != Integer.MIN_VALUE) {
                heatZoneData = new HeatZoneHandler.HeatZoneData();
                virtualManager.getRectFromId(virtualIdViewId, hoverRectF);
                RectFtoRect(hoverRect, hoverRectF);
                heatZoneData.heatZone = hoverRect;
                heatZoneData.isTextZone = false;
            }
        }
        return heatZoneData;
    }

    private static void RectFtoRect(Rect rect, RectF rectF) {
        // Each edge is truncated toward zero by the int cast, not rounded outward; for example, a
        // RectF of (10.7, 20.2, 110.9, 220.5) becomes a Rect of (10, 20, 110, 220).
        rect.set((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
    }

    @Override
    public final void setNitroOnHoverListener(NitroOnHoverListener listener) {
        this.nitroOnHoverListener = listener;
    }
}
