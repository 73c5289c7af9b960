/*
 * Runnable that builds a mosaic page from a captured starting index through the handler's screen
 * saver, then passes that page back to the same handler.
 */
package com.amazon.gallery.framework.screensaver;

final class PageLoadTask implements Runnable {
    final MosaicScreenSaver.PageHandler handler;
    final int startingIndex;

    PageLoadTask(final MosaicScreenSaver.PageHandler handler, final int startingIndex) {
        this.handler = handler;
        this.startingIndex = startingIndex;
    }

    @Override
    public final void run() {
        handler.setNextPage(handler.screenSaver.generatePage(startingIndex));
    }
}
