// Stand-in for the Fire OS Amazon Clipboard SDK's AmazonClipBuilder: gathers one clip (label, file,
// URL, text, HTML, smart card) and what it came from (gesture, content type, source app, session).
// AmazonClipboardManager turns it into a clip on the platform's clipboard.
package com.amazon.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.PersistableBundle;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AmazonClipBuilder {
    /** What made the copy. */
    public enum GestureType {
        COPY_BUTTON, NITRO_STYLUS
    }

    private final PersistableBundle extras = new PersistableBundle();
    private final List<String> mimeTypes = new ArrayList<>();
    private final List<ClipData.Item> items = new ArrayList<>();
    private String label = "";

    public AmazonClipBuilder() {
    }

    public AmazonClipBuilder(final GestureType gesture, final String contentType, final String source) {
        extras.putString("gesture", gesture.name());
        extras.putString("contentType", contentType);
        extras.putString("source", source);
    }

    public AmazonClipBuilder addSessionId(final int sessionId) {
        extras.putInt("sessionId", sessionId);
        return this;
    }

    public AmazonClipBuilder addLabel(final String label) {
        this.label = label;
        return this;
    }

    public AmazonClipBuilder addFileUri(final String mimeType, final Uri uri) {
        return add(mimeType, new ClipData.Item(uri));
    }

    public AmazonClipBuilder addURL(final URL url) {
        return add(ClipDescription.MIMETYPE_TEXT_URILIST, new ClipData.Item(Uri.parse(url.toString())));
    }

    public AmazonClipBuilder addText(final String text) {
        return add(ClipDescription.MIMETYPE_TEXT_PLAIN, new ClipData.Item(text));
    }

    public AmazonClipBuilder addHtmlText(final String html) {
        return add(ClipDescription.MIMETYPE_TEXT_HTML, new ClipData.Item(html, html));
    }

    public AmazonClipBuilder addAmazonSmartCard(final String mimeType, final JSONObject card) {
        return add(mimeType, new ClipData.Item(card.toString()));
    }

    private AmazonClipBuilder add(final String mimeType, final ClipData.Item item) {
        mimeTypes.add(mimeType);
        items.add(item);
        return this;
    }

    /** The clip, or null when nothing was added to it. */
    ClipData build() {
        if (items.isEmpty()) {
            return null;
        }
        final ClipDescription description = new ClipDescription(label, mimeTypes.toArray(new String[0]));
        description.setExtras(extras);
        final ClipData clip = new ClipData(description, items.get(0));
        for (int i = 1; i < items.size(); i++) {
            clip.addItem(items.get(i));
        }
        return clip;
    }
}
