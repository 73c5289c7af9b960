package com.amazon.gallery.foundation.gfx.shader;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shader uniform and attribute handles of the 2D texture shader program,
 * extended by the texel size and convolution kernel uniforms.
 * <p/>
 * NOTE: THIS CLASS ASSUMES THE PROGRAM DEFINES THE UNIFORMS
 * u_TexelWidth, u_TexelHeight, u_ConvKernel
 */
public final class Tex2dConvKernelShaderHandles extends Tex2dShaderHandles {

    public int texelWidthHandle;

    public int texelHeightHandle;

    public int convKernelHandle;

    @Override
    public final void linkHandles(final GL10 gl, final int handle) {
        super.linkHandles(gl, handle);

        // Uses programHandle set by super.linkHandles, so the super call must come first. A
        // uniform the program lacks yields -1, and GL ignores uploads to location -1.
        texelWidthHandle = GLES20.glGetUniformLocation(programHandle, "u_TexelWidth");
        texelHeightHandle = GLES20.glGetUniformLocation(programHandle, "u_TexelHeight");
        convKernelHandle = GLES20.glGetUniformLocation(programHandle, "u_ConvKernel");

    }
}
