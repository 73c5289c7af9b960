/*
 * Shows the screen saver for when no media is available: one drawable, textured from an inflated
 * layout, drifts upward across the client area and reappears at the bottom at a random x. The
 * static initDrawable builds the view, texture and drawable once and shares them through static
 * fields across all instances. The drawable enters the draw list on the first runAutoState after
 * displayEmptyMessage. After invalidateData, the next runAutoState asks the manager to recheck
 * media items.
 */
package com.amazon.gallery.framework.screensaver;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.View;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureResource;
import com.amazon.gallery.foundation.gfx.texture.ViewTextureSource;
import com.amazon.photos.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmptyScreenSaver extends InteractiveScreenSaver {

    private static final String TAG = EmptyScreenSaver.class.getName();

    private static View displayView = null;
    private static ViewTextureResource displayResource = null;
    private static final ViewTextureSource viewTextureSource = new ViewTextureSource();
    private static EmptyImageDrawable displayDrawable = new EmptyImageDrawable();
    private static Texture displayTexture = null;

    /**
     * Added to y on each runAutoState, so the drawable moves up by 1 unit per call.
     */
    private static float speed = -1;

    private final PointF translation = new PointF();

    private final PointF scale = new PointF();

    protected ArrayList<ImageDrawable> drawables;

    private final AtomicBoolean startDisplayingMessage = new AtomicBoolean(false);

    private AtomicBoolean isDataInvalid = new AtomicBoolean(false);

    /**
     * The x, y, z position of the shared drawable; onStart resets x and y to 0.
     */
    private float[] position = new float[] {800f,600f,0f};

    private static final class EmptyImageDrawable extends ImageDrawable {

        private EmptyImageDrawable() {
            super ();
            // Every instance is flipped vertically at construction.
            doVerticalFlip();
        }
    }

    public EmptyScreenSaver() {
        super();
        drawables = new ArrayList<>();
    }

    @Override
    public final List<? extends AbstractDrawable> getDrawables() {
        return drawables;
    }

    public static void initDrawable(Context context) {

        // create the view
        if (displayView == null) {
            // The layout is inflated and laid out only once. The AT_MOST 800 specs keep the
            // texture at most 800 by 800 pixels.
            displayView = View.inflate(context, R.layout.empty_screensaver, null);
            int width = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST);
            int height = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST);
            displayView.measure(width, height);
            displayView.layout(0, 0, displayView.getMeasuredWidth(), displayView.getMeasuredHeight());
            if (displayResource == null) {
                displayResource = new ViewTextureResource(displayView, "EMPTY:SS_TEXTURE");
            }
        }

        // create the texture
        if (displayTexture == null) {
            try {
                // If filling fails, the error is logged and the method returns with displayTexture
                // still null, so the next call tries again.
                displayTexture = viewTextureSource.fillTexture(displayResource, displayView.getMeasuredWidth(), displayView.getMeasuredHeight()).texture;
                displayTexture.setFilterStyle(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
                displayTexture.setTextureWrappingMode(GLES20.GL_CLAMP_TO_EDGE);
                displayTexture.loadTexture();
            } catch (FillTextureException e) {
                Log.e("LoadDefaultTextures", "FillTextureException ", e);
                return;
            }
        }

        // create the drawable
        if (displayDrawable.isTextureUnloaded()) {
            displayDrawable.setScaleMode(ScaleMode.SCALE_TO_FIT);
            displayDrawable.setDimensions(displayTexture.getWidth(), displayTexture.getHeight());
            displayDrawable.setAlphaEnabled();
            displayDrawable.setTexture(displayTexture);
        }
    }

    @Override
    public final void runAutoState() {
        position[1]+=speed;
        // Wraps once the whole drawable is above the top. Example: with top 0 and height 100, once
        // y falls below -100 it moves to the bottom. The new x is random between width and
        // clientWidth minus width.
        if(position[1] < clientArea.top - displayDrawable.getHeight()){
            position[1] = clientArea.bottom;
            float newx = displayDrawable.getWidth()+(float)Math.random()*(clientArea.width() - 2*displayDrawable.getWidth());
            position[0] = newx;
        }
        displayDrawable.setPos(position[0], position[1], position[2]);
        // compareAndSet makes each invalidateData trigger exactly one media check.
        if(isDataInvalid.compareAndSet(true, false)) {
            screenSaverManager.checkMediaItemsAndStartScreenSaver();
        }
        // The isEmpty check adds the drawable only once; onStart clears the list for the next run.
        if(startDisplayingMessage.get() && drawables.isEmpty()) {
            drawables.add(displayDrawable);
        }
    }

    public final void displayEmptyMessage() {
        startDisplayingMessage.set(true);
    }

    @Override
    public final void invalidateData() {
        isDataInvalid.set(true);
    }

    @Override
    public final void setup(RectF clientArea) {
        super.setup(clientArea);

        // modify existing instances instead of creating new
        translation.set(0, 0);
        scale.set(1, 1);

        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scale.x, -scale.y, 1.f);
    }

    @Override
    public final int getCurrentImageIndex() {
        // There will be no image because this is an empty screen saver.
        return 0;
    }

    public final void onStart() {
        super.onStart();
        drawables.clear();
        position[0] = 0f;
        position[1] = 0f;
    }

    public final void onStop() {
        super.onStop();
        // After a stop, the message is not re-added until displayEmptyMessage is called again.
        startDisplayingMessage.set(false);
    }

}
