/*
 * Drives OpenGL ES 2.0 rendering for a GLSurfaceView. onSurfaceCreated sets the clear color and
 * depth test and compiles the shaders, and onSurfaceChanged sizes the viewpoint; both come before
 * any frame. Each frame advances animations, runs the registered runnables, pushes the drawable
 * list's transform and derives the visible world rectangle from it. It then draws opaque drawables
 * at once and blends the deferred alpha drawables in ascending z order. Subclasses read the shared
 * matrix stack, viewpoint and shaders through the renderer passed to each draw call.
 */
package com.amazon.gallery.foundation.gfx;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.amazon.gallery.foundation.anim.AnimManager;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.gfx.drawable.list.EmptyDrawableList;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderPrograms;
import com.amazon.gallery.foundation.utils.TimeTracker;
import com.amazon.gallery.foundation.utils.log.GTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GfxRenderer implements GLSurfaceView.Renderer {
    /**
     * Read once when the class loads, so turning on the "LOG_FPS" debug tag takes effect only for
     * a newly started process.
     */
    private static final boolean LOG_FPS;

    private static final String TAG = GfxRenderer.class.getName();
    private static final EmptyDrawableList emptyList = new EmptyDrawableList();
    private float[] clearColor;

    /**
     * Enables FPS tracking without the display step that LOG_FPS adds; it can be changed at any
     * time.
     */
    public boolean TRACK_FPS = false;

    static {
        LOG_FPS = Log.isLoggable( "LOG_FPS", Log.DEBUG );
    }

    protected Context context;
    /**
     * Filled by drawDrawables during a frame and emptied after the blended pass, so it holds
     * nothing between frames.
     */
    protected final List<AbstractDrawable> alphaDrawableList = new ArrayList<AbstractDrawable>( 64 );

    /**
     * Reused every frame to receive the drawable list's transform, so no matrix is allocated per
     * frame.
     */
    private final float[] modelMatrix = new float[ 16 ];

    /**
     * Guarded by its own monitor; runnablesBuffer holds the snapshot taken each frame, and 24 is
     * only its starting capacity.
     */
    private final List<Runnable> runnables = new ArrayList<Runnable>( 4 );
    private Runnable[] runnablesBuffer = new Runnable[ 24 ];
    private final RectF viewPort = new RectF();

    protected ModelMatrixStack modelMatrixStack;
    /**
     * Defaults to an empty list so frames render before setDrawableList is called.
     */
    protected DrawableList drawableList = emptyList;
    protected AbstractViewpoint viewpoint;
    protected Tex2dShaderPrograms shaderPrograms = null;

    /**
     * The viewpoint gets its position, look-at and view matrix here; its projection waits for
     * onSurfaceChanged, which supplies the surface size.
     */
    public GfxRenderer( Context context ) {
        this.context = context;
        this.viewpoint = new FrustrumViewpoint();
        this.viewpoint.setPos();
        this.viewpoint.setLookAtPos();
        this.viewpoint.updateViewMatrix();
        this.modelMatrixStack = new ModelMatrixStack();
        this.shaderPrograms = new Tex2dShaderPrograms();
    }

    /**
     * Returns the top stack entry itself rather than a copy, so writing to it changes the matrix
     * that later draws see.
     */
    public final float[] getCurrentModelMatrix() {
        return this.modelMatrixStack.matrixStack[ this.modelMatrixStack.stackPtr ];
    }

    public final void pushModelMatrix( float[] modelMatrix ) {
        this.modelMatrixStack.pushMatrix(modelMatrix);
    }

    public final void popModelMatrix() {
        this.modelMatrixStack.popMatrix();
    }

    public void loadExtraTextures( GL10 gl ) {}

    protected void drawScreenSpaceDrawables( GL10 gl ) {}

    /**
     * Opaque drawables are drawn in list order with depth testing on; those reporting alpha are
     * only collected for the blended pass.
     */
    protected void drawDrawables() {
        List<? extends AbstractDrawable> drawableList = this.drawableList.getDrawables();
        int drawableListSize = drawableList.size();

        for(int i = 0; i < drawableListSize; i++) {
            AbstractDrawable drawable = drawableList.get( i );
            if ( drawable.hasAlpha() ) {
                this.alphaDrawableList.add(drawable);
            } else {
                drawable.draw( this );
            }
        }
    }

    @Override
    public void onDrawFrame( GL10 gl ) {
        GTrace.beginSectionRelease( "GfxRenderer#onDrawFrame" );

        if ( LOG_FPS ) FPSTracker.display();
        if ( TRACK_FPS || LOG_FPS ) FPSTracker.trackIn();

        // Animations advance before the runnables and drawing, so this frame shows their updated
        // values.
        AnimManager.getInstance().run();

        executeRunnables();

        GLES20.glClear( 16640 );
        this.drawableList.getTransform( this.modelMatrix );
        // The pushed transform is the base matrix for every drawable in both passes and is popped
        // before the screen-space hook.
        this.modelMatrixStack.pushMatrix( this.modelMatrix );
        calcViewPort( this.modelMatrix );
        drawDrawables();

        if ( !this.alphaDrawableList.isEmpty() ) {
            // Sorts by ascending z, so for z values 3, -5 and 0 the drawables are drawn in the
            // order -5, 0, 3.
            Collections.sort( this.alphaDrawableList, this.zBackToFontComparator );

            // Depth testing is off while blending, so each translucent drawable is mixed over what
            // came before it in sort order.
            GLES20.glDisable( GLES20.GL_DEPTH_TEST );
            GLES20.glEnable( GLES20.GL_BLEND );
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

            int alphaDrawableListSize = this.alphaDrawableList.size();
            for(int i = 0; i < alphaDrawableListSize; i++) {
                AbstractDrawable drawable = this.alphaDrawableList.get(i);
                drawable.draw( this );
            }

            GLES20.glDisable( GLES20.GL_BLEND );
            // Depth testing is restored for the next frame's opaque pass.
            GLES20.glEnable( GLES20.GL_DEPTH_TEST );
            this.alphaDrawableList.clear();
        }

        this.modelMatrixStack.popMatrix();

        drawScreenSpaceDrawables(gl);

        if ( TRACK_FPS || LOG_FPS ) FPSTracker.trackOut();

        GTrace.endSectionRelease();
    }

    /**
     * Turns the transform into the world rectangle that fits the surface; matrix[5] is negated, so
     * a negative y scale gives a positive scaleY. For example, scales 2 and -2, translation (-100,
     * 50) and an 800x600 surface give left 50, top 25, right 450 and bottom 325.
     */
    protected final void calcViewPort( float[] modelMatrix ) {
        float scaleX = modelMatrix[ 0 ];
        float scaleY = -modelMatrix[ 5 ];
        float left = -modelMatrix[ 12 ] / scaleX;
        float top = modelMatrix[ 13 ] / scaleY;
        float right = left + viewpoint.getWidth() / scaleX;
        float bottom = top + viewpoint.getHeight() / scaleY;
        viewPort.set(left, top, right, bottom);
    }

    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height ) {
        GLES20.glViewport( 0, 0, width, height );
        this.viewpoint.setDimensions( width, height );
        // For an 800x600 surface this passes (-400, 300).
        this.viewpoint.setWorldTranslation( -width / 2.0F, height / 2.0F );
        this.viewpoint.updateProjMatrix();
    }

    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config ) {
        TimeTracker.log( "onSurfaceCreated started" );
        if ( this.clearColor != null ) {
            GLES20.glClearColor( this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3] );
        }
        GLES20.glEnable( GLES20.GL_DEPTH_TEST );

        shaderPrograms.compileShaders( gl );
        shaderPrograms.useDefaultProgram();

        TimeTracker.log( "loadDefaultShaders completed" );

        loadExtraTextures( gl );

        TimeTracker.log( "loadExtraTextures completed" );
        RenderDecision.needsRender();
        TimeTracker.log( "onSurfaceCreated finished" );
    }

    /**
     * Takes the same lock as executeRunnables; a runnable that is already equal to a registered
     * one is ignored.
     */
    public final void addRunnable( Runnable runnable ) {
        synchronized( this.runnables ) {
            if ( !this.runnables.contains(runnable) ) {
                this.runnables.add(runnable);
            }
        }
    }

    public final boolean removeRunnable( Runnable runnable ) {
        synchronized( this.runnables ) {
            return this.runnables.remove(runnable);
        }
    }

    /**
     * A registered runnable runs once per frame until removeRunnable is called. Returns false when
     * none are registered.
     */
    private boolean executeRunnables() {
        int runnablesSize;
        synchronized( this.runnables ) {
            if ( this.runnables.isEmpty() ) {
                return false;
            }
            runnablesSize = this.runnables.size();
            // toArray reuses the buffer when it is large enough and otherwise returns a larger
            // array, which replaces the buffer.
            this.runnablesBuffer = this.runnables.toArray( this.runnablesBuffer );
        }

        // Run outside the lock so runnables may add or remove runnables
        for (int i = 0; i < runnablesSize; i++) {
            this.runnablesBuffer[i].run();
        }

        return true;
    }

    public final void setDrawableList( DrawableList drawables ) {
        this.drawableList = drawables;
    }

    public final float[] getViewProjMatrix() {
        return this.viewpoint.getViewProjMatrix();
    }

    public final void useShaderProgram( int shaderProgram ) {
        this.shaderPrograms.useShaderProgram( shaderProgram );
    }

    public final Tex2dShaderHandles getShanderHandles( int shaderProgram, int shaderHandle ) {
        return this.shaderPrograms.getShaderHandles( shaderProgram, shaderHandle );
    }

    public void onEnterFullScreen() {}

    public void onExitFullScreen() {}

    /**
     * Returns the same RectF that calcViewPort overwrites on each frame.
     */
    public RectF getViewPort() {
        return viewPort;
    }

    /**
     * Expects four components, red, green, blue and alpha, as androidToGlColor returns. The color
     * is applied only in onSurfaceCreated, so a later call takes effect at the next surface
     * creation.
     */
    public final void setClearColor( float[] clearColor ) {
        this.clearColor = clearColor;
    }

    final class ZBackToFrontComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            float z1 = ( (AbstractDrawable) o1 ).getPos()[2];
            float z2 = ( (AbstractDrawable) o2 ).getPos()[2];
            // Compares only the third position component and returns 0 for equal z.
            return z1 > z2 ? 1 : z1 < z2 ? -1 : 0;
        }
    }

    private final ZBackToFrontComparator zBackToFontComparator = new ZBackToFrontComparator();
}
