/*
 * Builds the renderer's fallback textures on a GL thread. Each one is a 2 by 2 texture filled from
 * a four-entry ARGB array, set to nearest filtering and repeat wrapping, uploaded, and handed to
 * GfxUtils. run creates the plain and transparent textures first. Only if both succeed does it go
 * on to the placeholder, errored and shadow textures and then fire the loaded event. Debug builds
 * take their pixel rows from DEBUG_BITMAPS and other builds from DEFAULT_BITMAPS, with the same
 * row indexes in both tables.
 */
package com.amazon.gallery.foundation.gfx;

import com.amazon.gallery.foundation.gfx.texture.AndroidColorArrayTextureSource;
import com.amazon.gallery.foundation.gfx.texture.ColorArrayTextureResource;
import com.amazon.gallery.foundation.utils.DebugAssert;
import com.amazon.gallery.foundation.utils.log.GLogger;

import javax.microedition.khronos.opengles.GL10;

public class DefaultTextureLoader implements GLThreadFactory.GLRunnable {

    private static final String TAG = DefaultTextureLoader.class.getName();

    /*
     * 1st element: ARGB pixel values for a real texture
     * 2nd element: ARGB pixel values for a shadow texture
     * 3rd element: ARGB pixel values for a transparent texture
     */
    private static final int[][] DEFAULT_BITMAPS = new int[][] {
        { 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
        { 0xff000000, 0xff000000, 0xff000000, 0xff000000 },
        { 0x00000000, 0x00000000, 0x00000000, 0x00000000 }
    };

    /**
     * Same three-row layout as DEFAULT_BITMAPS, so an index picks the same role in either table;
     * only the middle row differs.
     */
    private static final int[][] DEBUG_BITMAPS = new int[][] {
        { 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff },
        { 0xff0000ff, 0xff00ff00, 0xffffff00, 0xffff0000 },
        { 0x00000000, 0x00000000, 0x00000000, 0x00000000 }
    };

    /**
     * One texture source is reused for every texture this loader fills; each fillTexture call
     * returns a result whose texture field is read.
     */
    private AndroidColorArrayTextureSource defaultColorTextureSource = new AndroidColorArrayTextureSource();

    @Override
    public final void run(GL10 gl10) {
        final int[][] bitmap;
        // The build flag picks the whole table once here; the helper methods below repeat the same
        // choice for their single row.
        if (DebugAssert.isDebugBuild) {
            bitmap = DEBUG_BITMAPS;
        } else {
            bitmap = DEFAULT_BITMAPS;
        }

        // Row 0 feeds the plain texture and row 2 the transparent one; row 1 is used by the helper
        // methods below.
        final ColorArrayTextureResource plainTextureResource
                = new ColorArrayTextureResource("Renderer:plainTexture", bitmap[0]);
        final ColorArrayTextureResource transparentTextureResource
                = new ColorArrayTextureResource("Renderer:transparentTexture", bitmap[2]);

        try {
            // Four array entries fill a 2 by 2 texture, one ARGB value per pixel. Nearest
            // filtering keeps each pixel's value unblended, and repeat wrapping lets the tiny
            // texture tile across a quad of any size.
            final Texture plainTexture = defaultColorTextureSource.fillTexture(plainTextureResource, 2, 2).texture;
            plainTexture.setFilterStyle(GL10.GL_NEAREST, GL10.GL_NEAREST);
            plainTexture.setTextureWrappingMode(GL10.GL_REPEAT);

            final Texture transparentTexture
                    = defaultColorTextureSource.fillTexture(transparentTextureResource, 2, 2).texture;
            transparentTexture.setFilterStyle(GL10.GL_NEAREST, GL10.GL_NEAREST);
            transparentTexture.setTextureWrappingMode(GL10.GL_REPEAT);

            // Both textures are uploaded before either is published, so GfxUtils receives them
            // already loaded.
            plainTexture.loadTexture();
            transparentTexture.loadTexture();

            GfxUtils.setPlainTexture(plainTexture);
            GfxUtils.setTransparentTexture(transparentTexture);

            // Each of the next three textures has its own try, so a failure in one is logged and
            // the others are still attempted. The loaded event fires even when some of them
            // failed.
            try {
                GfxUtils.setUnloadedTexture(loadPlaceholderTexture(gl10));
            } catch (FillTextureException e) {
                GLogger.ex(TAG, "FillTextureException loading placeholder texture", e);
            }

            try {
                GfxUtils.setErroredTexture(loadErroredTexture(gl10));
            } catch (FillTextureException e) {
                GLogger.ex(TAG, "FillTextureException loading erroredTexture", e);
            }

            try {
                GfxUtils.setShadowTexture(loadShadowTexture(gl10));
            } catch (FillTextureException e) {
                GLogger.ex(TAG, "FillTextureException loading shadowTexture", e);
            }

            GfxUtils.fireDefaultTexturesLoaded();
        } catch (FillTextureException e) {
            // Reached when a step for the plain or transparent texture throws; the remaining
            // textures and the loaded event are then skipped.
            GLogger.ex(TAG, "FillTextureException ", e);
        }
    }

    /**
     * Load the shadow texture
     */
    public Texture loadShadowTexture(GL10 gl) throws FillTextureException {
        // Picks row 1 of the table for the current build and passes it to loadColorArrayTexture,
        // which fills, configures and uploads it.
        final int[] bitmap;
        if (DebugAssert.isDebugBuild) {
            bitmap = DEBUG_BITMAPS[1];
        } else {
            bitmap = DEFAULT_BITMAPS[1];
        }

        return loadColorArrayTexture(bitmap);
    }

    /**
     * Load the errored texture
     */
    public Texture loadErroredTexture(GL10 gl) throws FillTextureException {
        // Uses the same row 1 as loadShadowTexture, so this texture gets the same pixels.
        final int[] bitmap;
        if (DebugAssert.isDebugBuild) {
            bitmap = DEBUG_BITMAPS[1];
        } else {
            bitmap = DEFAULT_BITMAPS[1];
        }

        return loadColorArrayTexture(bitmap);
    }

    /**
     * Load the placeholder texture used for unloaded content.
     */
    public Texture loadPlaceholderTexture(GL10 gl) throws FillTextureException {
        // Also reads row 1, so this texture matches the shadow and errored textures pixel for
        // pixel.
        final int[] bitmap;
        if (DebugAssert.isDebugBuild) {
            bitmap = DEBUG_BITMAPS[1];
        } else {
            bitmap = DEFAULT_BITMAPS[1];
        }

        return loadColorArrayTexture(bitmap);
    }

    /**
     * This helper loads a color array texture to be used in GL. A color
     * array texture is a 2 x 2 texture.
     */
    private Texture loadColorArrayTexture(int[] bitmap) throws FillTextureException {
        // Follows the same fill, filter, wrap and upload sequence that run uses for the plain
        // texture, so callers get either a loaded texture or a FillTextureException.
        final ColorArrayTextureResource colorArrayTextureResource
                = new ColorArrayTextureResource("Renderer:unloadedTexture", bitmap);
        final Texture texture = defaultColorTextureSource.fillTexture(colorArrayTextureResource, 2, 2).texture;
        texture.setFilterStyle(GL10.GL_NEAREST, GL10.GL_NEAREST);
        texture.setTextureWrappingMode(GL10.GL_REPEAT);
        texture.loadTexture();
        return texture;
    }
}
