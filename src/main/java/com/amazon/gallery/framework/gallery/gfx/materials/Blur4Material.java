/*
 * Convolution material preset to shader program 4 with the 4-tap Gaussian kernel.
 */
package com.amazon.gallery.framework.gallery.gfx.materials;

import com.amazon.gallery.framework.gallery.gfx.ConvolutionKernels;

public final class Blur4Material extends Tex2dConvKernelMaterial {

    public Blur4Material() {
        this.shaderProgramName = 4;
        this.convKernel = ConvolutionKernels.GAUSSIAN_KERNEL_FOR_4_TAP;
    }
}
