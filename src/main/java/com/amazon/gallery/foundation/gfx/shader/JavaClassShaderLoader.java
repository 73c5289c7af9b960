/*
 * Serves GLSL shader source from a static map that is filled in a static initializer and keyed by
 * resource-style path strings, so that loading a shader never touches the file system. The five
 * registered programs are one vertex shader and four fragment shaders. These are plain and
 * external-image samplers, each with the sampled alpha kept or forced to 1.0. The vertex shader
 * declares the position, colour, matrix, alpha, brightness and texture-coordinate names that
 * Tex2dShaderHandles looks up. The fragment shaders declare u_Texture, the sampler it looks up.
 * Lookups compare the exact path strings, so a caller must pass the same spelling used at
 * registration.
 */
package com.amazon.gallery.foundation.gfx.shader;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link ShaderLoader} that returns shader source code from a pre-defined map
 * that relates the file loading path to the shader source. All shader source
 * code is embedded here, so no files are read.
 */
public class JavaClassShaderLoader implements ShaderLoader {

    /**
     * This map is shared by every instance, because it is static. In the registered programs,
     * brightness is applied in the vertex shader by scaling a_Color.rgb with u_Brightness, and
     * u_Alpha replaces the vertex alpha. The texture coordinates are multiplied by u_TexMatrix,
     * and the position by u_MVPMatrix. Each fragment shader then multiplies that interpolated
     * colour by the sampled texel. The alpha1 variants first overwrite the texel alpha with 1.0,
     * so transparency comes only from u_Alpha. The ext variants enable GL_OES_EGL_image_external
     * and sample through samplerExternalOES instead of sampler2D.
     */
    private static final Map<String, String> PATH_TO_SOURCE = new HashMap<String, String>();

    static {
        // add shader programs here
        // === vertex program shader ===
        addShaderSource("com/amazon/gallery/foundation/gfx/res/shaders/vtx/vtx.glsl", "// A constant representing the combined model/view/projection matrix.\n" +
                "uniform mat4 u_MVPMatrix;\n" +
                "uniform mat4 u_TexMatrix;\n" +
                "uniform float u_Alpha;\n" +
                "uniform float u_Brightness;\n" +
                "       \n" +
                "// Per-vertex position information we will pass in.\n" +
                "attribute vec4 a_Position;\n" +
                "// Per-vertex color information we will pass in.\n" +
                "attribute vec4 a_Color;\n" +
                "// tex coordinate that we will pass in\n" +
                "attribute vec2 a_TexCoordinate0;\n" +
                "// tex coordinate reference from 0 to 1\n" +
                "attribute vec2 a_TexCoordinateRef;\n" +
                "\n" +
                "// tex coordinate to pass to the pixel shader\n" +
                "varying vec2 v_TexCoordinate0;\n" +
                "// this is the reference tex coordinate from 0 to 1\n" +
                "varying vec2 v_TexCoordinateRef;\n" +
                "// This will be passed into the fragment shader.\n" +
                "varying vec4 v_Color;           \n" +
                "// The entry point for our vertex shader.\n" +
                "void main()\n" +
                "{                          \n" +
                "    // Pass the color through to the fragment shader.\n" +
                "    // It will be interpolated across the triangle.\n" +
                "    v_Color.rgb = a_Color.rgb * u_Brightness;\n" +
                "    \n" +
                "    // now, can set a alpha color for transparency\n" +
                "    v_Color.a = u_Alpha;\n" +
                "    \n" +
                "    // transform our tex coordinates here\n" +
                "    vec4 texCoordinate = vec4(a_TexCoordinate0.x, a_TexCoordinate0.y, 0.0, 1.0);\n" +
                "    vec4 texTransformed = u_TexMatrix * texCoordinate;\n" +
                "    v_TexCoordinate0 = texTransformed.xy;\n" +
                "    v_TexCoordinateRef = a_TexCoordinateRef;\n" +
                "    \n" +
                "    // gl_Position is a special variable used to store the final position.\n" +
                "    // Multiply the vertex by the matrix to get the final point in\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\n" +
                "}         ");

        // === 2d texture fragment shader
        addShaderSource("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d.glsl", "// Set the default precision to medium. We don't need as high of a\n" +
                "// precision in the fragment shader.\n" +
                "precision mediump float; \n" +
                "\n" +
                "// the input texture\n" +
                "uniform sampler2D u_Texture;\n" +
                "// here's a brightness value that we pass in\n" +
                "uniform float u_Brightness;\n" +
                "\n" +
                "// This is the color from the vertex shader interpolated across the\n" +
                "// triangle per fragment.\n" +
                "varying vec4 v_Color;\n" +
                "// the interpolated texture coord per fragment\n" +
                "varying vec2 v_TexCoordinate0;\n" +
                "varying vec2 v_TexCoordinateRef;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    // now multiple with the texture color\n" +
                "    gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoordinate0));\n" +
                "} ");

        // === 2d external texture fragment shader
        addShaderSource("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext.glsl", "#extension GL_OES_EGL_image_external : require\n" +
                "\n" +
                "// Set the default precision to medium. We don't need as high of a\n" +
                "// precision in the fragment shader.\n" +
                "precision mediump float; \n" +
                "\n" +
                "// the input texture\n" +
                "uniform samplerExternalOES u_Texture;\n" +
                "// here's a brightness value that we pass in\n" +
                "uniform float u_Brightness;\n" +
                "\n" +
                "// This is the color from the vertex shader interpolated across the\n" +
                "// triangle per fragment.\n" +
                "varying vec4 v_Color;\n" +
                "// the interpolated texture coord per fragment\n" +
                "varying vec2 v_TexCoordinate0;\n" +
                "varying vec2 v_TexCoordinateRef;\n" +
                "// The entry point for our fragment shader.\n" +
                "\n" +
                "void main()\n" +
                "{\t\n" +
                "    // now multiple with the texture color\n" +
                "    gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoordinate0));\n" +
                "} ");

        // === 2d texture with alpha value == 1 everywhere fragment shader
        addShaderSource("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_alpha1.glsl", "// Set the default precision to medium. We don't need as high of a\n" +
                "// precision in the fragment shader.\n" +
                "precision mediump float; \n" +
                "\n" +
                "// the input texture\n" +
                "uniform sampler2D u_Texture;\n" +
                "\n" +
                "// This is the color from the vertex shader interpolated across the\n" +
                "// triangle per fragment.\n" +
                "varying vec4 v_Color;\n" +
                "// the interpolated texture coord per fragment\n" +
                "varying vec2 v_TexCoordinate0;\n" +
                "varying vec2 v_TexCoordinateRef;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    // sample our result color\n" +
                "    vec4 resultColor = texture2D(u_Texture, v_TexCoordinate0);\n" +
                "    // we'll ignore the sampled alpha channel and just use 1.0\n" +
                "    resultColor.a = 1.0;\n" +
                "    // write our our final color, with brightness and vertex color information\n" +
                "    gl_FragColor = (v_Color * resultColor);\n" +
                "} ");

        // === 2d external texture with alpha value == 1 everywhere fragment shader
        addShaderSource("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext_alpha1.glsl",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "\n" +
                        "// Set the default precision to medium. We don't need as high of a\n" +
                        "// precision in the fragment shader.\n" +
                        "precision mediump float; \n" +
                        "\n" +
                        "// the input texture\n" +
                        "uniform samplerExternalOES u_Texture;\n" +
                        "\n" +
                        "// This is the color from the vertex shader interpolated across the\n" +
                        "// triangle per fragment.\n" +
                        "varying vec4 v_Color;\n" +
                        "// the interpolated texture coord per fragment\n" +
                        "varying vec2 v_TexCoordinate0;\n" +
                        "varying vec2 v_TexCoordinateRef;\n" +
                        "// The entry point for our fragment shader.\n" +
                        "\n" +
                        "void main()\n" +
                        "{\t\n" +
                        "    // sample our result color\n" +
                        "    vec4 resultColor = texture2D(u_Texture, v_TexCoordinate0);\n" +
                        "    // we'll ignore the sampled alpha channel and just use 1.0\n" +
                        "    resultColor.a = 1.0;\n" +
                        "    // write our our final color, with brightness and vertex color information\n" +
                        "    gl_FragColor = (v_Color * resultColor);\n" +
                        "} ");
    }

    /**
     * Registers or replaces the source for a path. HashMap.put keeps only the last source given
     * for a duplicate path, so a later call silently overrides an earlier entry under the same
     * key. The method is static and protected, so subclasses can add programs to the same shared
     * table, and every loader instance sees them. No check is made on the path or the source text,
     * so a null source is stored as given.
     */
    protected static void addShaderSource(String path, String source) {
        // Each entry stores the whole program text as one string, with explicit newline
        // characters, so it can go to the GL shader compiler unchanged.
        PATH_TO_SOURCE.put(path, source);
    }

    /**
     * Implements ShaderLoader by a single map lookup, without file or resource access. The result
     * is the exact string registered for that path. Paths are matched as given, with no
     * normalisation of slashes or case.
     */
    @Override
    public final String loadShaderSource(final String path) {
        // An unregistered path yields null rather than an exception, so callers must check the
        // result before compiling it.
        return PATH_TO_SOURCE.get(path);
    }
}
