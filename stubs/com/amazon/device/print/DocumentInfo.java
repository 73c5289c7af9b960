// Stand-in for the Fire OS print service SDK's DocumentInfo: a document to print, made of pages.
// Every page prints as a photo, so the MIME type and kind it is given are not used.
package com.amazon.device.print;

import java.util.ArrayList;
import java.util.List;

public class DocumentInfo {
    public enum Type {
        PHOTO
    }

    final List<PageInfo> pages = new ArrayList<>();

    public DocumentInfo(final String mimeType, final Type type) {
    }

    public void appendPage(final PageInfo page) {
        pages.add(page);
    }
}
