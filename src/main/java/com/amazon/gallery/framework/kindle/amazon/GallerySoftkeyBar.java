/*
 * Softkey bar contract: add keys by code, optionally with an icon id, clear all keys, and attach
 * separate bar and key listeners.
 */
package com.amazon.gallery.framework.kindle.amazon;

public interface GallerySoftkeyBar {

    public void setSoftkeyBarListener(GallerySoftkeyBarListener listener);
    public void removeAll();
    public void addSoftkey(int keyCode);
    public void addSoftkey(int keyCode, int iconId);
    public void setSoftkeyListener(GallerySoftkeyListener listener);

}
