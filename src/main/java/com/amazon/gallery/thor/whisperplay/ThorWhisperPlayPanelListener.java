/*
 * Logs a WhisperPlay metric when the left side panel opens, at most once per open-close cycle.
 * isOpen is set on the first onOpened and cleared by onClosed, so repeated onOpened callbacks in
 * between are ignored. The other panel callbacks do nothing.
 */
package com.amazon.gallery.thor.whisperplay;

import amazon.widget.SidePanel;

import com.amazon.gallery.whisperplay.WhisperPlayConnectionManager;
import com.amazon.gallery.whisperplay.metrics.WhisperPlayMetrics;

public final class ThorWhisperPlayPanelListener implements SidePanel.PanelListener {

    private WhisperPlayConnectionManager whisperPlayConnectionManager;
    /**
     * Guards against logging twice; for example, open, open, close, open logs two events.
     */
    private boolean isOpen;

    public ThorWhisperPlayPanelListener(WhisperPlayConnectionManager whisperPlayConnectionManager) {
        this.isOpen = false;
        this.whisperPlayConnectionManager = whisperPlayConnectionManager;
    }

    @Override
    public final void onOpening(SidePanel sidePanel) { }

    @Override
    public final void onOpened(SidePanel sidePanel) {
        if (isOpen == false) {
            whisperPlayConnectionManager.getWhisperPlayProfiler().trackEvent(WhisperPlayMetrics.MetricsEvent.WPLeftPanelOpened);
            isOpen = true;
        }
    }

    @Override
    public final void onPeeking(SidePanel sidePanel) { }

    @Override
    public final void onPeeked(SidePanel sidePanel) { }

    @Override
    public final void onClosing(SidePanel sidePanel) { }

    @Override
    public final void onClosed(SidePanel sidePanel) {
        isOpen = false;
    }
}
