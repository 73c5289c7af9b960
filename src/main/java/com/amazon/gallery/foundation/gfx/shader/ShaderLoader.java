package com.amazon.gallery.foundation.gfx.shader;

/**
 * Interface for objects that obtain shader source code.
 */
public interface ShaderLoader {

    /**
     * Returns the source code for a GL shader at given path.
     *
     * @param path - path where to load the shader source code from.
     * @return String containing the shader program source code.
     */
    public String loadShaderSource(String path);
}
