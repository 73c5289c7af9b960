package com.amazon.gallery.foundation.materials;

import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;

/**
 * Selects the shader program a drawable is drawn with and sets that program's own uniforms.
 */
public class Tex2dMaterial {
    /**
     * Name of the shader program, as taken by Tex2dShaderPrograms.getShaderHandles.
     */
    public int shaderProgramName = 0;

    /**
     * The plain program has no uniforms of its own.
     */
    public void draw(Tex2dShaderHandles handles) {
    }
}
