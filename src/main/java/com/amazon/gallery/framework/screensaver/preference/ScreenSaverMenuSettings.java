/*
 * Drives the on-screen settings menu shown over the screensaver. showMenu inflates the menu once,
 * adds it to the window and reports how settings were entered. refreshButtons re-reads preferences
 * and sets the timer label, then looks up the album name on the executor and posts it to the main
 * thread. The inner AlbumPopupManager listens to the shared album collection manager, passes each
 * new album list to the adapter and restores the list selection by key. onDestroy removes that
 * listener.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.amazon.gallery.framework.screensaver.AlbumCoverPhotoHandler;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverMode;
import com.amazon.gallery.framework.screensaver.adapter.AlbumSettingsAdapter;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbum;
import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbumProvider;
import com.amazon.gallery.framework.screensaver.metrics.PreferenceTracker;
import com.amazon.photos.R;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Class to manage button and visibility of the onscreen controls.
 */
public class ScreenSaverMenuSettings extends SettingsMenuManager {
    private static final String TAG = ScreenSaverMenuSettings.class.getName();

    private final PopupFactory popupFactory;
    private final boolean isDreamService;
    private final ScreenSaverAlbumProvider screenSaverAlbumProvider;
    private final ExitListener exitListener;
    private final AlbumCoverPhotoHandler albumCoverPhotoHandler;
    private final ScreenSaverContainer screenSaverContainer;
    private final ExecutorService executorService;
    private PopupWindow popupWindow;
    private final AlbumPopupManager albumPopupManager;

    private Button timerSelection;
    /**
     * Package-private, unlike timerSelection. It is assigned in showMenu and written from a
     * runnable that refreshButtons posts to the main thread.
     */
    Button albumSelection;

    public ScreenSaverMenuSettings(final Context context,
                                   final ScreenSaverPreferences screenSaverPreferences,
                                   final ScreenSaverAlbumProvider screenSaverAlbumProvider,
                                   final Handler mainThreadHandler,
                                   final ExecutorService executorService,
                                   final ScreenSaverMode screenSaverMode,
                                   final ExitListener exitListener,
                                   final AlbumCoverPhotoHandler albumCoverPhotoHandler,
                                   final ScreenSaverContainer screenSaverContainer,
                                   final ScreenSaverAlbumCollectionManager screenSaverAlbumCollectionManager,
                                   final PreferenceTracker preferenceTracker) {
        super(context, screenSaverPreferences, mainThreadHandler, screenSaverMode, preferenceTracker);
        this.screenSaverAlbumProvider = screenSaverAlbumProvider;
        this.isDreamService = false;
        this.exitListener = exitListener;
        // The adapter starts with the list the collection manager holds right now, which may be
        // empty; later lists arrive through the listener that AlbumPopupManager registers.
        this.albumPopupManager = new AlbumPopupManager(screenSaverAlbumCollectionManager,
                new AlbumSettingsAdapter(context, screenSaverAlbumCollectionManager.data, mainThreadHandler));
        this.albumCoverPhotoHandler = albumCoverPhotoHandler;
        this.screenSaverContainer = screenSaverContainer;
        this.executorService = executorService;
        this.popupFactory = new PopupFactory();
    }

    @Override
    protected final void closeMenu() {
        if (isDreamService) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            super.closeMenu();
        }
    }

    @Override
    public final void onDestroy() {
        // Unregistering first means a later background reload no longer pushes data into this
        // menu's adapter.
        albumPopupManager.screenSaverAlbumCollectionManager.albumsListListeners.remove(
                albumPopupManager.onAlbumListUpdateListener);
        super.onDestroy();
    }

    @Override
    public final void onResume(
            final ScreenSaverContainer screenSaverContainerArg, final Window window) {
        // Resume runs the shared menu handling with no isDreamService check, unlike onMenuKeyDown.
        manageMenu(screenSaverContainerArg, window);
    }

    @Override
    public final void onMenuKeyDown(final ScreenSaverContainer screenSaverContainerArg,
                                    final Window window) {
        if (isDreamService) {
            manageMenu(screenSaverContainerArg, window);
        }
    }

    @Override
    protected final void showMenu() {
        // The menu is put over the screen's content when it is first shown.
        if (optionsMenu == null) {
            // Inflated with no parent; its layout params are supplied when it is added to the
            // window below.
            optionsMenu = layoutInflater.inflate(R.layout.screensaver_settings_menu, null);
            albumSelection = (Button) optionsMenu.findViewById(R.id.album_selection);
            timerSelection = (Button) optionsMenu.findViewById(R.id.timer_selection);
            // -2 is WRAP_CONTENT for both width and height, so the menu takes its natural size,
            // anchored at bottom centre.
            window.addContentView(optionsMenu, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        if (isDreamService) {
            preferenceTracker.trackSettingsEntry(SettingsEntryType.FROM_RUNNING_SCREENSAVER);
            super.showMenu();
            albumSelection.requestFocus();
        } else {
            // The mode decides which entry is reported: settings preview gives
            // FROM_SCREEN_SAVER_SETTINGS and set-as preview gives FROM_SET_AS_SCREEN_SAVER. Any
            // other mode reports nothing but still shows the menu.
            if (screenSaverMode == ScreenSaverMode.SCREENSAVER_SETTINGS_PREVIEW) {
                preferenceTracker.trackSettingsEntry(SettingsEntryType.FROM_SCREEN_SAVER_SETTINGS);
            } else if (screenSaverMode == ScreenSaverMode.SET_AS_SCREENSAVER_PREVIEW) {
                preferenceTracker.trackSettingsEntry(SettingsEntryType.FROM_SET_AS_SCREEN_SAVER);
            }
            optionsMenu.setVisibility(View.VISIBLE);
            optionsMenu.requestFocus();
            // Records that the menu is shown in the flag inherited from SettingsMenuManager.
            optionsDisplayed = true;
        }
    }

    @Override
    public final void addAutoHideCallback() {
        if (isDreamService) {
            super.addAutoHideCallback();
        }
    }

    @Override
    public final void removeAutoHideCallback() {
        if (isDreamService) {
            super.removeAutoHideCallback();
        }
    }

    @Override
    protected final void refreshButtons() {
        // Stored preferences are re-read first, so both labels show the latest saved values.
        screenSaverPreferences.readValue();
        // set the time delay
        final String timeDelay = screenSaverPreferences.getTimeDelay().getTitle(context);
        // timerSelection exists only after showMenu has inflated the menu; before that, the timer
        // label update is skipped.
        if (timerSelection != null) {
            timerSelection.setText(timeDelay);
        }
        // set the album name, looked up off the main thread
        final String albumId = screenSaverPreferences.getAlbumId();
        // albumId was read before the hand-off, so the worker uses the value current at this call
        // even if preferences change meanwhile.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                final ScreenSaverAlbum screenSaverAlbum = screenSaverAlbumProvider.getAlbum(
                        albumId);
                final String name = screenSaverAlbum.getName();
                // View changes must happen on the main thread, so the name is posted back through
                // mainThreadHandler.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        albumSelection.setText(name);
                    }
                });
            }
        });
    }

    /**
     * Links the album collection manager to the album list adapter. Building it registers its
     * listener, which stays registered until onDestroy removes it.
     */
    final class AlbumPopupManager {
        final ScreenSaverAlbumCollectionManager screenSaverAlbumCollectionManager;
        final AlbumSettingsAdapter albumSettingsAdapter;
        final ScreenSaverAlbumCollectionManager.OnAlbumListUpdateListener onAlbumListUpdateListener =
                new ScreenSaverAlbumCollectionManager.OnAlbumListUpdateListener() {
                    @Override
                    public final void onAlbumCollectionUpdate() {
                        // The list is read once, so the adapter update and the index search below
                        // use the same list even if another reload replaces data meanwhile.
                        final List<ScreenSaverAlbum> data = screenSaverAlbumCollectionManager.data;
                        albumSettingsAdapter.updateData(data);
                        if (albumListView != null) {
                            // The selection is remembered by album key rather than position,
                            // because the new list can hold different albums in different places.
                            final ScreenSaverAlbum selectedItem = (ScreenSaverAlbum)albumListView.getSelectedItem();
                            if (selectedItem != null) {
                                final String key = selectedItem.getKey();
                                // The search for the new position runs off the calling thread, on
                                // AsyncTask's default executor.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The list view may have been cleared before this task
                                        // runs; in that case nothing is done.
                                        if (albumListView == null) {
                                            return;
                                        }
                                        // Linear search for the key. With keys [a, b, c] and b
                                        // selected, pos is 1; if no album matches, pos ends equal
                                        // to the list size.
                                        int i = 0;
                                        for (final ScreenSaverAlbum album : data) {
                                            if (key.equals(album.getKey())) {
                                                break;
                                            }
                                            i++;
                                        }
                                        final int pos = i;
                                        mainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // setSelection touches the view, so it runs on the
                                                // main thread.
                                                albumListView.setSelection(pos);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                };

        /**
         * Null until assigned; the listener checks it before reading the selection.
         */
        ListView albumListView;

        AlbumPopupManager(
                final ScreenSaverAlbumCollectionManager screenSaverAlbumCollectionManager,
                final AlbumSettingsAdapter adapter) {
            this.screenSaverAlbumCollectionManager = screenSaverAlbumCollectionManager;
            this.albumSettingsAdapter = adapter;
            // Registering in the constructor means the adapter receives every reload from this
            // point on.
            screenSaverAlbumCollectionManager.albumsListListeners.add(onAlbumListUpdateListener);
        }

    }

    private final class PopupFactory {
    }
}
