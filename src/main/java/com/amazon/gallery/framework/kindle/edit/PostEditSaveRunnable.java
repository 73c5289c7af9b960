/*
 * Runs one save of an edited image. The edit type picks which ProcessImageEditsUtil method renders
 * and stores the file. If a media item comes back, it replaces the item in the view manager's
 * current descriptor, and the view navigates to it. A failed save returns null and leaves the view
 * unchanged.
 */
package com.amazon.gallery.framework.kindle.edit;

import android.net.Uri;

import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.model.media.EditType;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * Saves an editor's result as the photo of the edit's kind and, with a view manager, shows it.
 */
public final class PostEditSaveRunnable implements Runnable {
    private final EditType editType;
    private final ProcessImageEditsUtil processImageEditsUtil;
    private final Uri contentUri;
    private final ViewManager viewManager;
    private final String sessionId;

    public PostEditSaveRunnable(EditType editType, ProcessImageEditsUtil processImageEditsUtil, Uri contentUri,
                                ViewManager viewManager, String sessionId) {
        this.editType = editType;
        this.processImageEditsUtil = processImageEditsUtil;
        this.contentUri = contentUri;
        this.viewManager = viewManager;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        final MediaItem saved;
        // LOCAL and UNIFIED have their own paths; every other edit type goes to the cloud edit
        // path.
        switch (editType) {
            case LOCAL:
                saved = processImageEditsUtil.processLocalEdit(contentUri, sessionId);
                break;
            case UNIFIED:
                saved = processImageEditsUtil.processUnifiedEdit(contentUri, sessionId);
                break;
            default:
                saved = processImageEditsUtil.processCloudEdit(contentUri, sessionId);
        }
        // Navigation needs all three: a saved item, a view manager and a current descriptor. The
        // descriptor object is changed in place and then passed back to navigateTo.
        if (saved != null && viewManager != null && viewManager.getViewDescriptor() != null) {
            final ViewDescriptor next = viewManager.getViewDescriptor();
            next.mediaItem = saved.getObjectId();
            next.mediaItemType = saved.getType();
            viewManager.navigateTo(next);
        }
    }
}
