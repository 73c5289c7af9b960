package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.math.MathUtils;

/**
 * Holds a decoded Bitmap until loadTexture uploads it to a new GL_TEXTURE_2D texture object,
 * optionally generating mipmaps, then recycles the bitmap or returns it to a BitmapPool. setBitmap
 * or initTextureWithBitmapAndKey must come before loadTexture, which needs a current GLES 2.0
 * context; destroyTexture deletes the GL texture and clears the size bookkeeping.
 */
public class AndroidTexture extends Texture {
    private static final String TAG = AndroidTexture.class.getName();
    private Bitmap bitmap = null;
    private long byteSize = 0;
    private boolean convertToMipmap = false;
    /**
     * When set, loadTexture gives the bitmap back to this pool instead of recycling it.
     */
    private BitmapPool bitmapPool;

    public AndroidTexture() {
        super.textureBindingType = GLES20.GL_TEXTURE_2D;
    }

    public final void setBitmapPool(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Approximate memory cost: a 256x256 ARGB_8888 bitmap has 1024 row bytes, giving 262144.
        this.byteSize = bitmap.getRowBytes() * bitmap.getHeight();
        this.width = this.visibleWidth = bitmap.getWidth();
        this.height = this.visibleHeight = bitmap.getHeight();
        this.isDataDecoded = true;
    }

    @Override
    public final long getByteSize() {
        return this.byteSize;
    }

    @Override
    public final void loadTexture() {
        int texturebindingType = super.textureBindingType;
        int textureWrapping = super.textureWrapping;
        int textureMagFilter = super.textureMagFilter;

        if (null == this.bitmap) {
            throw new RuntimeException("Error: bitmap is null");
        }

        // Create texture object
        GLES20.glGenTextures(1, super.textureName, 0);
        if (0 == super.textureName[0]){
            throw new RuntimeException("Error loading texture");
        }

        // Bind the texture to the texture name
        GLES20.glBindTexture(texturebindingType, super.textureName[0]);

        // Set texture parameters
        GLES20.glTexParameteri(texturebindingType, GLES20.GL_TEXTURE_WRAP_S, textureWrapping);
        GLES20.glTexParameteri(texturebindingType, GLES20.GL_TEXTURE_WRAP_T, textureWrapping);
        GLES20.glTexParameteri(texturebindingType, GLES20.GL_TEXTURE_MAG_FILTER, textureMagFilter);
        GLES20.glTexParameteri(texturebindingType, GLES20.GL_TEXTURE_MIN_FILTER, super.textureMinFilter);

        // Wrap and filter parameters are set on the bound texture before this level-0 upload,
        // which takes its format from the bitmap itself.
        GLUtils.texImage2D(texturebindingType, 0, this.bitmap, 0);
        boolean mipMapFiltering =
                (super.textureMinFilter == GLES20.GL_NEAREST_MIPMAP_NEAREST ||
                        super.textureMinFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST ||
                        super.textureMinFilter == GLES20.GL_NEAREST_MIPMAP_LINEAR ||
                        super.textureMinFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR);

        // Mipmaps are generated only for power-of-two sizes, which GLES 2.0 requires for
        // mipmapping: 512x256 qualifies, while 500x256 does not and only gets the warning below
        // when a mipmap filter is set.
        if (convertToMipmap && MathUtils.isPowerOfTwo(super.width) && MathUtils.isPowerOfTwo(super.height)) {
            if (!mipMapFiltering) {
                GLogger.w(TAG, "warning: creating mipmap, but textureMinFilter is not using a mipmap");
            }
            // estimate memory size increased because of mipmap
            byteSize = (long) (byteSize * 1.33f);
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
            GLES20.glGenerateMipmap(texturebindingType);
        }
        else if (mipMapFiltering){
            GLogger.w(TAG, "warning: mipmap not created, but textureMinFilter is using a mipmap filter. Check image size.");
        }

        GLES20.glFlush();

        // Without a pool the pixels are freed at once and the field is cleared, so a second
        // loadTexture without a new bitmap throws.
        if (bitmapPool == null) {
            this.bitmap.recycle();
            this.bitmap = null;
        } else {
            bitmapPool.release(bitmap);
        }

        super.isLoaded = true;
    }

    @Override
    public final void destroyTexture() {

        GLES20.glDeleteTextures(1, super.textureName, 0);
        this.bitmap = null;
        super.isLoaded = false;
        this.isDataDecoded = false;
        this.byteSize = 0;
        this.width = 0;
    }

    public final void initTextureWithBitmapAndKey(Bitmap bitmap, Object textureKey) {
        this.setBitmap(bitmap);
        this.setKey(textureKey);
    }

    /**
     * Indicates the texture should be converted to mipmap when loaded.  Only textures whose width and height
     * are powers of two are converted.
     */
    public final void setConvertToMipmap() {
        // Switching the min filter to a mipmap mode keeps it consistent with the mipmap check in
        // loadTexture, so power-of-two textures load without a warning.
        this.convertToMipmap = true;
        textureMinFilter = GLES20.GL_LINEAR_MIPMAP_NEAREST;
    }
}
