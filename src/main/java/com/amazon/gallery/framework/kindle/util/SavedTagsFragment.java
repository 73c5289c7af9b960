/*
 * Keeps the saved and selected tag lists across activity recreation, because
 * setRetainInstance(true) keeps this fragment instance alive when its activity is rebuilt. The
 * lists are held by reference and are never copied.
 */
package com.amazon.gallery.framework.kindle.util;

import android.app.Fragment;
import android.os.Bundle;

import com.amazon.gallery.framework.model.tags.Tag;

import java.util.List;

public class SavedTagsFragment extends Fragment {
    public static final String TAG = SavedTagsFragment.class.getName();

    private List<Tag> savedTags;
    private List<Tag> selectedTags;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps both list fields through configuration changes; without it
        // they would be lost on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        // Only calls super, so detaching does not clear the stored lists.
        super.onDetach();
    }

    public final void setSavedTags(List<Tag> tags) {
        savedTags = tags;
    }

    public final void setSelectedTags(List<Tag> tags) {
        selectedTags = tags;
    }

    public final List<Tag> getSavedTags() {
        return savedTags;
    }

    public final List<Tag> getSelectedTags() {
        return selectedTags;
    }
}
