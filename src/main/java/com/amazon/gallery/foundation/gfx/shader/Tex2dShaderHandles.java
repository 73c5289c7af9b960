package com.amazon.gallery.foundation.gfx.shader;

import android.opengl.GLES20;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the shader uniform and attribute handles of the
 * simple 2D Texture shader program.
 * <p/>
 * NOTE: THIS CLASS ASSUMES THE PROGRAM DEFINES
 * a_Position, a_Color, u_MVPMatrix, u_Alpha, u_TexMatrix,
 * u_Texture, a_TexCoordinate0, a_TexCoordinateRef, u_Brightness
 */
public class Tex2dShaderHandles {

    /**
     * When the shader program is linked using glLinkProgram, the handle of the program. Will be used to get the handles
     * of the uniform and attribute variables of the shader.
     */
    public int programHandle = -1;

    /**
     * The shader model/view/projection matrix handle.
     */
    public int matrixHandle;

    /**
     * The shader uniform alpha value for the image drawable
     */
    public int alphaValueHandle;

    /**
     * The shader texture transformation matrix handle.
     */
    public int textureMatrixHandle;

    /**
     * The texture we will bind to.
     */
    public int textureSamplerHandle;

    /**
     * The texture map coordinate handle.
     */
    public int textureCoordHandle;

    /**
     * Reference coordinate from 0 to 1, passed to the fragment shader untransformed by the texture
     * matrix.
     */
    public int textureCoordRefHandle;

    /**
     * Brightness is applied in the vertex shader, multiplying only the colour rgb.
     */
    public int textureBrightnessHandle;

    /**
     * The location / position handle.
     */
    public int posHandle;

    /**
     * The color handle.
     */
    public int colorHandle;

    /**
     * Links each shader handles to the specified GL program.
     *
     * @param gl GL10 context.
     * @param handle the linked GL program.
     */
    public void linkHandles(final GL10 gl, final int handle) {
        // (re)set the shader program handle
        programHandle = handle;

        // NOTE: THESE CALLS MUST MATCH THE NAMES IN THE SHADER PROGRAM DEFINITIONS
        posHandle = GLES20.glGetAttribLocation(programHandle, "a_Position");
        // The gl argument is not used; GLES20 calls act on the GL context current on the calling
        // thread. Names the linked program lacks, or drops as unused, give -1.
        colorHandle = GLES20.glGetAttribLocation(programHandle, "a_Color");
        matrixHandle = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
        alphaValueHandle = GLES20.glGetUniformLocation(programHandle, "u_Alpha");
        textureMatrixHandle = GLES20.glGetUniformLocation(programHandle, "u_TexMatrix");
        textureSamplerHandle = GLES20.glGetUniformLocation(programHandle, "u_Texture");
        textureCoordHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate0");
        textureCoordRefHandle = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinateRef");
        textureBrightnessHandle = GLES20.glGetUniformLocation(programHandle, "u_Brightness");
    }

}
