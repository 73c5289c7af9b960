/*
 * Material that selects shader program 2 and, when drawn, sets the antialias threshold uniform to
 * 0.03.
 */
package com.amazon.gallery.framework.gallery.gfx;

import android.opengl.GLES20;

import com.amazon.gallery.foundation.gfx.shader.Tex2dShaderHandles;
import com.amazon.gallery.foundation.materials.Tex2dMaterial;

public final class Tex2dPokerMaterial extends Tex2dMaterial {
    public Tex2dPokerMaterial() {
        shaderProgramName = 2;
    }

    @Override
    public final void draw(Tex2dShaderHandles handles) {
        // The cast throws unless the gallery handles class linked this program.
        GLES20.glUniform1f(((Tex2dGalleryShaderHandles) handles).texturePokerAntialiasThresholdHandle, 0.03F);
    }
}
