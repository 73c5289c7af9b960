/*
 * Holds a mesh's draw mode and vertex count, plus direct buffers for positions, indices, colors
 * and texture coordinates, built with GfxUtils. Each buffer is set only by its init method and
 * stays null until then.
 */
package com.amazon.gallery.foundation.gfx;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh {

    protected int drawMode;
    protected int numVertices = 0;
    public FloatBuffer vertexBuffer = null;
    protected ShortBuffer indexBuffer = null;
    protected FloatBuffer colorBuffer = null;
    protected FloatBuffer textureCoordBuffer = null;
    private float[] vertexBufferFloatArray = null;

    public final void setDrawMode( int drawMode ) {
        this.drawMode = drawMode;
    }

    public final void initVertexBuffer( float[] coords ) {
        // Three floats per vertex, so 12 coordinates give 4 vertices.
        this.numVertices = coords.length / 3;
        vertexBuffer = GfxUtils.createFloatBuffer( coords );
        // This separate copy does not change if the caller later edits its coords array.
        vertexBufferFloatArray = new float[coords.length];
        System.arraycopy( coords, 0, vertexBufferFloatArray, 0, coords.length );
    }

    public final void initIndexBuffer( short[] indexs ) {
        this.indexBuffer = GfxUtils.createShortBuffer( indexs );
    }

    public final void initColorBuffer( float[] colors ) {
        this.colorBuffer = GfxUtils.createFloatBuffer( colors );
    }

    public final void initTextureCoordBuffer( float[] textureCoords ) {
        this.textureCoordBuffer = GfxUtils.createFloatBuffer( textureCoords );
    }

    public final FloatBuffer getColorBuffer() {
        return this.colorBuffer;
    }

    public final FloatBuffer getTextureCoordBuffer() {
        return this.textureCoordBuffer;
    }

    public final int getDrawMode() {
        return this.drawMode;
    }

    public final int getNumVertices() {
        return this.numVertices;
    }
}
