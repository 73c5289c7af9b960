/*
 * Base for selection actions on tags, holding only the activity they run in.
 */
package com.amazon.gallery.framework.gallery.actions;

import android.app.Activity;

/**
 * An action on tags, such as albums and folders.
 */
public abstract class TagAction implements SelectionAction {
    protected final Activity context;

    public TagAction(Activity context) {
        this.context = context;
    }
}
