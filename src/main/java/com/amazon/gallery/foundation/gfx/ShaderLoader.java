package com.amazon.gallery.foundation.gfx;

/**
 * Used to load shader source code from a shader path.
 */
public interface ShaderLoader {
    
    /**
     * Used to load shader source code from a shader path. 
     *  
     * @param shaderSourceFileRelative
     *  The shader path, which ends with .glsl
     * @return
     *  The shader source code, or null, if not found
     */
    public String loadShaderSource(String shaderSourceFileRelative);
    
}
