/*
 * Renders the text of a TextResource into a new ARGB bitmap and returns it as an AndroidTexture
 * with status OK, keyed by the resource's texture key. The requested size is first shrunk so
 * neither side exceeds 512 pixels, the paint takes size, typeface, color and fake bold from the
 * resource, and the alignment picks where the baseline starts.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextPaint;

import com.amazon.gallery.foundation.gfx.FillTextureException;
import com.amazon.gallery.foundation.gfx.TextureJobPriorityInterface;
import com.amazon.gallery.foundation.gfx.TextureReadyCallback;

import java.util.Set;

/**
 * This texture source fills the texture with the text of a TextResource, drawn into a Bitmap.
 */
public final class TextTextureSource implements TextureSource {

    @Override
    public FillTextureResult fillTexture(TextureResource textureResource, int w, int h) throws FillTextureException {
        // Another resource type is a caller error, reported as an unchecked exception rather than
        // FillTextureException.
        if (!(textureResource instanceof TextResource)) {
            throw new IllegalArgumentException("textureResource is not a TextResource");
        }

        TextResource textTextureResource = (TextResource) textureResource;
        String text = textTextureResource.getText();
        Object textureKey = textTextureResource.getTextureKey();
        Bitmap bitmap;

        float maxTextureWidth = 512.0f;
        float maxTextureHeight = 512.0f;
        // The smaller ratio sets the limit: for 1024x256, 512/256 is 2 and 512/1024 is 0.5, so
        // scale is 0.5 and the bitmap becomes 512x128; sizes already within 512 keep scale at or
        // above 1 and stay unchanged.
        float scale = Math.min(maxTextureHeight / h, maxTextureWidth / w);

        // Scale the bitmap down so that neither side exceeds 512 pixels.
        w = (scale < 1.0f) ? (int) (w * scale + 0.5f) : w;
        h = (scale < 1.0f) ? (int) (h * scale + 0.5f) : h;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Paint bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(textTextureResource.getBgColor());
        final TextPaint textPaint = new TextPaint();

        textPaint.setTextSize(textTextureResource.getFontSize());
        textPaint.setTypeface(textTextureResource.getTypeFace());
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(textTextureResource.isFakeBoldText());
        textPaint.setColor(textTextureResource.getFontColor());
        textPaint.setTextAlign(Paint.Align.LEFT);

        Rect textBound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        Rect padding = textTextureResource.getPadding();

        Canvas canvas = new Canvas(bitmap);
        // Clearing makes every pixel transparent, so only the drawn glyphs show in the texture.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float x = 0;
        float y = 0;
        TextResource.TextAllignment allignment = textTextureResource.getTextAllignment();

        if (allignment == TextResource.TextAllignment.CENTER) {
             // Integer division happens before the float assignment; a 512x128 bitmap with 200x30
             // text bounds gives x 156 and baseline y 79.
             x = (w - textBound.width()) / 2;
             y = (textBound.height() + h) / 2;
        } else if (allignment == TextResource.TextAllignment.BOTTOMLEFT) {
            x = 0 + padding.left;
            // The baseline sits padding.bottom pixels above the bottom edge.
            y = h - padding.bottom;
        } else if (allignment == TextResource.TextAllignment.TOPLEFT) {
            x = 0 + padding.left;
            // A baseline one text height below padding.top makes the tallest glyph start at the
            // top padding.
            y = textBound.height() + padding.top;
        }

        canvas.drawText(text, x, y, textPaint);

        AndroidTexture androidTexture = new AndroidTexture();
        androidTexture.setDimensions(w, h);
        androidTexture.setBitmap(bitmap);
        androidTexture.setKey(textureKey);
        FillTextureResult result = new FillTextureResult();
        result.texture = androidTexture;
        result.status = TextureSourceStatus.OK;
        return result;
    }

    @Override
    public void refetchTextureData(TextureResource textureResource, int w, int h,
                                   TextureJobPriorityInterface priority, Set<TextureReadyCallback> callbacks) {
        // text textures don't refetch
    }

}
