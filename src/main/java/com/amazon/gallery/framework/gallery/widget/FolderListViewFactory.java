package com.amazon.gallery.framework.gallery.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.R;

public final class FolderListViewFactory implements CoverViewInterface {
	@Override
	public View createCoverView(Activity activity, ViewHolder viewHolder) {
		// The view is inflated without a parent, so the layout params declared on the layout's
		// root are not applied.
		View view = activity.getLayoutInflater().inflate(R.layout.folder_selection_entry, null);
		viewHolder.imageView = (ImageView) view.findViewById(R.id.foldericon);
		viewHolder.textView = (TextView) view.findViewById(R.id.foldername);
		view.setTag(viewHolder);
		return view;
	}
}
