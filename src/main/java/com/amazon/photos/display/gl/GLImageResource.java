/*
 * Draws a bundled image resource as a textured quad at z 1. The first draw decodes the resource
 * into a power-of-two texture and registers it in TextureCache. The cache key pairs a fixed
 * ObjectID with the resource id and a category chosen by screen orientation. Later draws reuse the
 * cached texture. Texture coordinates come from computeTexCoords, which scales them back from the
 * padded texture size to the bitmap's real size.
 */
package com.amazon.photos.display.gl;

import android.graphics.RectF;
import android.opengl.GLUtils;
import android.util.Log;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.device.DisplayMetrics;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.provider.BitmapHelper;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * An image resource that can be drawn using OpenGL.
 */
@ParametersAreNonnullByDefault
public class GLImageResource extends GLDrawable {
    private static final String TAG = "GLImageResource";

    private final int resourceId;

    private final int[] textures = new int[2];

    private int width;

    private int height;

    private final ObjectID resObjectID;

    public GLImageResource(int resourceId) {
        this.resourceId = resourceId;
        // Each resource id therefore gets its own cache entry per orientation category.
        resObjectID = new ObjectID(0L, resourceId);
    }

    @Override
    public void setRect(@NonNull final RectF rect) {
        super.setRect(rect, 1f);
    }

    public void makeTexture(@NonNull final GL10 gl) {
        // The decode bounds are the rectangle's size rounded up to powers of two, e.g. a 300×200
        // rect gives 512×256.
        int roundedBoundingWidth = glHelper.roundPower2((int)rect.width());
        int roundedBoundingHeight = glHelper.roundPower2((int)rect.height());

        BitmapHelper.TrackedBitmap texBitmap = null;
        try {
            texBitmap = GlobalScope.getInstance().createBitmapHelper().decodeBitmapResource(resourceId, roundedBoundingWidth, roundedBoundingHeight);
        } catch (BitmapHelper.TrackedBitmapOutOfMemory oom) {
            Log.w(TAG, "Creation of Bitmap failed for GLImageResource due to out of memory exception");
            // Nothing is inserted into the cache, so draw's second lookup misses and the frame
            // skips this image. The next draw tries again.
            return; // bail out!
        }

        width = texBitmap.getWidth();
        height = texBitmap.getHeight();

        // A 300×200 bitmap is counted as 512 × 256 × 4 = 524288 bytes, because the GL texture is
        // allocated at the padded size.
        int textureSize = glHelper.roundPower2(width) * glHelper.roundPower2(height) * 4; // 4 bytes (RGBA) per pixel
        synchronized (geometryBufferLock) {
            gl.glGenTextures(1, textures, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

            // The mipmap flag is set before the upload so that GL builds mipmaps when the pixel
            // data arrives.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, 1.0f);

            // allocate a texture
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(texBitmap.getBitmap()), glHelper.roundPower2(width),
                    glHelper.roundPower2(height), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

            // fill texture with image pixels
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, texBitmap.getBitmap());

            // The bitmap can be recycled here because its pixels have already been copied into the
            // GL texture.
            texBitmap.recycle();
        }

        // The category must be chosen the same way here and in draw. Otherwise the key used for
        // insertion and the key used for lookup would differ.
        TextureCache.Category cat = TextureCache.Category.PORTRAIT_RES;
        if (DisplayMetrics.getOrientation() == DisplayMetrics.Orientation.LANDSCAPE) {
            cat = TextureCache.Category.LANDSCAPE_RES;
        }
        final TextureCache.CacheKey cacheKey = new TextureCache.CacheKey(resObjectID, cat);
        // Both the real bitmap size and the padded power-of-two size are stored. draw later passes
        // the real size to computeTexCoords.
        TextureCache.getInstance().insertTexture(gl, cacheKey, width, height, glHelper.roundPower2(width), glHelper.roundPower2(height),
                textureSize, textures[0]);
    }

    @Override
    public void draw(@NonNull final GL10 gl) {
        TextureCache cache = TextureCache.getInstance();
        TextureCache.Category cat = TextureCache.Category.PORTRAIT_RES;
        if (DisplayMetrics.getOrientation() == DisplayMetrics.Orientation.LANDSCAPE) {
            cat = TextureCache.Category.LANDSCAPE_RES;
        }
        final TextureCache.CacheKey cacheKey = new TextureCache.CacheKey(resObjectID, cat);
        final TextureCache.CacheEntry cacheEntry = cache.getTexture(gl, cacheKey);

        // On a miss the texture is built and the cache is checked again. The recursive call
        // happens only if the entry now exists, so it goes straight to the drawing branch.
        if (cacheEntry == null) {
            makeTexture(gl);
            if (cache.getTexture(gl, cacheKey) != null) {
                draw(gl);
            }
        } else {
            // compute texture coords for visible part of the texture
            glHelper.computeTexCoords(texCoords, rect, cacheEntry.width, cacheEntry.height);
            // computeTexCoords throws on an empty rect, so setRect must be given a non-empty
            // rectangle before draw reaches this branch.
            glHelper.setFloatBufferValuesFromFloatArray(texCoordBuffer, texCoords);

            // we don't want blending anymore ...
            gl.glDisable(GL10.GL_BLEND);
            // Turning off blending and using an opaque white color keeps tint or transparency left
            // over from earlier drawing, such as highlight(), off this image.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

            // Select the texture ...
            gl.glBindTexture(GL10.GL_TEXTURE_2D, cacheEntry.textureId);

            // point the gl pipeline to the parts of this Image we want to draw ...
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(NUM_FLOATS_PER_TEX_COORD, GL10.GL_FLOAT, 0 /* densely packed */, texCoordBuffer);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(NUM_FLOATS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);

            // generate triangles for OpenGL from the given (triangle-strip) vertices
            // note that parameter 3 is the total vertexBuffer length / vertex size)
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTICES);

            // done with the state changes ...
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            // Both client states are disabled again so that later draw calls do not read these
            // arrays by accident.
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
    }

    @Override
    public Metadata getMetadata() {
        // Callers must not ask this drawable for metadata, because the call throws.
        throw new IllegalStateException("GLImageResource does not have metadata");
    }

    @Override
    public int getLoadedTextureCount() {
        // The count is fixed at 1, so isTextureLoaded reports true (1 ≥ 1) even before makeTexture
        // has run.
        return 1;
    }

}
