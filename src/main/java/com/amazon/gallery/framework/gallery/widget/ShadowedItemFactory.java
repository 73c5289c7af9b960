/*
 * Wraps the cell built by childFactory in the frame from the simple_shadow layout. A new frame is
 * sized to the album bounding box plus its own padding, detached from the inflated layout and
 * given the child's tag. A recycled frame is returned as is, after its first child is handed back
 * to childFactory to rebind. Items must be Tag instances.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.photos.R;

/**
 * Wrap a view factory with a shadow layer on top
 */
public final class ShadowedItemFactory implements ViewFactory {
    public ViewFactory childFactory;
    public int size;
    public Context context;

    @Override
    public final View getView(Object wrappedItem, View recyclableView) {
        Tag itemObject = (Tag) wrappedItem;
        
        if (recyclableView == null) {
            ViewGroup mainLayout = (ViewGroup) View.inflate(this.context, R.layout.simple_shadow, null);

            FrameLayout frameLayout = (FrameLayout) mainLayout.findViewById(R.id.shadow_frame);

            int width = this.context.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_WIDTH)
                    + frameLayout.getPaddingLeft() + frameLayout.getPaddingRight();

            int height = this.context.getResources().getDimensionPixelSize(R.dimen.GRID_ALBUM_BOUNDING_HEIGHT)
                    + frameLayout.getPaddingTop() + frameLayout.getPaddingBottom();


            AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
            frameLayout.setLayoutParams(params);
            
            // The frame must leave its inflated parent before the grid can attach it; adding a
            // view that still has a parent throws.
            mainLayout.removeView(frameLayout);

            if (this.childFactory != null) {
                View imageView = this.childFactory.getView(itemObject, null);
                frameLayout.addView(imageView);
                // Copying the child's tag lets code reading the returned view's tag reach the
                // child's holder.
                frameLayout.setTag(imageView.getTag());
            }
            recyclableView = frameLayout;
        } else {
            if (this.childFactory != null) {
                this.childFactory.getView(itemObject, ((FrameLayout) recyclableView).getChildAt(0));
            }
        }
        return recyclableView;
    }
}
