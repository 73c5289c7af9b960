package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Test stand-in for the platform's native GL binding, which EGL's constants create.
 */
public class GLImpl implements GL {
}
