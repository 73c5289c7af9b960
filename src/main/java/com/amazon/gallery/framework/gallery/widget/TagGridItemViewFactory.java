/*
 * Builds grid cells for tags. The constructor installs TagCoverViewFactory, which lays out an
 * image with a single-line, end-ellipsized label pinned to the bottom, and displayLabel fills that
 * label on every bind. Cloud-drive and camera tags show the names injected by the two setters
 * instead of their own label. sameItem also compares cover id and label, so the inherited getView
 * treats a tag whose cover or name changed as a different item and gives it a new pipeline.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amazon.gallery.framework.model.Persistable;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.photos.R;

public class TagGridItemViewFactory extends GridItemViewFactory implements ViewFactory {
    private static final String TAG = TagGridItemViewFactory.class.getPackage() + ".Sics";
    /**
     * Stays empty until setYourCloudDriveName is called, so such tags show a blank label until
     * then.
     */
    protected String yourCloudDriveName = "";
    protected String cameraAlbumName = "";
    
    /**
     * Concrete factory that creates CoverView for Tags.
     */
    private final class TagCoverViewFactory extends AbstractCoverViewFactory implements CoverViewInterface {        

		@Override
		public final View createCoverView(Context context, ViewHolder holder, int size) {
	        FrameLayout coverView = new FrameLayout(context);

	        Resources res = context.getResources();

	        int width = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_IMAGE_WIDTH);
	        int height = res.getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_HEIGHT);
	        coverView.setLayoutParams(new AbsListView.LayoutParams(width, height));

	        addImageView(context, coverView, holder);

	        TextView textView = new TextView(context);
	        int textWidth = context.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_WIDTH); 
	        // -1 marks the shared height as unread; it is read once, then reused by every later
	        // cover across all instances.
	        if (textHeight == -1) {
	            textHeight = (int) context.getResources().getDimension(R.dimen.cover_text_height);
	        }

	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(textWidth, textHeight, Gravity.BOTTOM);
	        if (tf != null) {
	            textView.setTypeface(tf); 
	        }
	        textView.setTextAppearance(context, R.style.textapperance_grid_view_albums);
	        textView.setSingleLine();
	        textView.setEllipsize(TextUtils.TruncateAt.END);
	        coverView.addView(textView, params);

	        holder.textView = textView;
	        // The holder goes into the view's tag, which getView reads back when the view is
	        // recycled.
	        coverView.setTag(holder);

	        return coverView;
		}        
    }
    
    @Override
    protected final void displayLabel(Persistable item, ViewHolder viewHolder) {
    	Tag tag = (Tag) item;
        if (tag.hasProperty(TagProperty.YOUR_CLOUD_DRIVE)) {
            viewHolder.textView.setText(this.yourCloudDriveName);
        } else if (tag.hasProperty(TagProperty.CAMERA)) {
            viewHolder.textView.setText(this.cameraAlbumName);
        } else {
            viewHolder.textView.setText(tag.getLabel());
        }
    }
    
    @Override
    public final boolean sameItem(Persistable first, Persistable second) {
        // Casts both arguments, so a non-Tag input throws ClassCastException, while nulls pass
        // through to the static check.
        return sameItem((Tag)first, (Tag)second);
    }

    /**
     * Identical references, including two nulls, match; otherwise both must be non-null with the
     * same object id, cover id and label. For example, a renamed album with an unchanged id and
     * cover does not match. The first tag's label is dereferenced, so it must not be null.
     */
    public static boolean sameItem(Tag first, Tag second) {
        if (first != second) {
            if (first == null || second == null) {
                return false;
            }

            if (first.getObjectId() != second.getObjectId()) {
                return false;
            }

            if (first.getCoverId() != second.getCoverId()) {
                return false;
            }

            if (!first.getLabel().equals(second.getLabel())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Replaces the default media cover builder so getView produces labelled tag covers.
     */
    public TagGridItemViewFactory() {
    	this.coverViewFactory = new TagCoverViewFactory();
    }
    
    public final void setYourCloudDriveName(String yourCloudDriveName) {
        this.yourCloudDriveName = yourCloudDriveName;
    }

    public final void setCameraAlbumName(String cameraAlbumName) {
        this.cameraAlbumName = cameraAlbumName;
    }

}
