/*
 * Receives the outcome of a texture request: a ready texture, flagged final or interim, a failure,
 * or debug info.
 */
package com.amazon.gallery.foundation.gfx;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;

public interface TextureReadyCallback {
    void onDebugInfo(TextureCallbackDebugInfo textureCallbackDebugInfo);

    void onTextureLoadFailed();

    void onTextureReady(Texture texture, boolean isFinal);
}
