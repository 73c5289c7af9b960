/*
 * Builds and refreshes one row of a timeline list. The constructor inflates the row layout at a
 * fixed pixel height and tags the view with this holder. Each rebind goes through textSetup for a
 * text marker or imageSetup for the icon row. Both entry points set the highlight and dash flags
 * first and then call baseSetup, which reads those flags to pick font, colors and dash visibility,
 * so the flags must be set before it runs. The two modes toggle the title, image and padding in
 * opposite ways, so one holder can be rebound between them.
 */
package com.amazon.gallery.framework.kindle.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.gallery.framework.gallery.utils.TimelineMonthResources;
import com.amazon.photos.R;

public final class TimelineViewHolder {
    View view;
    protected TextView dashLabel;
    protected TextView titleLabel;
    private ImageView image;

    String textlabel = "";
    int textSize = 5;
    int fontStyle = -1;
    boolean isLabelHighlighted = false;
    boolean isDashVisible = false;
    boolean isContainerHighlighted = false;

    public TimelineViewHolder(Context context, float height) {
        // Inflated with no parent, so the layout params are usually absent and are created below
        // with full width and the given height, truncated to whole pixels.
        view = LayoutInflater.from(context).inflate(R.layout.timeline_list_item, null);

        dashLabel = (TextView)view.findViewById(R.id.timeline_list_item_dash);
        titleLabel = (TextView)view.findViewById(R.id.timeline_list_item_title);
        image = (ImageView)view.findViewById(R.id.timeline_list_item_image);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)height);
        }
        params.height = (int)height;
        view.setLayoutParams(params);
        // Storing the holder as the tag lets code that holds only the row view get back to this
        // holder.
        view.setTag(this);
    }

    /**
     * Copies the marker's text settings into the fields, switching to the selected size and style
     * when the caller has already set isLabelHighlighted.
     */
    private void baseSetup(TimelineMarker marker, Context context) {
        textlabel = marker.label;
        textSize = marker.fontSize;
        fontStyle = marker.fontStyle;
        isContainerHighlighted = marker.isContainerHighlighted;

        if(isLabelHighlighted) {
            fontStyle = marker.selectedFontStyle;
            textSize = marker.selectedFontSize;
        }

        // Container markers are announced by their label and other markers by the full month name,
        // so marker.month must be a valid index into MONTHS_FULL.
        if (marker instanceof TimelineMarkerContainer) {
            view.setContentDescription(textlabel);
        }
        else {
            view.setContentDescription(context.getResources().getString(TimelineMonthResources.MONTHS_FULL[marker.month]));
        }

        // A style of -1 means none was given, so the current text appearance is kept; the size is
        // then applied in raw pixels.
        if (fontStyle != -1) {
            dashLabel.setTextAppearance(context, fontStyle);
        }
        dashLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        if(isLabelHighlighted) {
            dashLabel.setTextColor(context.getResources().getColor(R.color.amznOrange));
        }
        else {
            dashLabel.setTextColor(context.getResources().getColor(R.color.amznWhite));
        }

        //If the dash is visible, show it, otherwise remove it from the layout
        if(isDashVisible) {
            dashLabel.setVisibility(View.VISIBLE);
            // The parent is asked to lay out again because showing or hiding the dash changes the
            // space it takes in the row.
            dashLabel.getParent().requestLayout();
        } else {
            dashLabel.setVisibility(View.GONE);
            dashLabel.getParent().requestLayout();
        }
    }

    public final void textSetup(TimelineMarker marker, Context context) {
        isLabelHighlighted = marker.isLabelHighlighted;
        // if the container is highlighted the dash needs to be hidden...
        isDashVisible = !marker.isContainerHighlighted;
        baseSetup(marker, context);
        // Padding is cleared because imageSetup may have added bottom padding to this reused view.
        view.setPadding(0,0,0,0);
        image.setVisibility(View.GONE);

        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(textlabel);
        if (fontStyle != -1) {
            titleLabel.setTextAppearance(context, fontStyle);
        }
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        if(isLabelHighlighted) {
            titleLabel.setTextColor(context.getResources().getColor(R.color.highlight_orange));
        }
        else {
            titleLabel.setTextColor(context.getResources().getColor(R.color.amznWhite));
        }

        // With the dash shown the title sits right-aligned beside it; without the dash the title
        // is centered.
        if(isDashVisible) {
            titleLabel.setGravity(Gravity.RIGHT);
        } else {
            titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        if(isContainerHighlighted) {
            titleLabel.setBackgroundResource(R.color.highlight_orange);
        } else {
            titleLabel.setBackgroundResource(R.color.transparent);
        }
    }

    public final void imageSetup(TimelineMarker marker, Context context)
    {
        // The icon row always shows the dash, and its label highlight follows the container
        // highlight.
        isDashVisible = true;
        isLabelHighlighted = marker.isContainerHighlighted;
        baseSetup(marker, context);

        titleLabel.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);

        Resources res = context.getResources();

        // Bottom padding of 20 density-independent pixels converted to pixels, so at density 2.0
        // this is 40 pixels.
        view.setPadding(0, 0, 0, (int)(20f * res.getDisplayMetrics().density));

        if(isContainerHighlighted) {
            image.setImageDrawable(res.getDrawable(R.drawable.no_date_icon_highlight));
        } else {
            image.setImageDrawable(res.getDrawable(R.drawable.no_date_icon));
        }
    }
}
