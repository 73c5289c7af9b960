/*
 * Drives an inking overlay that sits over the focused photo in the single-item viewer. Focus
 * callbacks pick the current item and decide whether it can be inked. Hover moves the overlay from
 * STANDBY to VISIBLE, and back press or focus loss returns it to STANDBY or GONE. Every state
 * change goes through applyOverlayState, which shows or hides the note view through
 * setOverlayVisibility. Showing the overlay exits full screen, pushes the note context bar and
 * freezes navigation over the global bus, and hiding reverses those posts. The controller
 * registers on the same bus in its constructor, so a SaveImageEvent posted there reaches
 * onSaveImage until destroy unregisters it.
 */
package com.amazon.gallery.thor.nitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.gallery.foundation.ui.controller.FreezedSingleController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.LayoutItem;
import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.utils.async.BlockingSpinnerDialog;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.foundation.utils.messaging.CabVisibilityEvent;
import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.PopActiveCabEvent;
import com.amazon.gallery.foundation.utils.messaging.PushActiveCabEvent;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.view.NoOpViewStateListener;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.ViewStateListener;
import com.amazon.gallery.framework.kindle.edit.NitroProcessImageEditsUtil;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.gallery.thor.app.ui.cab.NitroContextBar;
import com.amazon.nitro.note.controller.NoteController;
import com.amazon.nitro.note.view.NoteView;
import com.amazon.photos.R;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gets focus and rotation callbacks as a view state listener and hover callbacks as a hover
 * listener, and any of them may change overlayState.
 */
public class NitroOverlayController extends NoOpViewStateListener implements ViewStateListener, NitroOnHoverListener {

    private static final String TAG = NitroOverlayController.class.getName();

    private final InkingProcessor inkingProcessor;
    private final ViewManager viewManager;
    private final MediaItemDao mediaItemDao;
    private NoteView noteView;
    private NitroOverlayState overlayState = NitroOverlayState.GONE; // Default state
    /**
     * Whether the overlay is currently shown; setOverlayVisibility acts only when asked for a
     * different value, so this also stops repeated bus posts.
     */
    private boolean isEnabled = false;
    /**
     * Set from the focused item's type in onFocusedGained and read by onHover.
     */
    private boolean isInkable;
    /**
     * Item currently focused; onFocusedGained compares against it so that refocusing the same item
     * does not reset the overlay.
     */
    private ObjectID mediaItemId;
    /**
     * True while the note view holds notes, as reported by the note controller listener; decides
     * whether a back press asks before discarding.
     */
    private boolean displaySavePrompt = false;
    private final Context context;
    /**
     * Set while a save is in flight, so a second SaveImageEvent is ignored instead of starting
     * another save.
     */
    private AtomicBoolean isSaving = new AtomicBoolean(false);

    public NitroOverlayController(Context context,
                                  final ViewManager viewManager,
                                  MediaItemDao mediaItemDao,
                                  DiskStore diskStore,
                                  NetworkStore networkStore,
                                  NitroProcessImageEditsUtil nitroProcessImageEditsUtil) {
        this.viewManager = viewManager;
        this.mediaItemDao = mediaItemDao;
        this.context = context;
        this.inkingProcessor = new InkingProcessor(context, diskStore, networkStore, nitroProcessImageEditsUtil);
        // Registration lets Otto deliver SaveImageEvent to onSaveImage; destroy must be called to
        // unregister.
        GlobalMessagingBus.register(this);
    }

    private final NoteController.NoteViewUpdatedListener noteViewUpdatedListener = new NoteController.NoteViewUpdatedListener() {
        @Override
        public void noteViewUpdated(boolean containsNotes) {
            // Called by the note controller when notes change, so the flag follows whether any
            // notes remain.
            displaySavePrompt = containsNotes;
        }
    };

    /**
     * @param component NoteView provided by Nitro module.
     */
    public final void setNoteView(NoteView component) {
        noteView = component;
        // Hooks the prompt flag to note changes, then starts from an empty view.
        noteView.getNoteController().setNoteViewUpdatedListener(noteViewUpdatedListener);
        noteView.clear();
        noteView.setNoteViewAttributes(1);
        setOverlayVisibility(isEnabled);
    }

    @Override
    public final void onRotation() {
        // Only a visible or standby overlay is resized, and only once setNoteView has supplied a
        // view.
        if (overlayState != NitroOverlayState.GONE && noteView != null) {
            resizeNoteView();
        }
    }

    @Override
    public final void onFocusedGained(ViewDescriptor viewDescriptor) {
        // Ignores descriptors without an item and repeat focus on the same item, so the notes on
        // that item are kept.
        if (viewDescriptor.mediaItem != null && !viewDescriptor.mediaItem.equals(mediaItemId)) {
            mediaItemId = viewDescriptor.mediaItem;
            MediaItem mediaItem = mediaItemDao.getItemById(mediaItemId);
            // Inking is allowed only for photos that are neither lenticular groups nor GIFs; a
            // video or an image/gif photo leaves isInkable false, so hover never shows the overlay
            // for it.
            isInkable = mediaItem.getType() == MediaType.PHOTO
                    && mediaItem.getGroupType() != GroupType.LENTICULAR
                    && !"image/gif".equals(mediaItem.getMIMEType());
            // A newly focused item always starts in STANDBY, which clears the notes drawn on the
            // previous one.
            applyOverlayState(NitroOverlayState.STANDBY);
        }
    }

    @Override
    public final void onFocusedLost(ViewDescriptor viewDescriptor) {
        // Only a descriptor without any media item ends the overlay, and the GONE check avoids
        // clearing it twice.
        if (viewDescriptor.mediaItem == null && overlayState != NitroOverlayState.GONE) {
            mediaItemId = null;
            isInkable = false;
            applyOverlayState(NitroOverlayState.GONE);
        }
    }

    private void setOverlayVisibility(boolean isVisible) {
        // Equal values return at once, so the bus events below are posted only on a real change;
        // isEnabled is updated even when no note view exists yet.
        if (isVisible != isEnabled) {
            isEnabled = isVisible;
            if (noteView != null) {
                if (isVisible) {
                    // Sizes the view to the centered item before it becomes visible.
                    resizeNoteView();
                    noteView.setEnabled(true);
                    noteView.setVisibility(View.VISIBLE);
                } else {
                    noteView.setEnabled(false);
                    noteView.setVisibility(View.GONE);
                }
                // Both showing and hiding step back out of a zoomed layout.
                if (viewManager.getLayoutType() == LayoutType.ZOOM) {
                    viewManager.navigateBack();
                }

                if (isVisible) {
                    viewManager.exitFullScreen();
                    // A shown overlay pushes the note context bar and a hidden one pops it; the
                    // change check above keeps pushes and pops paired.
                    GlobalMessagingBus.post(new PushActiveCabEvent(NitroContextBar.class));
                } else {
                    GlobalMessagingBus.post(new PopActiveCabEvent());
                }

                GlobalMessagingBus.post(new CabVisibilityEvent(isVisible));

                // Prevent us from navigating anywhere while editing.
                final FreezedSingleController.FreezeEvent.Action action =
                        isVisible ? FreezedSingleController.FreezeEvent.Action.FREEZE
                                : FreezedSingleController.FreezeEvent.Action.RELEASE;
                GlobalMessagingBus.post(new FreezedSingleController.FreezeEvent(action));
            }
        }
    }

    private void resizeNoteView() {
        final HitTestResult result = viewManager.getCenterItem();

        if (result != null) {
            final LayoutItem centerItem = result.layoutItem;

            final RectF itemRect = new RectF();
            centerItem.getRect(itemRect);

            // Truncates the float rect: an item 799.6 by 600.2 pixels gives a 799 by 600 view,
            // centered by gravity.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) itemRect.width(), (int) itemRect.height());
            params.gravity = Gravity.CENTER;
            noteView.setLayoutParams(params);
        } else {
            // Without a center item the view keeps its previous size.
            GLogger.e(TAG, "Hit test returns no centered item");
        }
    }

    @Override
    public final void onHover() {
        // Hover shows the overlay only from STANDBY on an inkable item; GONE or an already visible
        // overlay ignores it.
        if (overlayState == NitroOverlayState.STANDBY && isInkable) {
            applyOverlayState(NitroOverlayState.VISIBLE);
        }
    }

    @Subscribe
    public void onSaveImage(SaveImageEvent event) {
        // getAndSet checks and claims the flag in one step, so only the first of overlapping
        // events starts a save; the runnable clears the flag when it finishes.
        if (!isSaving.getAndSet(true)) {
            Runnable snapshotRunnable = new Runnable() {
                @Override
                public void run() {
                    // Saves the focused item with the strokes from the note view; a non-null
                    // result is the newly stored item.
                    MediaItem newSavedItem = inkingProcessor.saveImage(mediaItemDao.getItemById(mediaItemId), noteView);
                    if (newSavedItem != null) {
                        ViewDescriptor viewDescriptor = viewManager.getViewDescriptor();
                        // Falls back to a fresh descriptor when the view manager has none, then
                        // points it at the new item so the viewer moves to the saved copy.
                        if (viewDescriptor == null) {
                            viewDescriptor = new ViewDescriptor();
                        }
                        viewDescriptor.mediaItem = newSavedItem.getObjectId();
                        viewDescriptor.mediaItemType = newSavedItem.getType();
                        viewManager.navigateTo(viewDescriptor);
                    }
                    isSaving.set(false);
                }
            };
            // The context must be an Activity for this cast; nothing is shown once the activity is
            // finishing.
            if (!((Activity) context).isFinishing()) {
                // BlockingSpinnerDialog runs the runnable while it shows the saving message.
                BlockingSpinnerDialog task = new BlockingSpinnerDialog(context, snapshotRunnable, context.getString(R.string.adrive_gallery_common_edit_saving));
                task.execute();
            }
        }
    }

    /**
     * Handle system back button pressed event
     */
    public final void handleOnBackPressed() {
        // With notes present, the user is asked before they are dropped.
        if (displaySavePrompt) {
            // The positive button only closes the dialog, leaving the overlay and its notes as
            // they are.
            final DialogInterface.OnClickListener onConfirmListener = null;
            final DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button discards the notes by returning to STANDBY.
                    applyOverlayState(NitroOverlayState.STANDBY);
                }
            };
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.adrive_gallery_nitro_save_dialog_title))
                    .setMessage(context.getString(R.string.adrive_gallery_nitro_save_dialog_message))
                    .setPositiveButton(context.getString(R.string.adrive_gallery_nitro_save_dialog_positive), onConfirmListener)
                    .setNegativeButton(context.getString(R.string.adrive_gallery_nitro_save_dialog_negative), onCancelListener)
                    .create().show();
        } else {
            // No notes are lost, so the overlay goes straight to STANDBY, which hides it.
            applyOverlayState(NitroOverlayState.STANDBY);
        }
    }

    private void applyOverlayState(NitroOverlayState newOverlayState) {
        overlayState = newOverlayState;
        switch (overlayState) {
            case VISIBLE:
                setOverlayVisibility(true);
                break;
            case STANDBY:
            // Both non-visible states hide the view, wipe its notes and drop the prompt flag;
            // noteView must already be set, because it is used here without a null check.
            case GONE:
                setOverlayVisibility(false);
                noteView.clear();
                displaySavePrompt = false;
                break;
        }
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Releases the note view and unregisters from the bus; after this no SaveImageEvent reaches
     * the controller.
     */
    public final void destroy() {
        if (noteView != null) {
            noteView.dispose();
        }
        GlobalMessagingBus.unregister(this);
    }

}
