/*
 * Extends the base tex2d shader set with gallery vertex and fragment sources, pairs them into
 * programs and creates their handles. init appends everything after the base entries, so the
 * gallery programs sit at indexes 4 to 8. The lookup methods then turn a small lookup index into
 * one of those positions, with separate mappings for plain textures and external textures.
 * createShaderHandles and doesShaderRequireTex2DExt switch on those same indexes, and anything
 * else is passed to the base class.
 */
package com.amazon.gallery.framework.gallery.gfx;

import com.amazon.gallery.foundation.gfx.shader.ShaderLoader;
import com.amazon.gallery.foundation.gfx.shader.Tex2dConvKernelShaderHandles;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderPrograms;

/**
 * The shader programs of the Gallery: the base tex2d programs plus the Gallery's custom shaders.
 */
public final class GalleryShaderPrograms extends Tex2dShaderPrograms {

    //fields
    protected static final ShaderLoader GALLERY_JAVA_CLASS_SHADER_LOADER = new GalleryJavaClassShaderLoader();

    /**
     * Empty constructor for this class
     */
    public GalleryShaderPrograms() {}

    /**
     * Initialize the paths to shader programs, ie vertex+fragment shader pairs and initialize shaderhandles
     * that are associated with the programs.
     */
    @Override
    public final void init() {
        // This runs first so the gallery entries are appended after whatever the base class
        // registers, and every index below depends on that order.
        super.init();
        vtxShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/vtx/shadow_vtx.glsl");
        vtxShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/vtx/vtx_conv_4.glsl");
        fragShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/frag/tex2d_poker.glsl");
        fragShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/frag/shadow_frag.glsl");
        fragShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/frag/shadow_frag_ext.glsl");
        fragShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/frag/tex2d_gauss_4.glsl");
        fragShaderFilenames.add("com/amazon/gallery/framework/gallery/res/shaders/frag/tex2d_ext_gauss_4.glsl");
        //load the individual fragment and vertex shaders into a program
        programMetadata.add(new ShaderProgramMetadata(0, 4));
        // In order, the second arguments 4 to 8 match the five fragment sources added above. They
        // are also the numbers that createShaderHandles and doesShaderRequireTex2DExt switch on.
        programMetadata.add(new ShaderProgramMetadata(1, 5));
        programMetadata.add(new ShaderProgramMetadata(1, 6));
        programMetadata.add(new ShaderProgramMetadata(2, 7));
        programMetadata.add(new ShaderProgramMetadata(2, 8));
        //pre-populate the shaders lists with values for easy access at render time
        for (int i = 0; i < 2; i++) {
            // There is one -1 placeholder for each of the two vertex sources added above, and the
            // next loop does the same for the five fragment sources.
            compiledVtx.add(-1);
        }
        for (int i = 0; i < 5; i++) {
            compiledFrag.add(-1);
        }
        for (int i = 0; i < 5; i++) {
            //instantiate shader handles
            shaderHandles.add(new Tex2dGalleryShaderHandles());
        }
        // The count is nine because the five programs added here take indexes up to 8.
        totalShaderPrograms = 9;
    }

    /**
     * Counters 4 to 6 get gallery handles, and 7 and 8, the Gaussian entries, get
     * convolution-kernel handles. Any other counter uses the base class's choice.
     */
    @Override
    public final Tex2dShaderHandles createShaderHandles(int counter) {
        Tex2dShaderHandles tex2dShaderHandles;
        switch (counter) {
            case 4:
            case 5:
            case 6:
                tex2dShaderHandles = new Tex2dGalleryShaderHandles();
                break;
            case 7:
            case 8:
                tex2dShaderHandles = new Tex2dConvKernelShaderHandles();
                break;
            default:
                tex2dShaderHandles = super.createShaderHandles(counter);
                break;
        }
        return tex2dShaderHandles;
    }

    /**
     * Plain-texture lookup maps 2→4, 3→5 and 4→7. For example, lookup index 4 returns the handles
     * at position 7, while the external-texture lookup maps the same 4 to 8.
     */
    @Override
    public final Tex2dShaderHandles getShaderHandlesForTex2d(int shaderHandlesIndex) {
        Tex2dShaderHandles ret;
        switch (shaderHandlesIndex) {
            case 2:
                ret = shaderHandles.get(4);
                break;
            case 3:
                ret = shaderHandles.get(5);
                break;
            case 4:
                ret = shaderHandles.get(7);
                break;
            default:
                ret = super.getShaderHandlesForTex2d(shaderHandlesIndex);
                break;
        }
        return ret;
    }

    @Override
    public final boolean doesShaderRequireTex2DExt(int fragmentShaderIndex) {
        // Indexes 6 and 8 line up with the two _ext fragment sources, so only they answer true.
        // Index 7 is not listed and falls through to the base class.
        switch (fragmentShaderIndex) {
            case 4:
            case 5:
                return false;
            case 6:
            case 8:
                return true;
            default:
                return super.doesShaderRequireTex2DExt(fragmentShaderIndex);
        }
    }

    @Override
    public final Tex2dShaderHandles getShaderHandlesForTex2dExt(int shaderHandlesIndex) {
        Tex2dShaderHandles ret;
        switch (shaderHandlesIndex) {
            case 3:
                ret = shaderHandles.get(6);
                break;
            case 4:
                ret = shaderHandles.get(8);
                break;
            default:
                ret = super.getShaderHandlesForTex2dExt(shaderHandlesIndex);
                break;
        }
        return ret;
    }

    /**
     * Get the {@link ShaderLoader} for the gallery, which serves the gallery's shader sources.
     * @return the shader loader to use.
     */
    @Override
    protected final ShaderLoader getShaderLoaderFor() {
        // The single static loader is shared by every instance.
        return GALLERY_JAVA_CLASS_SHADER_LOADER;
    }
}
