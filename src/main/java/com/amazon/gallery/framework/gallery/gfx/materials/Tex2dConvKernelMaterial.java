/*
 * Uploads a one-texel step and a 3x3 kernel to a convolution shader. Subclasses choose the program
 * and kernel in their constructors; imageDrawable must be set before draw.
 */
package com.amazon.gallery.framework.gallery.gfx.materials;

import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;
import com.amazon.gallery.foundation.gfx.shader.Tex2dConvKernelShaderHandles;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;
import com.amazon.gallery.framework.gallery.gfx.ConvolutionKernels;

/**
 * Material that applies a 3x3 convolution kernel to the drawable's texture.
 */
public class Tex2dConvKernelMaterial extends Tex2dMaterial {
    public float[] convKernel;
    public ImageDrawable imageDrawable;

    public Tex2dConvKernelMaterial () {
        // Default kernel until a subclass or caller replaces it.
        convKernel = ConvolutionKernels.NO_KERNEL;
    }

    @Override
    public final void draw(Tex2dShaderHandles handles) {
        // With any other handles type draw sets no uniforms.
        if (handles instanceof Tex2dConvKernelShaderHandles) {
            Tex2dConvKernelShaderHandles castHandles = (Tex2dConvKernelShaderHandles) handles;

            Texture dst = imageDrawable.getTexture();
            // Example: a visible width of 512 gives a step of 1/512, about 0.00195 in texture
            // coordinates.
            GLES20.glUniform1f(castHandles.texelWidthHandle, 1.0f / dst.getVisibleWidth());
            GLES20.glUniform1f(castHandles.texelHeightHandle, 1.0f / dst.getVisibleHeight());

            // Reads 9 floats from convKernel as column-major, since transpose is false.
            GLES20.glUniformMatrix3fv(castHandles.convKernelHandle, 1, false, this.convKernel, 0);
        }
    }
}
