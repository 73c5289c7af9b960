/*
 * Serves GLSL shader source text from a static in-memory map instead of reading shader files. A
 * static initializer registers one vertex shader and four fragment shader variants under fixed
 * paths. Subclasses can add or replace entries through addShaderSource, and loadShaderSource
 * returns whatever string is stored for the exact path. Because the map is static, an entry added
 * through any subclass is seen by every loader instance.
 */
package com.amazon.gallery.foundation.gfx;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads shader source code from sources held in memory, keyed by shader path.
 */
public class JavaClassShaderLoader implements ShaderLoader {
    
    /**
     * Keys are shader paths ending in .glsl and values are complete shader sources; lookups match
     * the key string exactly, including case and separators.
     */
    private static final Map<String, String> PATH_TO_SOURCE = new HashMap<String, String>();

    /**
     * Associate the built-in shader file paths with their source code.
     */
    static {
        // Vertex shader: positions go through u_MVPMatrix, each texture coordinate is multiplied
        // by u_TexMatrix as (x, y, 0, 1), vertex color rgb is scaled by u_Brightness and alpha is
        // replaced by u_Alpha, so every fragment variant below receives brightness and alpha only
        // through v_Color.
        PATH_TO_SOURCE.put("com/amazon/gallery/foundation/gfx/res/shaders/vtx/vtx.glsl",
                "// A constant representing the combined model/view/projection matrix.\nuniform mat4 u_MVPMatrix;\nuniform mat4 u_TexMatrix;\nuniform float u_Alpha;\nuniform float u_Brightness;\n       \n// Per-vertex position information we will pass in.\nattribute vec4 a_Position;\n// Per-vertex color information we will pass in.\nattribute vec4 a_Color;\n// tex coordinate that we will pass in\nattribute vec2 a_TexCoordinate0;\n// tex coordinate reference from 0 to 1\nattribute vec2 a_TexCoordinateRef;\n\n// tex coordinate to pass to the pixel shader\nvarying vec2 v_TexCoordinate0;\n// this is the reference tex coordinate from 0 to 1\nvarying vec2 v_TexCoordinateRef;\n// This will be passed into the fragment shader.\nvarying vec4 v_Color;           \n// The entry point for our vertex shader.\nvoid main()\n{                          \n    // Pass the color through to the fragment shader.\n    // It will be interpolated across the triangle.\n    v_Color.rgb = a_Color.rgb * u_Brightness;\n    \n    // now, can set a alpha color for transparency\n    v_Color.a = u_Alpha;\n    \n    // transform our tex coordinates here\n    vec4 texCoordinate = vec4(a_TexCoordinate0.x, a_TexCoordinate0.y, 0.0, 1.0);\n    vec4 texTransformed = u_TexMatrix * texCoordinate;\n    v_TexCoordinate0 = texTransformed.xy;\n    v_TexCoordinateRef = a_TexCoordinateRef;\n    \n    // gl_Position is a special variable used to store the final position.\n    // Multiply the vertex by the matrix to get the final point in\n    gl_Position = u_MVPMatrix * a_Position;\n}         ");
        // Plain 2D fragment shader: output is v_Color times the sampled texel, so the texture's
        // own alpha and u_Alpha multiply together, e.g. texel alpha 0.5 with u_Alpha 0.8 gives
        // 0.4.
        PATH_TO_SOURCE.put("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d.glsl",
                "// Set the default precision to medium. We don't need as high of a\n// precision in the fragment shader.\nprecision mediump float; \n\n// the input texture\nuniform sampler2D u_Texture;\n// here's a brightness value that we pass in\nuniform float u_Brightness;\n\n// This is the color from the vertex shader interpolated across the\n// triangle per fragment.\nvarying vec4 v_Color;\n// the interpolated texture coord per fragment\nvarying vec2 v_TexCoordinate0;\nvarying vec2 v_TexCoordinateRef;\n\nvoid main()\n{\n    // now multiple with the texture color\n    gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoordinate0));\n} ");
        // Same output as tex2d but samples through samplerExternalOES, which needs the
        // GL_OES_EGL_image_external extension, for textures bound as external images rather than
        // as GL_TEXTURE_2D.
        PATH_TO_SOURCE.put("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext.glsl",
                "#extension GL_OES_EGL_image_external : require\n\n// Set the default precision to medium. We don't need as high of a\n// precision in the fragment shader.\nprecision mediump float; \n\n// the input texture\nuniform samplerExternalOES u_Texture;\n// here's a brightness value that we pass in\nuniform float u_Brightness;\n\n// This is the color from the vertex shader interpolated across the\n// triangle per fragment.\nvarying vec4 v_Color;\n// the interpolated texture coord per fragment\nvarying vec2 v_TexCoordinate0;\nvarying vec2 v_TexCoordinateRef;\n// The entry point for our fragment shader.\n\nvoid main()\n{\t\n    // now multiple with the texture color\n    gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoordinate0));\n} ");
        // Forces the sampled alpha to 1.0 before multiplying, so the texture's alpha channel is
        // ignored and only u_Alpha (via v_Color) controls transparency.
        PATH_TO_SOURCE.put("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_alpha1.glsl",
                "// Set the default precision to medium. We don't need as high of a\n// precision in the fragment shader.\nprecision mediump float; \n\n// the input texture\nuniform sampler2D u_Texture;\n\n// This is the color from the vertex shader interpolated across the\n// triangle per fragment.\nvarying vec4 v_Color;\n// the interpolated texture coord per fragment\nvarying vec2 v_TexCoordinate0;\nvarying vec2 v_TexCoordinateRef;\n\nvoid main()\n{\n    // sample our result color\n    vec4 resultColor = texture2D(u_Texture, v_TexCoordinate0);\n    // we'll ignore the sampled alpha channel and just use 1.0\n    resultColor.a = 1.0;\n    // write our our final color, with brightness and vertex color information\n    gl_FragColor = (v_Color * resultColor);\n} ");
        // External-image counterpart of tex2d_alpha1, with the same opaque-texel rule applied to a
        // samplerExternalOES sample.
        PATH_TO_SOURCE.put("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext_alpha1.glsl",
                "#extension GL_OES_EGL_image_external : require\n\n// Set the default precision to medium. We don't need as high of a\n// precision in the fragment shader.\nprecision mediump float; \n\n// the input texture\nuniform samplerExternalOES u_Texture;\n\n// This is the color from the vertex shader interpolated across the\n// triangle per fragment.\nvarying vec4 v_Color;\n// the interpolated texture coord per fragment\nvarying vec2 v_TexCoordinate0;\nvarying vec2 v_TexCoordinateRef;\n// The entry point for our fragment shader.\n\nvoid main()\n{\t\n    // sample our result color\n    vec4 resultColor = texture2D(u_Texture, v_TexCoordinate0);\n    // we'll ignore the sampled alpha channel and just use 1.0\n    resultColor.a = 1.0;\n    // write our our final color, with brightness and vertex color information\n    gl_FragColor = (v_Color * resultColor);\n} ");
    }

    /**
     * A later call with an existing path replaces the earlier source, including the built-in
     * entries above.
     */
    protected static void addShaderSource(String filePath, String source) {
        PATH_TO_SOURCE.put(filePath, source);
    }
    
    @Override
    public final String loadShaderSource(String shaderSourceFileRelative) {
        // An unregistered path yields null, which is what the ShaderLoader contract returns for a
        // shader that is not found; callers must check for it before compiling.
        return PATH_TO_SOURCE.get(shaderSourceFileRelative);
    }

}
