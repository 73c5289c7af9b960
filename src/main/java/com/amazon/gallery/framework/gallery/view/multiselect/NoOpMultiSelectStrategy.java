/*
 * Strategy that ignores both selection start and selection change, so every item keeps its current
 * multi-select state.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import java.util.Collection;

public final class NoOpMultiSelectStrategy implements MultiSelectStrategy {
    @Override
    public final <T extends MultiSelectable, U extends MultiSelectable> void onSelectionChanged(Collection<T> selected, Collection<U> all) {

    }

    @Override
    public final <T extends MultiSelectable> void onSelectionStart(Collection<T> focusedItems) {

    }
}
