// Stand-in for the Fire OS print service SDK's DocumentInfo: a document to print, of a MIME type and
// a kind, made of pages.
package com.amazon.device.print;

import java.util.ArrayList;
import java.util.List;

public class DocumentInfo {
    public enum Type {
        PHOTO
    }

    final String mimeType;
    final Type type;
    final List<PageInfo> pages = new ArrayList<>();

    public DocumentInfo(final String mimeType, final Type type) {
        this.mimeType = mimeType;
        this.type = type;
    }

    public void appendPage(final PageInfo page) {
        pages.add(page);
    }
}
