/*
 * Draws the screen-space overlays on top of the gallery scene: a loading spinner switched by
 * showLoadingSpinner, a buffering spinner shown while visible images are being prepared, a network
 * indicator whose status is set from the image counts, and, in debug builds, a row of thread-state
 * indicator quads. onSurfaceChanged and both full-screen callbacks go through setupScreenSpace.
 * That method rebuilds the shared screen-space matrix, places both spinners and offsets the
 * network indicator. Both spinners are created in loadExtraTextures, and the positioning and
 * drawing paths dereference them, so that method has to run first.
 */
package com.amazon.gallery.framework.kindle.gfx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.texture.AndroidResTextureSource;
import com.amazon.gallery.foundation.gfx.texture.ContextResource;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.framework.gallery.app.gfx.GalleryRenderer;
import com.amazon.gallery.framework.gallery.gfx.GalleryShaderPrograms;
import com.amazon.gallery.framework.kindle.ui.DebugBlinkenlights;
import com.amazon.gallery.framework.kindle.ui.NetworkIndicator;
import com.amazon.gallery.framework.kindle.widget.DebugPopup;
import com.amazon.photos.R;

import java.util.AbstractMap;

import javax.microedition.khronos.opengles.GL10;

public class KindleRenderer extends GalleryRenderer {

    /**
     * Written by the debug popup callback and read every frame to decide whether the thread-state
     * indicators are refreshed and drawn.
     */
    boolean blinkenlightsEnabled = false;
    protected GLLoadingSpinner glLoadingSpinner = null;
    protected GLLoadingSpinner glBufferingSpinner = null;
    /**
     * Pixel height of the soft keys bar. It is reserved at the bottom only in portrait mode when
     * not full screen.
     */
    private int footerHeight = 0;
    private NetworkIndicator networkIndicator = null;
    private DebugBlinkenlights blinkenlights;

    private boolean loadingSpinnerVisible = false;

    /**
     * A 4x4 android.opengl.Matrix array, rebuilt by setupScreenSpace and handed to calcViewPort at
     * the start of every screen-space pass.
     */
    private float [] screenSpaceMatrix = new float[16];
    private boolean fullScreen = false;

    public KindleRenderer(Context context) {
        super(context);
        shaderPrograms = new GalleryShaderPrograms();
        // getDimension returns a float in pixels and the cast truncates it, so 48.7 becomes 48.
        footerHeight = (int) context.getResources().getDimension(R.dimen.SOFT_KEYS_BAR_HEIGHT);
    }

    @Override
    public final void loadExtraTextures(GL10 gl) {

        // The base class loads its textures first; the spinners and indicators below are added on
        // top of them.
        super.loadExtraTextures(gl);
        
        // Init GL loading spinners.
        Resources res = context.getResources();
        // Each spinner gets its own parameter object, so the two differ only in size resource and
        // text layout.
        this.glLoadingSpinner = new GLLoadingSpinner(SpinnerParamFactory.newSpinnerParam(SpinnerParamFactory.SpinnerParamType.LOADING), res);
        this.glLoadingSpinner.loadSpinnerTextures(context);

        this.glBufferingSpinner = new GLLoadingSpinner(SpinnerParamFactory.newSpinnerParam(SpinnerParamFactory.SpinnerParamType.BUFFERING), res);
        this.glBufferingSpinner.loadSpinnerTextures(context);

        if (DebugAssert.isDebugBuild) {
            // Captured so the anonymous popup callbacks can reach the renderer's fields, since
            // "this" inside them means the callback.
            final KindleRenderer renderer = this;
            this.blinkenlights = new DebugBlinkenlights();

            // Load the texture used for each thread state indicator.
            if (this.blinkenlights.indicatorTexture != null) {
                // Releases any texture the fresh DebugBlinkenlights already holds before a new one
                // replaces it.
                this.blinkenlights.indicatorTexture.destroyTexture();
                this.blinkenlights.indicatorTexture = null;
            }
            AndroidResTextureSource source = new AndroidResTextureSource();
            ContextResource resource = new ContextResource(context, R.drawable.grid_placeholder);
            try {
                // If filling fails, the stack trace is printed and indicatorTexture stays null, so
                // the quad below receives a null texture.
                this.blinkenlights.indicatorTexture = source.fillTexture(resource, 32, 32).texture;
                this.blinkenlights.indicatorTexture.setFilterStyle(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
                this.blinkenlights.indicatorTexture.setTextureWrappingMode(GLES20.GL_CLAMP_TO_EDGE);
                this.blinkenlights.indicatorTexture.loadTexture();
            } catch (FillTextureException e) {
                e.printStackTrace();
            }
            // A 32-wide, 128-tall quad; its width matches the 32-pixel horizontal stride used when
            // the indicators are laid out.
            this.blinkenlights.indicator.setDimensions(32.0F, 128.0F);
            this.blinkenlights.indicator.setTexture(this.blinkenlights.indicatorTexture);

            // Removing before registering keeps a repeated loadExtraTextures call from adding the
            // option twice.
            DebugPopup.removeDebugOption("debug blinkenlights");
            DebugPopup.registerBooleanOption("debug blinkenlights",
                    null,
                    new DebugPopup.DebugCallback() {
                        @Override
                        public void run(Object o) {
                            renderer.blinkenlightsEnabled = (Boolean)o;
                            // A single toggle switches the thread indicators and frame-rate
                            // tracking on or off together.
                            renderer.TRACK_FPS = (Boolean)o;
                        }
                    },
                    new DebugPopup.DebugSelectedCheck() {
                        @Override
                        public boolean check(String s, Object value) {
                            // Marks as selected the entry whose value equals the current flag, for
                            // example "Enabled" while the indicators are on.
                            return ((Boolean)value).booleanValue() == renderer.blinkenlightsEnabled;
                        }
                    },
                    new AbstractMap.SimpleEntry<String, Object>("Enabled", Boolean.TRUE),
                    new AbstractMap.SimpleEntry<String, Object>("Disabled", Boolean.FALSE));
        }
    }

    @Override
    protected final void drawScreenSpaceDrawables(GL10 gl) {


        // Screen space matrix setup
        calcViewPort(screenSpaceMatrix);

        // Network indicator
        // The network indicator should be visible if we have no images to render AND...
        boolean notReady = (this.networkIndicator != null && !this.networkIndicator.isLocalView && numImageDrawablesInList == 0)
                // The network indicator should also be shown if some of the visible grid pieces are "not ready" yet
                || numVisibleImagesStillLoading > 0;
        // True when a remote view has no image drawables at all, or when any visible image is
        // still loading. A local view with no images and none loading gives false.
        this.updateIndicatorStatus(notReady);

        // Draw loading spinner.
        this.drawLoadingSpinner(gl);
        // The buffering spinner is drawn after the loading spinner, so it appears above it.
        if (numVisibleImagesPreparing > 0) {
            this.glBufferingSpinner.draw(this);
        }

        // Draw blinken lights (thread state indicators).
        if (this.blinkenlightsEnabled) {
            // Refresh the tracked thread states.
            this.blinkenlights.updateNumber++;
            // Only threads in the render thread's own group are examined. activeCount is an
            // estimate, so unused slots stay null and are skipped.
            ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
            Thread[] threads = new Thread[threadGroup.activeCount()];
            threadGroup.enumerate(threads);
            for (Thread thread : threads) {
                if (thread != null) {
                    // Only threads whose names are already registered in threadStates are tracked;
                    // updateNumber acts as a per-frame stamp.
                    DebugBlinkenlights.TrackedState state = this.blinkenlights.threadStates.get(thread.getName());
                    // A state is overwritten if it is WAITING or has not been stamped this frame.
                    // When two threads share a name, any non-waiting state therefore wins for that
                    // frame.
                    if (state != null
                            && (state.state == Thread.State.WAITING || state.touchedTime != this.blinkenlights.updateNumber)) {
                        state.state = thread.getState();
                        state.touchedTime = this.blinkenlights.updateNumber;
                    }
                }
            }
            // A stateCheck, when present, decides visibility; otherwise an indicator lights
            // whenever its thread is not WAITING.
            for (DebugBlinkenlights.TrackedState state : this.blinkenlights.stateList) {
                if (state.stateCheck != null) {
                    state.visible = state.stateCheck.isEnabled();
                } else {
                    state.visible = state.state != Thread.State.WAITING;
                }
            }

            // The index also advances for hidden states, so each state keeps a fixed slot: x =
            // (index + 2) * 32, giving 64 for index 0 and 160 for index 3.
            int index = 0;
            for (DebugBlinkenlights.TrackedState state : this.blinkenlights.stateList) {
                if (state.visible) {
                    this.blinkenlights.indicator.getQuadMesh().initColorBuffer(state.color);
                    // Premultiplied-alpha blending is enabled only around each indicator draw and
                    // turned off again afterwards.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    this.blinkenlights.indicator.setPos((index + 2) * 32, -128.0F, 0.05F);
                    this.blinkenlights.indicator.draw(this);
                    RectF rect = new RectF();
                    this.blinkenlights.indicator.getRect(rect);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
                index++;
            }
        }

    }

    public void drawLoadingSpinner(GL10 gl) {
        if(loadingSpinnerVisible == true) {
            glLoadingSpinner.draw(this);
        }
    }

    @Override
    public void showLoadingSpinner(boolean visible) {
        loadingSpinnerVisible = visible;
    }

    /**
     * A transient problem is shown as UNRELIABLE, anything else as OFFLINE; nothing happens when
     * no indicator has been set.
     */
    @Override
    protected final void showNetworkIndicator(boolean visible,
                                              boolean isTransient) {
        if(this.networkIndicator != null) {
            this.networkIndicator.showIndicator(visible,
                    isTransient ?
                            NetworkIndicator.Status.UNRELIABLE :
                            NetworkIndicator.Status.OFFLINE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        TimeTracker.log("onSurfaceChanged started");
        // The base class handles the new surface size first; then the overlay coordinates are
        // rebuilt for it.
        super.onSurfaceChanged(gl, width, height);

        setupScreenSpace(width, height);
        TimeTracker.log("onSurfaceChanged finished");
    }

    protected final void initLoadingSpinnerPosition(int width, int height) {
        this.glLoadingSpinner.initSpinnerPositions(width, height);
    }

    protected final void initBufferingSpinnerPosition(int width, int height) {
        this.glBufferingSpinner.setScreenSpacePos(width, height);
    }

    @Override
    public final void onExitFullScreen() {
        fullScreen = false;
        // Entering or leaving full screen changes whether the footer is reserved, so screen space
        // is recomputed at the current viewpoint size.
        setupScreenSpace(viewpoint.getWidth(), viewpoint.getHeight());
    }

    @Override
    public final void onEnterFullScreen() {
        fullScreen = true;
        setupScreenSpace(viewpoint.getWidth(), viewpoint.getHeight());
    }

    /**
     * For example, 800x1280 portrait, not full screen, with a 48-pixel footer leaves a height of
     * 1232 for the matrix and spinners.
     */
    private void setupScreenSpace(int width, int height) {
        boolean isPortrait = height > width;

        if (!fullScreen && isPortrait) {
            // Leave room for the soft keys bar.
            height = height - footerHeight;
        }


        // Set the matrix to flip the top/bottom and account for the screen height
        Matrix.setIdentityM(screenSpaceMatrix, 0);
        // The scale and translate combine so that a point's y maps to -(y + height); for example,
        // y = -height maps to 0.
        Matrix.scaleM(screenSpaceMatrix, 0, 1, -1, 1);
        Matrix.translateM(screenSpaceMatrix, 0, 0, height, 0);


        this.initLoadingSpinnerPosition(width, height);
        // Initialize buffering spinner at center of screen.
        this.initBufferingSpinnerPosition(width / 2, -height/2);


        // Uses the same condition as the height reduction above, so the indicator moves up by the
        // footer exactly when the footer is reserved.
        int indOffset = fullScreen || !isPortrait ? 0 : footerHeight;
        if (networkIndicator != null) {
            networkIndicator.setOffset(indOffset);
        }
    }

    /**
     * May be null; every use of the indicator checks for that.
     */
    public final void setNetworkIndicator(NetworkIndicator networkIndicator) {
        this.networkIndicator = networkIndicator;
    }
}
