/*
 * Static helpers for OpenGL ES 2.0 code. They convert Android colors to float RGBA, wrap arrays in
 * native-order direct buffers, compile shaders and link programs, and pick a bitmap decode sample
 * size. It also holds shared default textures that start as one EmptyTexture, along with callbacks
 * waiting until fireDefaultTexturesLoaded reports those textures ready. onGLContextDestroyed
 * restores the empty textures and re-arms the callback queue for the next context.
 */
package com.amazon.gallery.foundation.gfx;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Log;

import com.amazon.gallery.foundation.gfx.texture.EmptyTexture;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.resource.AndroidResourceUtils;
import com.amazon.gallery.foundation.utils.resource.ResourceUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;

public class GfxUtils {

    private static final String TAG = GfxUtils.class.getName();

    private static final Texture EMPTY_TEXTURE = new EmptyTexture();

    /**
     * Volatile, so a texture set on one thread is seen by others, for example the GL thread.
     */
    private static volatile Texture unloadedTexture = EMPTY_TEXTURE;
    private static volatile Texture plainTexture = EMPTY_TEXTURE;
    private static volatile Texture transparentTexture = EMPTY_TEXTURE;
    private static volatile Texture erroredTexture = EMPTY_TEXTURE;
    private static volatile Texture shadowTexture = EMPTY_TEXTURE;

    /**
     * Pending until fireDefaultTexturesLoaded runs; being a HashSet, an equal runnable is kept
     * once and run order is not defined.
     */
    private static final Set<Runnable> textureLoadCallbacks = new HashSet<Runnable>();

    private static boolean finishedTextureLoad = false;

    private static ResourceUtils resourceUtils = new AndroidResourceUtils();


    private GfxUtils() { }

    /**
     * Each channel is scaled from 0-255 to 0-1, so 0xFF808080 gives red, green and blue of about
     * 0.502 and alpha 1.0.
     */
    public static float[] androidToGlColor( int color ) {
        float red = (float) Color.red(color) / 255;
        float green = (float) Color.green(color) / 255;
        float blue = (float) Color.blue(color) / 255;
        float alpha = (float) Color.alpha(color) / 255;
        return new float[]{red, green, blue, alpha};
    }

    /**
     * Four bytes per float in native byte order, and the position is reset to 0 so GL reads from
     * the first value.
     */
    public static FloatBuffer createFloatBuffer( float[] floats ) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(floats.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(floats);
        floatBuffer.position(0);
        return floatBuffer;
    }

    /**
     * Two bytes per short, prepared as in createFloatBuffer.
     */
    public static ShortBuffer createShortBuffer( short[] shorts ) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(shorts.length * 2);
        buffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        shortBuffer.put(shorts);
        shortBuffer.position(0);
        return shortBuffer;
    }

    /**
     * Either returns a nonzero handle or throws; a failed compile deletes the shader and logs its
     * info log with the source.
     */
    public static int compileShader(int shaderType, String shaderSource) {
        int shaderHandle = GLES20.glCreateShader( shaderType );
        if ( shaderHandle != 0 ) {
            GLES20.glShaderSource( shaderHandle, shaderSource );
            GLES20.glCompileShader( shaderHandle );
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv( shaderHandle, 35713, compileStatus, 0 );
            if ( compileStatus[0] == 0 ) {
                GLogger.e( TAG, "Error compiling shader: %s, ShaderType is %d. ShaderSource:\n%s",
                        GLES20.glGetShaderInfoLog(shaderHandle), shaderType, shaderSource);
                GLES20.glDeleteShader( shaderHandle );
                shaderHandle = 0;
            }
        } else {
            // Only log here, the error check for shaderHandle is right below
            GLogger.e( TAG, "Error creating shader: %s, ShaderType is %d. ShaderSource:\n%s",
                    GLES20.glGetShaderInfoLog(shaderHandle), shaderType, shaderSource);
        }

        if ( shaderHandle == 0 ) {
            throw new RuntimeException( "Error creating shader. Please check error log for additional information" );
        }
        return shaderHandle;
    }

    /**
     * Like compileShader, it either returns a nonzero handle or throws, and a failed link deletes
     * the program.
     */
    public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle, String[] attributes) {
        int programHandle = GLES20.glCreateProgram();
        if (programHandle != 0) {
            // Bind the vertex shader to the program.
            GLES20.glAttachShader( programHandle, vertexShaderHandle );

            // Bind the fragment shader to the program.
            GLES20.glAttachShader( programHandle, fragmentShaderHandle );

            if ( attributes != null ) {
                // Bind attributes
                int size = attributes.length;
                for (int i = 0; i < size; i++) {
                    // Attribute i of the array gets location i; these bindings apply at the link
                    // that follows.
                    GLES20.glBindAttribLocation( programHandle, i, attributes[i] );
                }
            }

            // Link the two shaders together into a program.
            GLES20.glLinkProgram( programHandle );

            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv( programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0 );

            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                Log.e( "GfxUtils", "Error compiling program: " + GLES20.glGetProgramInfoLog(programHandle) );
                GLES20.glDeleteProgram( programHandle );
                programHandle = 0;
            }
        }

        if (programHandle == 0) {
            throw new RuntimeException( "Error creating program." );
        }
        return programHandle;
    }

    public static final Texture getEmptyTexture() {
        return EMPTY_TEXTURE;
    }

    public static void setPlainTexture( Texture texture ) {
        plainTexture = texture;
    }

    public static void setUnloadedTexture( Texture texture ) {
        unloadedTexture = texture;
    }

    public static void setErroredTexture( Texture texture ) {
        erroredTexture = texture;
    }

    public static void setTransparentTexture( Texture texture ) {
        transparentTexture = texture;
    }

    public static void setShadowTexture( Texture texture ) {
        shadowTexture = texture;
    }

    public static Texture getPlainTexture() {
        return plainTexture;
    }

    public static Texture getUnloadedTexture() {
        return unloadedTexture;
    }

    public static Texture getErroredTexture() {
        return erroredTexture;
    }

    public static Texture getShadowTexture() {
        return shadowTexture;
    }

    public static int getPlainTextureName() {
        return plainTexture.getTextureName();
    }

    /**
     * The flag is set before the callbacks run, so a registration made from inside one runs at
     * once and is not queued.
     */
    public static void fireDefaultTexturesLoaded() {
        finishedTextureLoad = true;
        for ( Runnable runnable : textureLoadCallbacks ) {
            runnable.run();
        }
        textureLoadCallbacks.clear();
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        return calculateInSampleSize(options, reqSize, true);
    }

    /**
     * With true, the larger ratio is used so the result still covers reqSize on both sides; with
     * false, the smaller ratio fits within it. For 4000x3000 and reqSize 1000, true gives ratio
     * 0.333, sample height 1000 and size 3, while false gives ratio 0.25, sample height 750 and
     * size 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize, boolean isTextureDecode) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        float widthRatio = (float) reqSize / (float) width;
        float heightRatio = (float) reqSize / (float) height;

        float ratio = 0.0f;
        if(isTextureDecode == true){
            ratio = Math.max(heightRatio, widthRatio);
        }else{
            ratio = Math.min(heightRatio, widthRatio);
        }

        if (ratio < 1) {
            int sampleHeight = Math.round(ratio * height);
            int sampleWidth = Math.round(ratio * width);
            if (height > sampleHeight || width > sampleWidth) {
                if (width > height) {
                    inSampleSize = Math.round((float)height / (float)sampleHeight);
                } else {
                    inSampleSize = Math.round((float)width / (float)sampleWidth);
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Runs at once when the default textures have already loaded, and otherwise waits for
     * fireDefaultTexturesLoaded.
     */
    public static void registerTextureLoadCallback( Runnable runnable ) {
        if ( finishedTextureLoad ) {
            runnable.run();
        } else {
            textureLoadCallbacks.add( runnable );
        }
    }

    /**
     * Textures from the lost context are replaced by the empty texture, and pending callbacks are
     * dropped, so callers must register again.
     */
    public static void onGLContextDestroyed() {
        unloadedTexture = EMPTY_TEXTURE;
        plainTexture = EMPTY_TEXTURE;
        transparentTexture = EMPTY_TEXTURE;
        erroredTexture = EMPTY_TEXTURE;
        shadowTexture = EMPTY_TEXTURE;
        textureLoadCallbacks.clear();
        finishedTextureLoad = false;
    }
}
