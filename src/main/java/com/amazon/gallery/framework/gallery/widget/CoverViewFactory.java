package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.R;

public final class CoverViewFactory implements CoverViewInterface {

	/**
	 * Static state shared by every factory. The -1 values mean a dimension has not been read yet.
	 */
	private static Typeface tf;
	private static int textSize = -1;
	private static int textHeight = -1;
	private static int textSideMargin = -1;

	@Override
	public View createCoverView(Context activity, ViewHolder viewHolder, int size) {
		//First create the root FrameLayout imageContainer
		ViewGroup imageContainer = new FrameLayout(activity);
		Resources res = activity.getResources();
		int imageContainerW = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_WIDTH);
		int imageContainerH = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_HEIGHT);
		// The container is as tall as the bounding height, and the caption is anchored to its
		// bottom.
		imageContainer.setLayoutParams(new AbsListView.LayoutParams(imageContainerW, imageContainerH));

		//Create the imageView which holds the cover image
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		res = activity.getResources();
		int imageWidth = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_WIDTH);
		int imageHeight = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_HEIGHT);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
		imageContainer.addView(imageView);
		viewHolder.imageView = imageView;

		//Create the textView which holds a description of the image
		TextView textView = new TextView(activity);
		int textWidth = activity.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_WIDTH);

		//Try to cache this if we don't have its value yet
		if (textHeight == -1) {
			// Read only once, from the first activity that builds a cover. Later activities reuse
			// that value, truncated to whole pixels.
			textHeight = (int) activity.getResources().getDimension(R.dimen.cover_text_height);
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(textWidth, textHeight, Gravity.BOTTOM);
		textView.setTextAppearance(activity, R.style.textapperance_grid_view_albums);
		// Only covers created after setTypeface was called get the typeface. Covers made earlier
		// keep the default. Set after the text appearance, which resets the typeface.
		if (tf != null) {
			textView.setTypeface(tf);
		}

		// A single line with an end ellipsis keeps long names inside the fixed caption height.
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		imageContainer.addView(textView, params);
		viewHolder.textView = textView;

		//Apply the whole thing to the view at the end
		imageContainer.setTag(viewHolder);
		return imageContainer;
	}

	public static void setTypeface(Typeface tf) {
		CoverViewFactory.tf = tf;
	}
}
