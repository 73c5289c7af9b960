package com.amazon.photos.display;

import android.net.Uri;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The host of a picker: told when the user picked a photo, and when its content is ready.
 */
public interface Selectable {

    /**
     * A photo was picked and its content is being prepared.
     */
    void onPhotoSelected();

    /**
     * The picked photo's content is ready at the given uri, or could not be prepared (null).
     */
    void onPhotoLoaded(@CheckForNull Uri uri);
}
