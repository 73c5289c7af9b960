/*
 * Looks up the uniform locations used by the gallery shaders once the base handles are linked: the
 * antialias threshold, a second texture sampler, two shadow scales and four image border corners.
 * Materials cast the handles to this class and read the public int fields when drawing, so
 * linkHandles must run against a linked program first.
 */
package com.amazon.gallery.framework.gallery.gfx;

import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shader handles for the gallery-specific uniforms (poker antialiasing and shadow borders).
 */
public final class Tex2dGalleryShaderHandles extends Tex2dShaderHandles {
    public int texturePokerAntialiasThresholdHandle;
    public int textureSampler1Handle;
    public int shadowScaleTexCoordHandle;
    public int shadowScaleMeshHandle;
    public int imageTexCoordBorderTopLeftHandle;
    public int imageTexCoordBorderTopRightHandle;
    public int imageTexCoordBorderBottomLeftHandle;
    public int imageTexCoordBorderBottomRightHandle;

    @Override
    public final void linkHandles(GL10 gl, int program) {
        // The base handles are linked first so this subclass only adds the gallery-specific
        // uniforms on top.
        super.linkHandles(gl, program);

        // A name that is missing or optimized out of the program yields -1, and GL ignores uniform
        // calls made with -1.
        texturePokerAntialiasThresholdHandle = GLES20.glGetUniformLocation(program, "u_AntialiasThreshold");
        textureSampler1Handle = GLES20.glGetUniformLocation(program, "u_Texture1");
        shadowScaleMeshHandle = GLES20.glGetUniformLocation(program, "u_ShadowScaleMesh");
        shadowScaleTexCoordHandle = GLES20.glGetUniformLocation(program, "u_ShadowScaleTexCoord");
        imageTexCoordBorderTopLeftHandle = GLES20.glGetUniformLocation(program, "u_ImageTexCoordBorderTopLeft");
        imageTexCoordBorderTopRightHandle = GLES20.glGetUniformLocation(program, "u_ImageTexCoordBorderTopRight");
        imageTexCoordBorderBottomLeftHandle = GLES20.glGetUniformLocation(program, "u_ImageTexCoordBorderBottomLeft");
        imageTexCoordBorderBottomRightHandle = GLES20.glGetUniformLocation(program, "u_ImageTexCoordBorderBottomRight");
    }
}
