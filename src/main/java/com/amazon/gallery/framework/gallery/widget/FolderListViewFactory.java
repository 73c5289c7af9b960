/*
 * Builds a folder-selection row by inflating a layout, stores the row's icon and name views in the
 * given holder, and tags the row with that holder so it can be reused.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.R;

public final class FolderListViewFactory implements CoverViewInterface {
	@Override
	public View createCoverView(Context activity, ViewHolder viewHolder, int size) {
		View view = LayoutInflater.from(activity).inflate(R.layout.folder_selection_entry, null);
		viewHolder.imageView = (ImageView) view.findViewById(R.id.foldericon);
		viewHolder.textView = (TextView) view.findViewById(R.id.foldername);
		view.setTag(viewHolder);
		return view;
	}
}
