package com.amazon.gallery.foundation.gfx.texture;

import android.content.Context;

/**
 * Texture resource to support loading app assets using {@link android.content.res.Resources}.
 */
public final class ContextResource implements TextureResource {

    public Context context;
    public Integer resourceId;

    /**
     * The resource id is the texture key, and AndroidResTextureSource uses the same id when keying
     * the decoded texture.
     */
    @Override
    public Object getTextureKey() {
        return resourceId;
    }

    public ContextResource(Context context, Integer resourceId) {

        this.context = context;
        this.resourceId = resourceId;
    }
}
