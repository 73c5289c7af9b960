package com.amazon.photos.jpeg;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Creates NativeTextures from JPEG files through the native "photos" library.
 */
public class NativeTextureFactory {
    
    static {
        // Loaded once when the class initializes, before any native method here can be called.
        System.loadLibrary("photos");
    }
    
    /**
     * @param photo the photo to check
     * @return true for cloud photos and for local photos whose name ends in .jpg or .jpeg
     */
    public static boolean isFormatSupported(@NonNull Photo photo) {
        // Cloud photos are always accepted. Local ones are judged only by name,
        // case-insensitively: "IMG.JPEG" passes and "a.png" does not.
        if (photo.getDataSource() == DataSource.CLOUD) {
            return true;
        } else {
            String lowerCaseExtension = photo.getName().toLowerCase();
            return lowerCaseExtension.endsWith(".jpg") || lowerCaseExtension.endsWith(".jpeg");
        }
    }

    /**
     * @param pathToFile this path will be opened as a JPEG by the native library; its format is not checked here
     */
    public native void createFromJpegFile(String pathToFile, int maxTextureDimension, int maxStorage, NativeTexture nativeTextureTarget) throws Exception;

    public native void init(boolean force8888) throws Exception;

}
