/*
 * Draws one photo as a textured quad in an OpenGL ES 1.x scene and decides what texture size to
 * request from the shared TextureCache. setRect works out the desired texture size from the
 * photo's dimensions and the layout rect, and rebuilds the cache key when that size changes.
 * preDraw asks the cache to prime that texture. draw then fetches it, shows a placeholder until it
 * exists, fades the real texture in and overlays the selection or focus highlight.
 * initTextureCoordBuffer center-crops the bitmap to the rect's aspect and rotates coordinates for
 * the photo's orientation, and getLoadedTextureCount reports whether the drawn texture is large
 * enough to count as loaded.
 */
package com.amazon.photos.display.gl;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.os.SystemClock;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.service.http.HttpPhoto;
import com.amazon.photos.tween.TweenType;
import com.amazon.photos.tween.Tweener;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLPhoto wraps a Photo in the DISPLAY layer to manage drawing the
 * Metadata with OpenGL.
 *
 * GLPhoto is responsible for drawing its Metadata.
 *
 * GLPhoto picks the texture size requested for its photo. When the texture
 * hasn't been created yet, GLPhoto draws a placeholder. GLPhoto maps its
 * texture coordinates to the x,y coordinates of the canvas quad.
 */
@ParametersAreNonnullByDefault
public class GLPhoto extends GLDrawable {

    /**
     * Only SCALE_TO_FIT is checked in this class: setRect fits the rect to the photo's aspect
     * before anything else. With any other mode the rect is kept as given, and the texture
     * coordinates center-crop the bitmap to fill it.
     */
    public static enum ScaleMode {
        SCALE_TO_FIT, SCALE_TO_FILL, ZOOM
    }

    private static final String TAG = "GLPhoto";

    private static final int placeHolderResource = R.drawable.image_placeholder;

    /**
     * Width and height requested for the placeholder texture; drawPlaceHolder asks the cache for a
     * square texture of this size.
     */
    private static final int placeHolderSize = 512;

    /**
     * Static, so every GLPhoto looks up the placeholder under the same key.
     */
    private static final TextureCache.CacheKey placeHolderKey = TextureCache.keyForResource(R.drawable.image_placeholder);

    // last texture and rect sizes seen when building texture coordinates
    private float lastRectWidth;

    private float lastTextureHeight;

    private float lastTextureWidth;

    private float lastRectHeight = 0.0F;

    private final StateManager stateManager;

    public Photo metadata;

    /**
     * Texture size that setRect asks the cache for. It is 0 until setRect has computed one, and
     * preDraw skips priming while either side is 0.
     */
    protected int desiredTextureHeight = 0;

    protected int desiredTextureWidth = 0;

    /**
     * Bitmap size, in display orientation, of the texture drawn last; getLoadedTextureCount
     * compares it against a threshold built from the desired size.
     */
    private int actualTextureHeight = 0;

    private int actualTextureWidth = 0;

    /**
     * Latches true once the fade-in has run its full duration and is never cleared, so needsRender
     * stops asking for frames after that.
     */
    private boolean fadeInTextureComplete = false;

    /**
     * Fade-in length in milliseconds, measured from the cache entry's first texture load.
     */
    private static final int FADE_IN_DURATION = 200;

    private ScaleMode scaleMode = ScaleMode.SCALE_TO_FILL;

    // this should be moved into some sort of View decoration
    private boolean coverHighlightActive = false;

    /**
     * Key for the texture at the desired size. The Photo constructor builds it for 0x0, and
     * setRect rebuilds it only when the desired size changes.
     */
    protected TextureCache.CacheKey cacheKey;

    /**
     * metadata must be assigned before setRect, which reads the photo's size and data source to
     * compute the desired texture size and key.
     */
    public GLPhoto(@NonNull final GLPhoto glPhoto) {
        super();
        this.metadata = glPhoto.getMetadata();
        this.setRect(new RectF(glPhoto.getRect()));
        this.setScaleMode(glPhoto.getScaleMode());
        stateManager = GlobalScope.getInstance().createStateManager();
    }

    public void setCoverHighlightActive(final boolean coverHighlightActive) {
        this.coverHighlightActive = coverHighlightActive;
    }

    /**
     * @param m
     *            set the model metadata associated with this view.
     */
    public GLPhoto(@NonNull final Photo m) {
        super();
        stateManager = GlobalScope.getInstance().createStateManager();
        this.metadata = m;
        cacheKey = TextureCache.keyForPhoto(m, desiredTextureWidth, desiredTextureHeight);

    }

    /**
     * @return meta data handle on the view.
     */
    @Override
    public Photo getMetadata() {
        return metadata;
    }

    /**
     * Sets the layout rect of the glPhoto.
     *
     * @param rect
     *            new rect
     */
    @Override
    public void setRect(@NonNull RectF rect) {
        setRect(rect, true);
    }

    /**
     * Sets the layout rect of the glPhoto.
     *
     * @param rect
     *            new rect
     */
    public void setRect(@NonNull RectF rect, final boolean scaleTexture) {

        // Fitting runs before super.setRect, so the stored rect and the texture size below both
        // use the fitted rect.
        if (scaleMode == ScaleMode.SCALE_TO_FIT) {
            rect = glHelper.scaleToFit(metadata.getWidth(), metadata.getHeight(), rect, true);
        }

        super.setRect(rect);
        // The previous size is kept so that the cache key is rebuilt only when the size actually
        // changes.
        final int prevDesiredWidth = desiredTextureWidth;
        final int prevDesiredHeight = desiredTextureHeight;
        // With scaleTexture false, the desired size and the key stay as they were.
        if (scaleTexture) {
            // A width or height of 1 or less is treated as missing data and falls to the
            // rect-sized branch below.
            if (metadata.getWidth() > 1 && metadata.getHeight() > 1) {
                if (metadata.getDataSource() == DataSource.CLOUD) {
                    int largest = ImageSize.LARGEST_DISPLAYABLE.getBoundingSize();
                    int photoHeight = metadata.getHeight();
                    int photoWidth = metadata.getWidth();
                    int rectHeight = (int) rect.height();
                    int rectWidth = (int) rect.width();
                    // Cloud photos start at the scale where the photo's longer side equals the
                    // smallest image size's bounding size. The scale then doubles until one side
                    // reaches the rect's matching side, and no size is kept if either side exceeds
                    // the largest displayable bounding size.
                    float ratio = (float)ImageSize.SMALLEST.getBoundingSize()/Math.max(photoWidth, photoHeight);
                    desiredTextureWidth = 0;
                    desiredTextureHeight = 0;
                    // If even the first candidate is over the largest size, the loop breaks at
                    // once and the desired size stays 0x0.
                    while (desiredTextureWidth <= largest && desiredTextureHeight <= largest) {
                        final int testWidth = (int) (photoWidth * ratio);
                        final int testHeight = (int) (photoHeight * ratio);
                        if (testHeight > largest || testWidth > largest) {
                            break;
                        }
                        desiredTextureHeight = testHeight;
                        desiredTextureWidth = testWidth;
                        // Stops at the first size that covers the rect on either axis, so the
                        // texture grows no further once it is as wide or as tall as the rect.
                        if (desiredTextureWidth >= rectWidth || desiredTextureHeight >= rectHeight) {
                            break;
                        }
                        ratio *= 2;
                    }
                } else {
                    // Local photos start at 1/64 of the photo size, and the divisor halves while
                    // the result is not larger than the rect on both axes and no side is over
                    // 2048. For a 4000x3000 photo in a 500x400 rect the candidates are 62x46,
                    // 125x93, 250x187 and 500x375; then 1000x750 exceeds both sides, so 500x375 is
                    // kept. A divisor of 1 gives the full photo size.
                    int ratio = 64;
                    desiredTextureWidth = metadata.getWidth() / ratio;
                    desiredTextureHeight = metadata.getHeight() / ratio;

                    // Once maxed out in the x dir, actually need to force the
                    // expansions
                    // to happen in the y dir as well to fit within 2048x2048.
                    // Note if the rect is a better fit, it will just have a
                    // higher res bitmap associated.

                    while (ratio >= 1) {
                        final int testWidth = metadata.getWidth() / ratio;
                        final int testHeight = metadata.getHeight() / ratio;
                        if ((testWidth > (int) rect.width() && testHeight > (int) rect.height())
                                || Math.max(testWidth, testHeight) > 2048) {
                            break;
                        }
                        desiredTextureWidth = testWidth;
                        desiredTextureHeight = testHeight;
                        ratio /= 2;
                    }
                }
            } else {
                // bug in photo data. short-cut out.
                desiredTextureWidth = (int) rect.width();
                desiredTextureHeight = (int) rect.height();
            }
        }
        // The new key makes the next preDraw and getTexture look up the texture at the new size.
        if (desiredTextureHeight != prevDesiredHeight || desiredTextureWidth != prevDesiredWidth) {
            cacheKey = TextureCache.keyForPhoto(metadata, desiredTextureWidth, desiredTextureHeight);
        }
    }

    /**
     * @param m
     *            set scale mode
     */
    public void setScaleMode(final ScaleMode m) {
        this.scaleMode = m;
    }

    /**
     * @return scale mode
     */
    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    @Override
    public void preDraw(final GL10 gl) {
        final TextureCache cache = TextureCache.getInstance();

        // Skipped while either desired side is 0 or the cache already holds the key. Otherwise
        // getPrimeTexture is called for the same key and size that draw later fetches through
        // getTexture.
        if (desiredTextureWidth > 0 && desiredTextureHeight > 0 && !cache.isCached(gl, cacheKey)) {
            cache.getPrimeTexture(gl, cacheKey, metadata, desiredTextureWidth, desiredTextureHeight);
        }

    }

    /**
     * draw treats a null result, or an entry whose texture is not created yet, as not ready and
     * shows the placeholder instead.
     */
    TextureCache.CacheEntry getTexture(final GL10 gl) {
        TextureCache cache = TextureCache.getInstance();
        return cache.getTexture(gl, cacheKey, metadata, desiredTextureWidth, desiredTextureHeight, false);
    }

    // Draw the bitmap.
    @Override
    public void draw(@NonNull final GL10 gl) {
        // An empty rect draws nothing, not even the placeholder or the selection state.
        if (!rect.isEmpty()) {

            final TextureCache.CacheEntry entry = getTexture(gl);

            // All texture-coordinate updates and draws below run while holding geometryBufferLock.
            synchronized (geometryBufferLock) {
                float lighting = 1.0f;
                if (entry == null || !entry.isTextureCreated()) {
                    drawPlaceHolder(gl);
                } else {
                    if (!fadeInTextureComplete) {
                        final long timeTextureLoaded = entry.timeFirstTextureLoaded;
                        // For example, 100 ms after the first load the proportion is 0.5 and
                        // lighting is the LINEAR tween between 0.5 and 1.0 at 0.5. From 200 ms on,
                        // the fade is latched complete and lighting stays 1.0.
                        final long zeroBasedTime = SystemClock.uptimeMillis() - timeTextureLoaded;
                        final float proportionComplete = zeroBasedTime / (float) FADE_IN_DURATION;
                        if (proportionComplete >= 1.0f) {
                            fadeInTextureComplete = true;
                        } else {
                            lighting = Tweener.tweenValue(0.5f, 1.0f, proportionComplete, TweenType.LINEAR);
                        }
                    }
                    drawGlTexture(gl, entry, lighting);
                }
                // Selection and focus overlays are drawn over either the photo or the placeholder.
                drawSelectionState(gl);
            }
        }
    }

    /**
     * Rebuilds the texture coordinates from the entry's bitmap and physical sizes on each call.
     * Blending is on only when the drawable is translucent. The colour set here is multiplied into
     * the texture under the GL_MODULATE mode that GLRenderer sets, so lighting below 1 darkens the
     * texture. The external OES target and both client arrays are switched back off afterwards, so
     * later drawables start from the same state.
     */
    private final void drawGlTexture(final GL10 gl, final TextureCache.CacheEntry entry, final float lighting) {
        initTextureCoordBuffer(gl, entry.width, entry.height, entry.textureWidth, entry.textureHeight);

        if (alpha < 1) {
            gl.glEnable(GL10.GL_BLEND);
        } else {
            gl.glDisable(GL10.GL_BLEND);
        }

        gl.glColor4f(lighting, lighting, lighting, alpha);
        if (entry.hasNativeTexture()) {
            gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        gl.glBindTexture(entry.getTarget(), entry.textureId);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(NUM_FLOATS_PER_TEX_COORD, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(NUM_FLOATS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTICES);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        if (entry.hasNativeTexture()) {
            gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
    }

    private final void drawPlaceHolder(final GL10 gl) {
        final TextureCache cache = TextureCache.getInstance();
        final TextureCache.CacheEntry checkMarkTexture =
            cache.getTexture(gl, GLPhoto.placeHolderKey, GLPhoto.placeHolderResource, GLPhoto.placeHolderSize,
                GLPhoto.placeHolderSize);
        drawGlTexture(gl, checkMarkTexture, 1.0f);
        // The placeholder is not the photo's texture, so the photo counts as not loaded.
        actualTextureWidth = 0;
        actualTextureHeight = 0;
    }

    /**
     * A white half-alpha highlight plus a select-box icon marks the photo when it is selected
     * while selection mode is active, or when the cover highlight is on. Otherwise a focused photo
     * gets a black half-alpha highlight, and an unfocused one gets nothing.
     */
    private final void drawSelectionState(final GL10 gl) {
        if ((stateManager.isSelected(metadata) && stateManager.isSelectionModeActive()) || coverHighlightActive) {
            highlight(gl, 1.0f, 1.0f, 1.0f, 0.5f, texCoordBuffer);

            // The icon is 32x32 and inset 10 px from the rect's bottom-right corner; a rect with
            // right 300 and bottom 200 gives (258, 158, 290, 190).
            final RectF newRect =
                new RectF(rect.right - 32 - 10, rect.bottom
                    - 32 - 10, rect.right - 10, rect.bottom - 10);

            final TextureCache cache = TextureCache.getInstance();

            TextureCache.CacheEntry entry =
                cache.getTexture(gl, R.drawable.selectbox_icon, (int) newRect.width(), (int) newRect.height());
            // The icon is skipped on any frame where the cache returns no entry.
            if (entry != null) {
                OverlayDrawable.getInstance().draw(gl, entry.textureId, newRect);
            }
        } else if (focused) {
            highlight(gl, 0f, 0f, 0f, 0.5f, texCoordBuffer);
        }
    }

    /**
     * Fills texCoords so the quad shows the centered crop of the bitmap that matches the rect's
     * aspect. The bitmap sizes give the image pixels inside a physical texture that can be larger,
     * so pixel offsets are divided by the physical size to get 0..1 coordinates.
     */
    private void initTextureCoordBuffer(final GL10 gl, final int bitmapWidth, final int bitmapHeight,
        final int physicalTextureWidth, final int physicalTextureHeight) {

        // Returns early for an empty rect or a texture with no size, leaving the previous
        // coordinates and actual size in place.
        if (rect.isEmpty() || physicalTextureHeight <= 0 || physicalTextureWidth <= 0) {
            return;
        }

        int bw = bitmapWidth;
        int bh = bitmapHeight;
        int tw = physicalTextureWidth;
        int th = physicalTextureHeight;

        final int orientation = metadata.getOrientation();
        // For 90 and 270 degree orientations, width and height are swapped so that the crop below
        // works in display axes.
        if (orientation == 90 || orientation == 270) {
            int temp = bw;
            bw = bh;
            bh = temp;

            temp = tw;
            tw = th;
            th = temp;
        }

        // crop down to the largest area that will fit within the constraints of
        // the
        // texture
        actualTextureWidth = bw;
        // These record the photo texture drawn last and feed getLoadedTextureCount; they are 0
        // while the placeholder is shown.
        actualTextureHeight = bh;

        final float rectWidth = rect.width();
        final float rectHeight = rect.height();

        if (lastTextureWidth != actualTextureWidth || lastTextureHeight != actualTextureHeight || lastRectWidth != rectWidth || lastRectHeight != rectHeight) {

            lastTextureWidth = actualTextureWidth;
            lastTextureHeight = actualTextureHeight;
            lastRectWidth = rectWidth;
            lastRectHeight = rectHeight;
        }

        final float scaleRatioByWidth = (float) bw / rectWidth;
        final float scaleRatioByHeight = (float) bh / rectHeight;

        // Scaling by width makes the crop span the bitmap's full width at the rect's aspect; if
        // that is taller than the bitmap, the height-based scale spans the full height instead. A
        // 400x300 bitmap in a 200x200 rect first gives 400x400, which is too tall, so the crop
        // becomes 300x300.
        float croppedRectWidth = scaleRatioByWidth * rectWidth;
        float croppedRectHeight = scaleRatioByWidth * rectHeight;

        if ((int) croppedRectWidth > bw || (int) croppedRectHeight > bh) {
            // the crop does not fit when scaled by width, so scale by height
            croppedRectWidth = scaleRatioByHeight * rectWidth;
            croppedRectHeight = scaleRatioByHeight * rectHeight;
        }

        // The crop is centered. With a 512x512 physical texture, the 300x300 crop above gives tx
        // from 50/512 to 350/512 and ty from 0 to 300/512. Clipping then holds each value within
        // 0..1.
        float tx0 = ((bw - croppedRectWidth) / 2.0f) / tw;
        float tx1 = tx0 + croppedRectWidth / tw;
        float ty0 = ((bh - croppedRectHeight) / 2.0f) / th;
        float ty1 = ty0 + croppedRectHeight / th;
        tx0 = glHelper.clipToRange(tx0, 0.0f, 1.0f);
        tx1 = glHelper.clipToRange(tx1, 0.0f, 1.0f);
        ty0 = glHelper.clipToRange(ty0, 0.0f, 1.0f);
        ty1 = glHelper.clipToRange(ty1, 0.0f, 1.0f);

        // Correct for any orientation that might have been generated from exif
        // orientation
        // from the source photo.
        switch (metadata.getOrientation()) {
        case 0:
        default:
            this.texCoords[0] = tx0;
            this.texCoords[1] = ty1;
            this.texCoords[2] = tx1;
            this.texCoords[3] = ty1;
            this.texCoords[4] = tx0;
            this.texCoords[5] = ty0;
            this.texCoords[6] = tx1;
            this.texCoords[7] = ty0;
            break;
        case 90:
            this.texCoords[0] = ty1;
            this.texCoords[1] = tx1;
            this.texCoords[2] = ty1;
            this.texCoords[3] = tx0;
            this.texCoords[4] = ty0;
            this.texCoords[5] = tx1;
            this.texCoords[6] = ty0;
            this.texCoords[7] = tx0;
            break;
        case 180:
            this.texCoords[0] = tx1;
            this.texCoords[1] = ty0;
            this.texCoords[2] = tx0;
            this.texCoords[3] = ty0;
            this.texCoords[4] = tx1;
            this.texCoords[5] = ty1;
            this.texCoords[6] = tx0;
            this.texCoords[7] = ty1;
            break;
        case 270:
            this.texCoords[0] = ty0;
            this.texCoords[1] = tx0;
            this.texCoords[2] = ty0;
            this.texCoords[3] = tx1;
            this.texCoords[4] = ty1;
            this.texCoords[5] = tx0;
            this.texCoords[6] = ty1;
            this.texCoords[7] = tx1;
            break;
        }

        // Copies the array into the buffer that drawGlTexture passes to glTexCoordPointer.
        glHelper.setFloatBufferValuesFromFloatArray(texCoordBuffer, this.texCoords);
    }

    /**
     * @return 1 if the photo's texture is loaded (for an HttpPhoto, if the
     *         HttpPhoto is loaded), otherwise 0.
     */
    @Override
    public int getLoadedTextureCount() {
        // An HttpPhoto reports its own loaded flag. For other photos, the last drawn photo texture
        // must be nonzero and reach, on either side, the smallest of the photo size, the desired
        // size and the display size's bounding size, less 2. A 4000x3000 photo with desired
        // 500x375 has a threshold of at most 373, so a drawn 500x375 texture counts as 1.
        final int width = metadata.getWidth();
        final int height = metadata.getHeight();

        int maxTextureSize =
            min(width, height, desiredTextureWidth, desiredTextureHeight, ImageSize.determinePhotoSizeForDisplay(
                desiredTextureWidth, desiredTextureHeight).getBoundingSize());

        // allow a small tolerance so slightly smaller textures still count as loaded
        maxTextureSize -= 2;
        if (metadata instanceof HttpPhoto) {
            return ((HttpPhoto) metadata).isLoaded() ? 1 : 0;
        } else if (actualTextureWidth > 0 && actualTextureHeight > 0
            && (actualTextureWidth >= maxTextureSize || actualTextureHeight >= maxTextureSize)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns Integer.MAX_VALUE when given no arguments.
     */
    private static int min(final int... args) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i != args.length; ++i) {
            final int c = args[i];
            if (min > c) {
                min = c;
            }
        }
        return min;
    }

    @Override
    public boolean needsRender() {
        // Stays true while the placeholder is shown as well as during the fade, so GLRenderer
        // keeps requesting frames until the photo has fully faded in.
        return !fadeInTextureComplete;
    }
}
