package com.amazon.gallery.foundation.gfx.shader;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.GfxUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Class to manage compiling and enumeration of shaders.
 */
public class Tex2dShaderPrograms {
    private static final String TAG = Tex2dShaderPrograms.class.getName();

    /* Index of the shader program used by useDefaultProgram().
     */
    public static int DEFAULT_SHADER_PROGRAM_NAME = 0;

    protected static final ShaderLoader JAVA_CLASS_SHADER_LOADER = new JavaClassShaderLoader();

    protected static final String[] DEFAULT_PROGRAM_ATTRS = {"a_Position", "a_Color", "a_TexCoordinate0", "a_TexCoordinateRef"};

    public Tex2dShaderPrograms() {
    }

    /**
     * Parallel lists indexed by shader or program slot. init() fills them all, and
     * compileShaders() relies on their sizes agreeing with totalShaderPrograms.
     */
    protected List<String> fragShaderFilenames = new ArrayList<String>(8);
    protected List<String> vtxShaderFilenames = new ArrayList<String>(8);
    protected List<ShaderProgramMetadata> programMetadata = new ArrayList<ShaderProgramMetadata>(8);
    protected List<Integer> compiledVtx = new ArrayList<Integer>(8);
    protected List<Integer> compiledFrag = new ArrayList<Integer>(8);
    protected List<Tex2dShaderHandles> shaderHandles = new ArrayList<Tex2dShaderHandles>(8);

    protected int totalShaderPrograms; // max # of Program = programMetadata.size()
    /**
     * This holds the GL program handle last passed to glUseProgram, not a slot index. It is -1
     * until a program is used, so the first useShaderProgram call with a real handle always
     * reaches GL.
     */
    protected int currentShaderProgram = -1;

    public void init() {
        vtxShaderFilenames.clear();
        vtxShaderFilenames.add("com/amazon/gallery/foundation/gfx/res/shaders/vtx/vtx.glsl");

        fragShaderFilenames.clear();
        fragShaderFilenames.add("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d.glsl");
        fragShaderFilenames.add("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext.glsl");
        fragShaderFilenames.add("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_alpha1.glsl");
        fragShaderFilenames.add("com/amazon/gallery/foundation/gfx/res/shaders/frag/tex2d_ext_alpha1.glsl");

        programMetadata.clear();
        // Each entry is (vertex index, fragment index). Every program shares vertex shader 0, and
        // slot i uses fragment file i, so odd slots are the _ext variants that
        // doesShaderRequireTex2DExt flags.
        programMetadata.add(new ShaderProgramMetadata(0, 0));
        programMetadata.add(new ShaderProgramMetadata(0, 1));
        programMetadata.add(new ShaderProgramMetadata(0, 2));
        programMetadata.add(new ShaderProgramMetadata(0, 3));

        // initialize compiled vertex list to -1 (not compiled)
        compiledVtx.clear();
        // This adds exactly one -1 slot, one per vertex filename.
        for (int i = 0; i <= 0; i++) compiledVtx.add(-1);

        // initialize compiled fragment list to -1 (not compiled)
        compiledFrag.clear();
        for (int i = 0; i < 4; i++) compiledFrag.add(-1);

        // initalize shader handles
        shaderHandles.clear();
        // These placeholder handles stay in any slot that compileShaders skips, so lookups for
        // those slots return handles that this class never linked.
        for (int i = 0; i < 4; i++) shaderHandles.add(new Tex2dShaderHandles());
        totalShaderPrograms = 4;
    }

    /**
     * Compiles all shaders and creates shader programs.
     *
     * Shaders and programs are lazily loaded.
     */
    public final void compileShaders(GL10 gl) {
        /** create all shader programs
         *  this will lazily compile shaders
         *  and link them as necessary
         */

        String glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // The extension flag must be set before the loop, because it decides whether the
        // external-texture programs (slots 1 and 3) are built at all.
        if (glExtensions.contains("GL_OES_EGL_image_external")) {
            supportGL_OES_EGL_image_external = true;
        }

        // init() resets every list and cache. Calling compileShaders again, as needed for a new GL
        // context, therefore recompiles from scratch instead of reusing shader handles from the
        // old context.
        init();

        for (int i = 0; i < totalShaderPrograms; i++) {
            // Without the extension, slots 1 and 3 keep their placeholder handles.
            if (supportGL_OES_EGL_image_external || !doesShaderRequireTex2DExt(i)) {
                ShaderProgramMetadata metadata = programMetadata.get(i);
                // getShader caches by index, so the single vertex shader is compiled once and
                // shared by all four programs.
                int compiledVtxShaderHandle = getShader(GLES20.GL_VERTEX_SHADER, metadata.vtxShaderIndex);
                int compiledFragShaderHandle = getShader(GLES20.GL_FRAGMENT_SHADER, metadata.fragShaderIndex);

                int programHandle = GfxUtils.createAndLinkProgram(compiledVtxShaderHandle, compiledFragShaderHandle, DEFAULT_PROGRAM_ATTRS);
                // This is an overridable hook, so a subclass can supply its own handle type per
                // slot.
                Tex2dShaderHandles shaderHandles = createShaderHandles(i);
                shaderHandles.linkHandles(gl, programHandle);
                this.shaderHandles.set(i, shaderHandles);
            }
        }
    }

    /**
     * Tells GLES to use a default program.
     * Throws IllegalStateException if a default program hasn't been compiled for that GL context.
     */
    public final void useDefaultProgram() {
        // DEFAULT_SHADER_PROGRAM_NAME indexes shaderHandles directly by slot; it does not go
        // through getShaderHandlesForTex2d. Calling this before init() fails on the empty list.
        Tex2dShaderHandles handles = shaderHandles.get(DEFAULT_SHADER_PROGRAM_NAME);
        if (handles.programHandle == -1) {
            throw new IllegalStateException("trying to use a default shader program that has not been compiled.");
        }

        GLES20.glUseProgram(handles.programHandle);
        currentShaderProgram = handles.programHandle;
    }

    /**
     * Tells GLES to use a program, if it is not already in use.
     *
     * @param name name of the shader program to use
     */
    public final void useShaderProgram(int name) {
        // The argument is a GL program handle, not a program name from getShaderHandles. Skipping
        // a redundant glUseProgram depends on every program switch going through this class, so
        // the cached value matches GL state.
        if (name != currentShaderProgram) {
            GLES20.glUseProgram(name);
            currentShaderProgram = name;
        }
    }

    /**
     * Gets the shader handle(s) for a given shader program for the given texture binding type.
     * Both Standard 2D and External textures are supported by the shader programs.
     *
     * The shader handles for the shader program requested will be returned.
     *
     * @param textureBindingType must be GLES20.GL_TEXTURE_2D or GLES20.GL_TEXTURE_EXTERNAL_OES.
     * @param programName name of the shader program.
     * @return the shader handle(s)
     */
    public final Tex2dShaderHandles getShaderHandles(int textureBindingType, int programName) {
        Tex2dShaderHandles handles = null;
        switch(textureBindingType) {
            case GLES20.GL_TEXTURE_2D:
                handles = getShaderHandlesForTex2d(programName);
                break;

            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                handles = getShaderHandlesForTex2dExt(programName);
                break;

            default:
                throw new IllegalArgumentException("textureBindingType must be GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES");
        }
        return handles;
    }

    /**
     * Gets the shader handle(s) for a given shader program for GL_TEXTURE_2D.
     * If shader program cannot be found, the default shader program handles will be returned.
     *  @param programName the shader program to get handles for.
     * @return the shader program handles for GL_TEXTURE_2D.
     */
    public Tex2dShaderHandles getShaderHandlesForTex2d(int programName) {
        Tex2dShaderHandles handles = null;
        // Name 0 maps to slot 0 (tex2d.glsl) and name 1 to slot 2 (tex2d_alpha1.glsl). Any other
        // name falls back to slot 0.
        switch(programName) {
            case 0:
                handles = shaderHandles.get(0);
                break;

            case 1:
                handles = shaderHandles.get(2);
                break;

            default:
                // if we cant find, return the default handles.
                handles = shaderHandles.get(0);
                break;
        }
        return handles;
    }

    /**
     * Gets the shader handle(s) for a given shader program for GL_TEXTURE_EXTERNAL_OES.
     * If shader program cannot be found, the default shader program handles will be returned.
     *
     * @param programName the shader program to get handles for.
     * @return the shader program handles for GL_TEXTURE_EXTERNAL_OES.
     */
    public Tex2dShaderHandles getShaderHandlesForTex2dExt(int programName) {
        Tex2dShaderHandles handles = null;
        // Name 0 maps to slot 1 (tex2d_ext.glsl) and name 1 to slot 3 (tex2d_ext_alpha1.glsl).
        // When the extension is absent, these slots hold placeholders.
        switch(programName) {
            case 0:
                handles = shaderHandles.get(1);
                break;

            case 1:
                handles = shaderHandles.get(3);
                break;

            default:
                // if we cant find, return a the default handles.
                handles = shaderHandles.get(1);
                break;
        }
        return handles;
    }

    private boolean supportGL_OES_EGL_image_external = false;

    /**
     * The argument here is a slot index (0 to 3), unlike the names taken by getShaderHandles. Any
     * value outside 0 to 3 returns false.
     */
    public boolean doesShaderRequireTex2DExt(int programName) {
        boolean doesRequireTex2DExt = false;

        switch(programName) {
            case 0:
            case 2:
                doesRequireTex2DExt = false;
                break;
            case 1:
            case 3:
                doesRequireTex2DExt = true;
                break;
        }

        return doesRequireTex2DExt;
    }

    public static final class ShaderProgramMetadata {

        public int vtxShaderIndex, fragShaderIndex;

        public ShaderProgramMetadata(int vtxShaderIndex, int fragShaderIndex) {
            this.vtxShaderIndex = vtxShaderIndex;
            this.fragShaderIndex = fragShaderIndex;
        }
    }

    /**
     * Gets a compiled shader by index and type.
     *
     * @param shaderType must be GL_VERTEX_SHADER or GL_FRAGMENT_SHADER
     * @param index the shader index
     * @return the shader handle
     */
    private int getShader(int shaderType, int index) {
        List<Integer> compiled = null;
        List<String> filenames = null;
        switch(shaderType) {
            case GLES20.GL_VERTEX_SHADER:
                compiled = compiledVtx;
                filenames = vtxShaderFilenames;
                break;

            case GLES20.GL_FRAGMENT_SHADER:
                compiled = compiledFrag;
                filenames = fragShaderFilenames;
                break;

            default:
                throw new IllegalArgumentException("shaderType needs to be GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER");
        }

        int count = compiled.size();
        int shader = -1;

        // An index past the end throws with the list length. A negative index passes this test and
        // fails inside compiled.get instead.
        if (index <= count-1) {
            shader = compiled.get(index);
            // -1 marks a slot as not yet compiled. The new handle is stored back so later programs
            // using the same shader reuse it.
            if (shader == -1) {
                String src = filenames.get(index);
                ShaderLoader loader = getShaderLoaderFor();
                shader = GfxUtils.compileShader(shaderType, loader.loadShaderSource(src));
                compiled.set(index, shader);
            }
        } else {
            throw new IndexOutOfBoundsException(String.format("trying to access index %d, when array is length %d", index, count));
        }

        return shader;
    }

    public Tex2dShaderHandles createShaderHandles(int index) {
        return new Tex2dShaderHandles();
    }

    /**
     * Subclasses can override this to load shader source from elsewhere.
     */
    protected ShaderLoader getShaderLoaderFor() {
        return JAVA_CLASS_SHADER_LOADER;
    }

}
