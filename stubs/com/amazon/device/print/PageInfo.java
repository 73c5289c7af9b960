// Stand-in for the Fire OS print service SDK's PageInfo: one page of a document, from an image file.
package com.amazon.device.print;

import java.io.File;

public class PageInfo {
    final File file;

    public PageInfo(final File file) {
        this.file = file;
    }
}
