package com.amazon.photos.display.gl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.text.TextPaint;
import android.util.Log;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.display.GLView;
import com.amazon.photos.display.ViewToggle;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.provider.BitmapHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class renders a bitmap representing the metadata overlay text for a View instance.
 *
 * Performing a call to draw will
 * 1.) search the TextureCache for a matching texture based on object id, view category and text
 * 2.) if a matching texture is not found then an asynchronous request is queued in the bitmap worker pool to
 * create the text rendered bitmap, not blocking the rendering thread
 * 3.) once the asynchronous request preparing the bitmap completes, a render is requested and the bitmap is bound
 * to a texture on the next draw
 * 4.) the texture is inserted into the TextureCache and its texture id is used from then on
 * 5.) this class can then use the texture id to apply to a quads texture and draw it
 */
@ParametersAreNonnullByDefault
public class GLText extends GLDrawable {

    /**
     * Horizontal inset, in bitmap pixels, applied to both the left and right of the text; the text
     * rect keeps the full bitmap height.
     */
    private static final int PADDING = 20;
    private static final String TAG = "GLText";

    /**
     * Written by the bitmap worker thread as well as the render thread; only draw moves it out of
     * BITMAP_INITIALIZED.
     */
    private State state;

    /**
     * Object ID of the GLImageView that owns this GLText.
     */
    private final ObjectID id;

    /**
     * Bitmap representing our overlay text for GRID, FEATURE, and LIST ViewToggle states.
     */
    @CheckForNull
    private BitmapHelper.TrackedBitmap bitmap;

    /**
     * Our textures.
     * We will always only hold one texture.
     */
    private final int[] textures = new int[2];

    /**
     * The text we are going to be rendering overlay text with
     */
    private String text;

    /**
     * Our key that identifies ourself within the TextureCache.
     * Can be updated at any time to change our key and marks us as being dirty.
     */
    private TextureCache.CacheKey cacheKey;

    /**
     * Key matching the text the current bitmap was rendered with.
     */
    private TextureCache.CacheKey bitmapKey;

    /**
     * Initial alpha value of overlay background.
     */
    private int alpha = 204;

    /**
     * Initial value of Red to be applied to overlay background.
     */
    private int red = 0;

    /**
     * Initial value of Green to be applied to overlay background.
     */
    private int green = 0;

    /**
     * Initial value of Blue to be applied to overlay background.
     */
    private int blue = 0;

    /**
     * Create a GLText.
     *
     * @param id of the object
     * @param viewToggle view state that selects the category of the text texture
     * @param text to render as a texture
     */
    public GLText(@NonNull final ObjectID id, @NonNull final ViewToggle viewToggle, @NonNull final String text) {
        // The key combines owner id, view category and text, so a texture cached under the same
        // three values is reused by draw without rendering a new bitmap.
        this.cacheKey = new TextureCache.CacheKey(id, getCategory(viewToggle), text);
        this.id = id;
        this.state = State.UNINITIALIZED;
        this.text = text;
    }

    /**
     * Any toggle other than FEATURE_VIEW or LIST_VIEW shares the GRID_TEXT category.
     */
    private TextureCache.Category getCategory(@NonNull final ViewToggle viewToggle) {
        TextureCache.Category category;
        switch(viewToggle) {
            case FEATURE_VIEW:
                category = TextureCache.Category.FEATURE_TEXT;
                break;
            case GRID_VIEW:
                category = TextureCache.Category.GRID_TEXT;
                break;
            case LIST_VIEW:
                category = TextureCache.Category.LIST_TEXT;
                break;
            default:
                category = TextureCache.Category.GRID_TEXT;
        }
        return category;
    }

    /**
     * Set the text that would be rendered during the next rendered frame
     * The current texture will be marked as dirty
     *
     * @param text The text to render using this view
     */
    public void setText(@NonNull final String text) {
        this.text = text;
        // Replace cache key with cache key that has updated text value
        final TextureCache.CacheKey key = this.cacheKey;
        // Only the key changes here. The next draw looks up the new key, and if nothing is cached
        // under it the state drops back to UNINITIALIZED and a new bitmap is requested.
        this.cacheKey = new TextureCache.CacheKey(this.id, key.category, text);
    }

    /**
     * Set the background overlay color
     *
     * @param alpha The alpha value for overlay background [0,255]
     * @param red The red color value for background [0,255]
     * @param green The green color value for background [0,255]
     * @param blue The blue color value for background [0,255]
     */
    public void setBackgroundARGB(int alpha, int red, int green, int blue) {
        // These values are read only when the worker next builds a bitmap. They are not part of
        // the cache key, so a texture already cached keeps its old background until a new bitmap
        // is made for another reason.
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Runs on the render thread. Each frame first reconciles state with the cache, then advances
     * the state machine: UNINITIALIZED or BITMAP_ERROR queue a bitmap, BITMAP_REQUESTED waits for
     * the worker, BITMAP_INITIALIZED uploads it, and TEXTURE_INITIALIZED only draws.
     */
    @Override
    public void draw(@NonNull final GL10 gl) {
        final TextureCache textureCache = TextureCache.getInstance();
        TextureCache.CacheEntry textureEntry = textureCache.getTexture(gl, this.cacheKey);

        // If we have no texture entry but our state machine believes we initialized our
        // texture then revert to the UNINITIALIZED state of our state machine
        if (textureEntry == null && this.state == State.TEXTURE_INITIALIZED) {
            Log.w(TAG, "Entry was null while drawing in GLText");
            this.state = State.UNINITIALIZED;
        }
        // If our texture is dirty then invalidate ourself and reset our state to UNINITIALIZED
        else if (textureEntry != null && isDirty(textureEntry)) {
            textureCache.setInvalidateCacheEntry(this.cacheKey);
            this.state = State.UNINITIALIZED;
        }
        // Otherwise, if our texture entry exists then make sure we are TEXTURE_INITIALIZED
        else if (textureEntry != null && textureEntry.isTextureCreated()) {
            // Texture coordinates depend on the current rect, so they are rebuilt whenever an
            // existing entry is adopted.
            this.initTextureCoordBuffer(this.glHelper);
            this.state = State.TEXTURE_INITIALIZED;
        }

        switch (this.state) {
            case UNINITIALIZED:
            case BITMAP_ERROR:
                // Mark ourself as requesting a bitmap and then asynchronously generate the bitmap
                this.state = State.BITMAP_REQUESTED;
                this.createTextBitmapAsynchronous();
                break;
            case BITMAP_REQUESTED:
                break;
            case BITMAP_INITIALIZED:
                this.bindBitmapToTexture(gl);
                // Looked up again because insertTexture has just added the entry the earlier
                // lookup could not find.
                textureEntry = textureCache.getTexture(gl, this.cacheKey);
                // There is no break here, so control falls through to the drawing code and the new
                // texture appears in this same frame.
                this.state = State.TEXTURE_INITIALIZED;
            default: {
                // Null while the bitmap is still being produced; nothing is drawn then.
                if (textureEntry != null) {
                    // Set color and alpha mask of texture (don't support independent colors for now)
                    gl.glColor4f(1.0f, 1.0f, 1.0f, super.alpha);

                    gl.glEnable(GL10.GL_BLEND);

                    // Bind texture of text
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureEntry.textureId);

                    // Enable the texture state and reset the texture coordinates
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glTexCoordPointer(NUM_FLOATS_PER_TEX_COORD, GL10.GL_FLOAT, 0, texCoordBuffer);

                    // Draw textured QUAD
                    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glVertexPointer(NUM_FLOATS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
                    // Four vertices drawn as a triangle strip form the quad; texCoords is filled
                    // in the same vertex order.
                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTICES);

                    // Turned off again so later draws do not inherit these client states.
                    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                }
            }
        }
    }

    @Override
    public Metadata getMetadata() {
        // Always throws; callers must check hasMetadata first.
        throw new IllegalStateException("GLText does not have metadata");
    }

    @Override
    public boolean hasMetadata() {
        return false;
    }

    /**
     * Creates an Opengl Texture from the overlay bitmap
     */
    private void bindBitmapToTexture(@NonNull final GL10 gl) {

        // Get width and height ensure even so that bitmap conversion is lossless
        final int width = ((int) this.rect.width() + 1) & ~1;
        // Odd sizes round up to even: 101.6 truncates to 101 and becomes 102, while 100 stays 100.
        // Requires a non-null bitmap; draw calls this only in BITMAP_INITIALIZED, which the worker
        // sets after assigning it.
        final int height = ((int) this.rect.height() + 1) & ~1;

        // round to power of 2 for hardware reasons
        final int widthRoundedToPow2 = GLHelper.getInstance().roundPower2(width);
        final int heightRoundedToPow2 = GLHelper.getInstance().roundPower2(height);

        // 2 bytes per pixel for the 4444 format
        final int textureBytesRequired = widthRoundedToPow2 * heightRoundedToPow2 * 2;

        // A new texture name is generated on every upload and handed to the cache. The byte count
        // uses the padded size, e.g. 256 by 64 at 2 bytes per pixel is 32768. The bitmap is
        // recycled after upload, so a later upload needs a fresh bitmap from the worker.
        gl.glGenTextures(1, this.textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textures[0]);

        // Set up texture state
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        // Clamping keeps linear filtering from sampling the opposite edge of the texture.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        // The sub-image upload fills only the top-left width by height region; the rest of the
        // power-of-two storage holds no bitmap data, so texture coordinates stop at the bitmap
        // size.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Allocate texture system memory
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, widthRoundedToPow2, heightRoundedToPow2, 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4, null);

        // Call texSubImage to convert from Bitmap, we use this instead of texImage, because to call texImage with
        // a Bitmap, default is RGBA_8888 which would require too much memory. So, instead we call texSubImage, which
        // does conversion.
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, this.bitmap.getBitmap());

        // Recycle the bitmap to free up memory
        this.bitmap.recycle();

        // initialize texture coordinates for this new bitmap
        this.initTextureCoordBuffer(this.glHelper);

        // Add bitmap to cache
        TextureCache.getInstance().insertTexture(gl, this.bitmapKey, width, height, widthRoundedToPow2,
                heightRoundedToPow2, textureBytesRequired, this.textures[0]);
    }

    /**
     * Queues a request in the bitmap worker thread pool (created in the global scope) for generating renderable bitmaps
     */
    private void createTextBitmapAsynchronous() {
        // Create the work item that will create a bitmap for our view
        final Runnable workItem = new Runnable() {
            // Runs on a bitmap worker thread and only builds the bitmap; the GL upload waits for
            // draw on the render thread.
            public void run() {

                // Get width and height ensure even so that bitmap conversion is lossless
                final int width = ((int) GLText.this.rect.width() + 1) & ~1;
                // Same rounding as bindBitmapToTexture and isDirty, so the bitmap, the cached
                // entry and the dirty check agree on size.
                final int height = ((int) GLText.this.rect.height() + 1) & ~1;

                final String bitmapText = text;
                final TextureCache.CacheKey renderKey = new TextureCache.CacheKey(id, cacheKey.category, bitmapText);

                // Create bitmap for this overlay
                final BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
                try {
                    bitmap = null;
                    bitmap = bitmapHelper.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                } catch (BitmapHelper.TrackedBitmapOutOfMemory e) {
                    Log.w(TAG, "Creation of Bitmap failed for GLText due to out of memory exception");
                }

                // A null bitmap leaves BITMAP_ERROR, which the next draw treats like UNINITIALIZED
                // and retries.
                if (bitmap == null) {
                    Log.w(TAG, "Creation of Bitmap failed for GLText");
                    GLText.this.state = State.BITMAP_ERROR;
                } else {
                    // Create paint for drawing background (dark translucent)
                    final Paint backgroundPaint = new Paint();
                    backgroundPaint.setStyle(Paint.Style.FILL);
                    backgroundPaint.setARGB(GLText.this.alpha, GLText.this.red, GLText.this.green, GLText.this.blue);

                    // scaling should be based only on device resolution to ensure that
                    // it scales consistently with other elements in the list view (ie, the gray bar)
                    // a more global change to the way this scaling works should ensure that things
                    // such as pictures likewise work consistently.  For now, this solution is specific to this problem.
                    final double scaledDensity = DisplayMetrics.getYDpi() / 160.0f * 10.0f;
                    // For a 240 dpi screen: 240 / 160 * 10 = 15, rounded to 15, scale 15 / 13 ≈
                    // 1.154, text size (int)(22 * 1.154) = 25.
                    final double scale = Math.round(scaledDensity) / 13.0;

                    // Create text paint
                    final TextPaint textPaint = new TextPaint();

                    // Use a Helvetica Neue Light font
                    final int textSize = (int) (22 * scale);
                    textPaint.setTextSize(textSize);
                    textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                    textPaint.setAntiAlias(true);
                    textPaint.setColor(Color.WHITE);

                    // Rect describing background area
                    final Rect backgroundRect = new Rect(0, 0, width, height);

                    // Inset the text so it doesn't overlap the edge of the background rect
                    final Rect textRect = new Rect(backgroundRect.left + PADDING, backgroundRect.top,
                            backgroundRect.right - PADDING, backgroundRect.bottom);

                    // Send the paint and rects to the bitmap helper to render overlay in background thread
                    try {
                        bitmap = bitmapHelper.addOverlayTextToBitmap(bitmap, bitmapText, backgroundPaint, backgroundRect,
                                textPaint, textRect, BitmapHelper.TextAlign.LEFT_MID);
                        // Set only after the text is drawn, so draw never uploads a half-built
                        // bitmap.
                        GLText.this.bitmapKey = renderKey;
                        GLText.this.state = State.BITMAP_INITIALIZED;

                        // Force the main view to re-render so our text shows up
                        final GLView view = GlobalScope.getInstance().createRenderer().getGLView();
                        // Without a new frame the bitmap would stay in BITMAP_INITIALIZED until
                        // something else triggers a draw.
                        if (view != null) {
                            view.requestRender();
                        }
                    } catch (BitmapHelper.TrackedBitmapOutOfMemory e) {
                        Log.w(TAG, "Failed to add Overlay text to GLText");
                        GLText.this.state = State.BITMAP_ERROR;
                    }
                }
            }
        };

        // Queue up our work item with the bitmap thread pool
        GlobalScope.getInstance().createBitmapWorkerPool().addToQueue(workItem);
    }

    /**
     * Initialize texture coordinates for GLRenderer to use to render our text
     */
    private void initTextureCoordBuffer(final GLHelper glHelper) {
        final int widthRoundedToPow2 = glHelper.roundPower2((int) this.rect.width());
        final int heightRoundedToPow2 = glHelper.roundPower2((int) this.rect.height());

        // The quad samples from one texel in from the left edge to one texel short of the bitmap's
        // right edge, and from the first row down to the bitmap height. For a 200 by 40 rect in a
        // 256 by 64 texture: s runs from 0.0039 to 0.7773 and t from 0 to 0.625.
        final float content_x = 1.0f / widthRoundedToPow2;
        final float content_width = (this.rect.width() / widthRoundedToPow2) - content_x;

        final float content_height = this.rect.height() / heightRoundedToPow2;
        final float content_y = 0.0f;

        // Apply texture coordinates to our quad
        this.texCoords[0] = content_x;
        // One (s, t) pair per vertex: (left, bottom), (right, bottom), (left, top), (right, top)
        // of the bitmap region, where t = 0 is the bitmap's first row as uploaded.
        this.texCoords[1] = content_height;
        this.texCoords[2] = content_width;
        this.texCoords[3] = content_height;
        this.texCoords[4] = content_x;
        this.texCoords[5] = content_y;
        this.texCoords[6] = content_width;
        this.texCoords[7] = content_y;
        glHelper.setFloatBufferValuesFromFloatArray(this.texCoordBuffer, this.texCoords);
    }

    /**
     * A missing entry counts as dirty. Otherwise only a size change counts, since the text is
     * already part of the key.
     */
    private boolean isDirty(@CheckForNull final TextureCache.CacheEntry entry) {
        return entry == null || entry.width != (((int) this.rect.width() + 1) & ~1) ||
                entry.height != (((int) this.rect.height() + 1) & ~1);
    }

    /**
     * The normal path is UNINITIALIZED, BITMAP_REQUESTED, BITMAP_INITIALIZED, TEXTURE_INITIALIZED.
     * BITMAP_ERROR, a lost entry or a resized entry sends it back to a new request.
     */
    private enum State {
        UNINITIALIZED, BITMAP_REQUESTED, BITMAP_INITIALIZED, BITMAP_ERROR, TEXTURE_INITIALIZED
    }
}
