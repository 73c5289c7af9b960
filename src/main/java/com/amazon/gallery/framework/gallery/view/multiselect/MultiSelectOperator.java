/*
 * Holds the active multi-select strategy and forwards selection start and change events to it.
 * startMultiSelection must run first, because onSelectionChanged throws while no strategy is set.
 * The listener list is locked on itself during iteration.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MultiSelectOperator {
    public final List<MultiSelectListener> listeners = new ArrayList<MultiSelectListener>();
    public MultiSelectStrategy strategy;

    public final <T extends MultiSelectable> void startMultiSelection(MultiSelectStrategy strategy, Collection<T> focusedItems) {
        this.strategy = strategy;
        strategy.onSelectionStart(focusedItems);

        synchronized (listeners) {
            for (MultiSelectListener listener : listeners) {

            }
        }
    }

    public final <T extends MultiSelectable, U extends MultiSelectable> void onSelectionChanged(Collection<T> selected, Collection<U> all) {
        if (strategy == null) {
            throw new RuntimeException("Did you forget to call startMultiSelection?");
        }

        strategy.onSelectionChanged(selected, all);

        synchronized (listeners) {
            for (MultiSelectListener listener : listeners) {

            }
        }
    }
}
