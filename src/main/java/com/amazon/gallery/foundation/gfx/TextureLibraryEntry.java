/*
 * Tracks the decoded sizes held for one image and the keys that name it. TextureLibrary adds and
 * removes textures here as they enter and leave its cache. It calls findBestMatchedTexture to
 * choose which held size to use for a request, and the result is flagged final when ImageUtils
 * matches that size to the request under SCALE_TO_FIT.
 */
package com.amazon.gallery.foundation.gfx;

import com.amazon.gallery.foundation.image.ImageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TextureLibraryEntry {
    private static final String TAG = TextureLibraryEntry.class.getName();
    /**
     * Every key under which the library stores this entry; getKeys returns this live set.
     */
    private final Set<Object> textureKeys = new HashSet();
    private final List<Texture> textures;

    public final class TextureMatchResult {
        public boolean isFinal;
        public Texture texture;
    }

    public TextureLibraryEntry(Object textureKey) {
        this.textureKeys.add(textureKey);
        this.textures = new ArrayList(1);
    }

    public final void addKey(Object textureKey) {
        this.textureKeys.add(textureKey);
    }

    public final Set<Object> getKeys() {
        return this.textureKeys;
    }

    /**
     * The texture with the most pixels, or null when none is held.
     */
    public final Texture getLargestTextureAvailable() {
        Texture largest = null;
        for (Texture texture : this.textures) {
            // Widened to long so that large sizes don't overflow int: 50000 x 50000 is 2.5
            // billion, above int's maximum.
            if (largest == null || (long) texture.getWidth() * texture.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                largest = texture;
            }
        }
        return largest;
    }

    public final void addTexture(Texture texture) {
        for (Texture compTexture : this.textures) {
            // A texture equivalent to one already held is not stored twice.
            if (Texture.isEquivalent(compTexture, texture)) {
                return;
            }
        }
        this.textures.add(texture);
    }

    public static void clearCallbacks() {
    }

    public final TextureMatchResult findBestMatchedTexture(int width, int height) {
        int minDimensionDelta = Integer.MAX_VALUE;
        Texture bestMatch = null;
        TextureMatchResult result = new TextureMatchResult();
        for (Texture texture : this.textures) {
            int dimensionDelta;
            int textureWidth = texture.getWidth();
            int textureHeight = texture.getHeight();
            // The first texture that matches under SCALE_TO_FIT is returned as final at once, even
            // if a later one would match too.
            if (ImageUtils.isMatched(textureWidth, textureHeight, width, height, ScaleMode.SCALE_TO_FIT)) {
                result.isFinal = true;
                result.texture = texture;
                return result;
            }
            dimensionDelta = ImageUtils.calculateImageDimensionDelta(textureWidth, textureHeight, width, height);
            // Strict < keeps the earlier texture on ties; the else branch restores the previous
            // best before the shared assignments below. Example: deltas of -30, 10 and -10 keep
            // the texture with 10. With no textures, the result is null and non-final.
            if (Math.abs(dimensionDelta) < Math.abs(minDimensionDelta)) {
                minDimensionDelta = dimensionDelta;
            } else {
                dimensionDelta = minDimensionDelta;
                texture = bestMatch;
            }
            bestMatch = texture;
            minDimensionDelta = dimensionDelta;
        }
        result.isFinal = false;
        result.texture = bestMatch;
        return result;
    }

    public final int removeTexture(Texture texture) {
        Iterator<Texture> iter = this.textures.iterator();
        int purgeCount = 0;
        while (iter.hasNext()) {
            // Removes every equivalent texture and counts them; a count of 0 tells the caller that
            // nothing matched.
            if (Texture.isEquivalent(iter.next(), texture)) {
                iter.remove();
                purgeCount++;
            }
        }
        return purgeCount;
    }

    public final boolean isEmpty() {
        return this.textures.isEmpty();
    }
}
