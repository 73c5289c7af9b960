/*
 * Holder for Tag items that adds subtitle text and a checkbox to the base ViewHolder fields.
 */
package com.amazon.gallery.framework.gallery.widget;

import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.gallery.framework.model.tags.Tag;

public final class FolderSettingsViewHolder extends ViewHolder<Tag> {
    public TextView subtitleText;
    public CheckBox checkbox;

    public FolderSettingsViewHolder(PlaceHolderHelper placeholderHelper) {
        super(placeholderHelper);
    }
}
