/*
 * Plain holder the add-photos manager fills; the overlay's getText reads these fields, joining
 * label and add-photos line for cloud and library.
 */
package com.amazon.gallery.framework.kindle.ui;

/**
 * The texts the no-content overlay shows for each kind of empty view.
 */
public final class NoContentOverlayStringParams {
    public String emptyCloudLabel;
    public String emptyCameraLabel;
    public String emptyLibraryLabel;
    public String addPhotosVideoLibrary;
    public String addPhotosCloud;
    public String addPhotosDevice;
    public String addPhotosLibrary;
}
