/*
 * Binds a list of screen saver albums to rows of a settings list. Each row shows an album's name
 * and item count, and the row whose key matches currentAlbumId is ticked. updateData can swap the
 * list from any thread and leaves the refresh to the handler's thread.
 */
package com.amazon.gallery.framework.screensaver.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.gallery.framework.screensaver.album.ScreenSaverAlbum;
import com.amazon.photos.R;

import java.util.List;

public final class AlbumSettingsAdapter extends BaseAdapter {
    private final Context context;
    private String currentAlbumId;
    private final Handler mainThreadHandler;
    private List<ScreenSaverAlbum> screenSaverAlbums;

    public AlbumSettingsAdapter(Context context, List<ScreenSaverAlbum> screenSaverAlbums, Handler mainThreadHandler) {
        this.context = context;
        this.screenSaverAlbums = screenSaverAlbums;
        this.mainThreadHandler = mainThreadHandler;
    }

    public final int getCount() {
        return this.screenSaverAlbums.size();
    }

    public final Object getItem(int position) {
        return getAlbumAt(position);
    }

    public final long getItemId(int position) {
        // Ids are positions, so the same id names a different album once updateData swaps the
        // list.
        return (long) position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so a check box never carries state over from an
        // earlier row.
        convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.screensaver_album_entry, parent, false);
        ((TextView) convertView.findViewById(16908310)).setText(getAlbumAt(position).getName());
        ((TextView) convertView.findViewById(16908304)).setText(Integer.toString(getAlbumAt(position).getCount()));
        // While currentAlbumId is null, equals is false and no row is ticked.
        if (getAlbumAt(position).getKey().equals(this.currentAlbumId)) {
            ((CheckBox) convertView.findViewById(16908289)).setChecked(true);
        }
        return convertView;
    }

    public final void updateData(List<ScreenSaverAlbum> updatedScreenSaverAlbums) {
        // The list reference is replaced at once on the caller's thread. Only notifyDataSetChanged
        // is posted, so the list view hears of the change on the handler's thread.
        this.screenSaverAlbums = updatedScreenSaverAlbums;
        this.mainThreadHandler.post(new Runnable() {
            public void run() {
                AlbumSettingsAdapter.this.notifyDataSetChanged();
            }
        });
    }

    // Clamps the position into the bounds of the album list.
    private ScreenSaverAlbum getAlbumAt(int position) {
        // With three albums, position 5 gives min(2, 5) = 2 and position -1 gives max(0, -1) = 0.
        // An empty list also gives index 0, which List.get rejects, so callers need at least one
        // album.
        return this.screenSaverAlbums.get(Math.max(0, Math.min(getCount() - 1, position)));
    }
}
