/*
 * Sharing policy that limits a selection to one media kind. Items of kind NOT_ALLOWED are disabled
 * when selection starts, and on each change other items are enabled or disabled to match the kind
 * already chosen.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import java.util.Collection;
import java.util.EnumSet;

public final class ShareMultiSelectStrategy implements MultiSelectStrategy {
    @Override
    public final <T extends MultiSelectable, U extends MultiSelectable> void onSelectionChanged(Collection<T> selected, Collection<U> all) {
        final EnumSet<MultiSelectKind> kinds = EnumSet.noneOf(MultiSelectKind.class);

        for (MultiSelectable selectable : selected) {
            kinds.add(selectable.getKind());
        }

        // Mixed kinds are treated as a caller error, because the rules below keep other kinds
        // disabled once one kind is chosen.
        if (kinds.size() > 1) {
            throw new RuntimeException("User selected two or more kinds of media, its a programming error");
        }

        // With nothing selected, every allowed item is re-enabled, so clearing a selection lifts
        // earlier restrictions.
        if (kinds.isEmpty()) {
            for (MultiSelectable selectable : all) {
                if (selectable.getKind() != MultiSelectKind.NOT_ALLOWED) {
                    selectable.enableMultiSelection();
                }
            }
        } else {
            for (MultiSelectable selectable : all) {
                // A cloud video limits the selection to the items already selected, so nothing
                // else can be added. Any other kind enables every item of the same kind and
                // disables the rest.
                if (kinds.contains(MultiSelectKind.CLOUD_VIDEO)) {
                    if (!selected.contains(selectable)) {
                        selectable.disableMultiSelection();
                    }
                } else {
                    if (!kinds.contains(selectable.getKind())) {
                        selectable.disableMultiSelection();
                    } else {
                        selectable.enableMultiSelection();
                    }
                }
            }
        }
    }

    @Override
    public final <T extends MultiSelectable> void onSelectionStart(Collection<T> focusedItems) {
        for (MultiSelectable selectable : focusedItems) {
            if (selectable.getKind() == MultiSelectKind.NOT_ALLOWED) {
                selectable.disableMultiSelection();
            }
        }
    }
}
