/*
 * Holds a string plus the drawing attributes that TextTextureSource reads through the getters:
 * typeface, font color, background color, font size, alignment, padding and fake bold. Each
 * attribute starts at a default, and all of them except background color can be changed by a
 * setter after construction.
 */
package com.amazon.gallery.foundation.gfx.texture;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Holds text to render onto a texture, together with its drawing attributes.
 */
public final class TextResource implements TextureResource {

    public static final Typeface DEFAULT_FONT_TYPEFACE = Typeface.SANS_SERIF;
    public static final TextAllignment DEFAULT_TEXT_ALLIGNMENT = TextAllignment.CENTER;
    /**
     * One shared all-zero Rect; every instance that never calls setPadding returns this same
     * object from getPadding, so changing its fields changes their padding too.
     */
    public static final Rect DEFAULT_PADDING = new Rect();

    private String text = null;
    private Typeface typeFace = DEFAULT_FONT_TYPEFACE;
    private int fontColor = Color.WHITE;
    private int bgColor = Color.GREEN;
    private int fontSize = 24;
    private TextAllignment allignment = DEFAULT_TEXT_ALLIGNMENT;
    private Rect padding = DEFAULT_PADDING;
    private boolean isFakeBoldText = false;

    public TextResource(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public Rect getPadding() {
        return padding;
    }

    public TextAllignment getTextAllignment() {
        return allignment;
    }

    public boolean isFakeBoldText() {
        return isFakeBoldText;
    }

    @Override
    public Object getTextureKey() {
        // Only text, font color and font size enter the key; text "Hi", white (-1) and size 24
        // give the string "Hi-124".
        return text + fontColor + fontSize;
    }

    /**
     * Takes no argument and stores white, the value the field already starts with.
     */
    public void setFontColor() {
        this.fontColor = Color.WHITE;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public void setTextAllignment(TextAllignment allignment) {
        this.allignment = allignment;
    }

    public void setPadding(Rect padding) {
        this.padding = padding;
    }

    /**
     * One-way switch: nothing here turns fake bold off again.
     */
    public void setFakeBoldText() {
        this.isFakeBoldText = true;
    }

    public enum TextAllignment {
        CENTER, TOPLEFT, BOTTOMLEFT
    }
}
