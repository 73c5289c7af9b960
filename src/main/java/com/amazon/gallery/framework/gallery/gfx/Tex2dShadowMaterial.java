/*
 * Draws a shadow border around an image drawable through shader program 3. draw binds a shared
 * shadow texture to unit 1 and uploads two scale factors that grow the quad by a fixed 64 units in
 * each direction. It also uploads the image's four corner texture coordinates: each mesh corner is
 * transformed by the drawable's texture matrix, and the corners are then rotated among themselves
 * according to the drawable's orientation. The corner and scratch vectors are fields reused on
 * every call, so draw allocates no arrays.
 */
package com.amazon.gallery.framework.gallery.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.amazon.gallery.foundation.gfx.GfxUtils;
import com.amazon.gallery.foundation.gfx.Texture;
import com.amazon.gallery.foundation.gfx.drawable.ImageDrawable;
import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;
import com.amazon.gallery.foundation.utils.DebugAssert;

public final class Tex2dShadowMaterial extends Tex2dMaterial {
    private final ImageDrawable imageDrawable;
    /**
     * Corner results from multiplyMV; only x and y are uploaded.
     */
    private final float[] topLeft = new float[4];
    private final float[] topRight = new float[4];
    private final float[] bottomLeft = new float[4];
    private final float[] bottomRight = new float[4];
    /**
     * Scratch input vector: x and y are overwritten for each corner, [2] stays 0 and [3] is set to
     * 1 so the matrix applies as to a point.
     */
    private final float[] meshTexCoord = new float[4];

    public Tex2dShadowMaterial(ImageDrawable imageDrawable) {
        this.imageDrawable = imageDrawable;
        this.shaderProgramName = 3;
    }

    @Override
    public final void draw(Tex2dShaderHandles handles) {
        // Unit 1 is made active before the bind so the shadow texture lands on that unit, and the
        // sampler uniform below is set to 1 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        Texture targetShadowTexture = GfxUtils.getShadowTexture();
        GLES20.glBindTexture(targetShadowTexture.getTextureBindingType(), targetShadowTexture.getTextureName());
        GLES20.glUniform1i(((Tex2dGalleryShaderHandles) handles).textureSampler1Handle, 1);

        // Orientation is in degrees; only 0, 90, 180 and 270 are handled below.
        int orientation = this.imageDrawable.getOrientation();
        
        float imageWidth = this.imageDrawable.getWidth();
        float imageHeight = this.imageDrawable.getHeight();
        
        float extraWidth = 64f;
        float extraHeight = 64f;
        
        // this computes the difference in texture coords that we change by including the shadow for this
        float shadowWScale = 1 + (extraWidth) / (imageWidth);
        float shadowHScale = 1 + (extraHeight) / (imageHeight);

        // Every orientation other than 0 and 180 takes the swapped branch.
        if (orientation == 0 || orientation == 180) {
            GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).shadowScaleTexCoordHandle, shadowWScale, shadowHScale);
        } else {
            // we need to preswap here since shadowWScale is the x direction change and shadowHScale is in y
            GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).shadowScaleTexCoordHandle, shadowHScale, shadowWScale);
        }

        // The mesh scale is sent unswapped for every orientation.
        GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).shadowScaleMeshHandle, shadowWScale, shadowHScale);
        
        // As read below, indices 0-1 are top-left, 2-3 bottom-left, 4-5 top-right and 6-7
        // bottom-right.
        float[] texCoords = imageDrawable.getQuadMesh().getTexCoords();

        meshTexCoord[0] = texCoords[0];
        meshTexCoord[1] = texCoords[1];
        meshTexCoord[3] = 1;
        Matrix.multiplyMV(topLeft, 0, imageDrawable.getTextureMatrix(), 0, meshTexCoord, 0);
        
        meshTexCoord[0] = texCoords[4];
        meshTexCoord[1] = texCoords[5];
        Matrix.multiplyMV(topRight, 0, imageDrawable.getTextureMatrix(), 0, meshTexCoord, 0);
        
        meshTexCoord[0] = texCoords[2];
        meshTexCoord[1] = texCoords[3];
        Matrix.multiplyMV(bottomLeft, 0, imageDrawable.getTextureMatrix(), 0, meshTexCoord, 0);
        
        
        meshTexCoord[0] = texCoords[6];
        meshTexCoord[1] = texCoords[7];
        Matrix.multiplyMV(bottomRight, 0, imageDrawable.getTextureMatrix(), 0, meshTexCoord, 0);
        
        float tmpCoordX, tmpCoordY;
            
        // Top-left is saved because every rotation case overwrites it before its old value is
        // placed elsewhere.
        tmpCoordX = topLeft[0];
        tmpCoordY = topLeft[1];

        switch (orientation) {
            case 0:
            {
                break;
            }
            // One step around the corners: old bottom-left becomes top-left, bottom-right becomes
            // bottom-left, top-right becomes bottom-right, and the saved top-left becomes
            // top-right.
            case 90:
            {
                //BlLl.x -> TlLl.x
                topLeft[0] = bottomLeft[0];
                //BlLl.y -> TlLl.y
                topLeft[1] = bottomLeft[1];

                //BrLl.x -> BlLl.x
                bottomLeft[0] = bottomRight[0];
                //BrLl.y -> BlLl.y
                bottomLeft[1] = bottomRight[1];

                //TrLl.x -> BrLl.x
                bottomRight[0] = topRight[0];
                //TrLl.y -> BrLl.y
                bottomRight[1] = topRight[1];

                //TlLl.x -> TrLl.x
                topRight[0] = tmpCoordX;
                topRight[1] = tmpCoordY;
                break;
            }
            // One step in the opposite direction to the 90 case, ending with the saved top-left
            // moved to bottom-left.
            case 270:
            {
                //TrLl.x -> TlLl.x
                topLeft[0] = topRight[0];
                //TrLl.y -> TlLl.y
                topLeft[1] = topRight[1];

                //BrLl.x -> TrLl.x
                topRight[0] = bottomRight[0];
                //BrLl.y -> TrLl.y
                topRight[1] = bottomRight[1];

                //BlLl.x -> BrLl.x
                bottomRight[0] = bottomLeft[0];
                //BlLl.y -> BrLl.y
                bottomRight[1] = bottomLeft[1];

                // TlLl.x -> BlLl.x
                bottomLeft[0] = tmpCoordX;
                bottomLeft[1] = tmpCoordY;
                break;
            }
            // Swaps the two diagonal pairs; the temporaries are reused for the
            // top-right/bottom-left swap after the saved top-left has been placed.
            case 180:
            {
                //BrLl.x -> TlLl.x
                topLeft[0] = bottomRight[0];
                //BrLl.y -> TlLl.y
                topLeft[1] = bottomRight[1];

                //TlLl.x -> BrLl.x
                bottomRight[0] = tmpCoordX;
                bottomRight[1] = tmpCoordY;

                // TrLl.x -> BlLl.x
                tmpCoordX = topRight[0];
                topRight[0] = bottomLeft[0];
                bottomLeft[0] = tmpCoordX;
                
                // TrLl.y -> BlLl.y
                tmpCoordY = topRight[1];
                topRight[1] = bottomLeft[1];
                bottomLeft[1] = tmpCoordY;

                break;
            }
            // After the assertion the corners are uploaded in their unrotated order.
            default:
            {
                DebugAssert.assertMsg("Orientation change for " + orientation + " is not supported.");
                break;
            }
        }

        // Uploaded after any rotation, so the shader sees the corners in display order.
        GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).imageTexCoordBorderTopLeftHandle, topLeft[0], topLeft[1]);
        GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).imageTexCoordBorderTopRightHandle, topRight[0], topRight[1]);
        GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).imageTexCoordBorderBottomLeftHandle, bottomLeft[0], bottomLeft[1]);
        GLES20.glUniform2f(((Tex2dGalleryShaderHandles) handles).imageTexCoordBorderBottomRightHandle, bottomRight[0], bottomRight[1]);
    }
}
