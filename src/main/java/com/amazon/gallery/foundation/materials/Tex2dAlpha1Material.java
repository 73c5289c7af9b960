/*
 * Selects shader program 1 by overriding the name Tex2dMaterial starts at 0.
 */
package com.amazon.gallery.foundation.materials;

/**
 * Draws with the program that ignores the texture's alpha (program name 1).
 */
public class Tex2dAlpha1Material extends Tex2dMaterial {
    public Tex2dAlpha1Material() {
        shaderProgramName = 1;
    }
}
