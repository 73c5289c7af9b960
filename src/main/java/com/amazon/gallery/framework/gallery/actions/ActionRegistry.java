package com.amazon.gallery.framework.gallery.actions;

import com.amazon.gallery.foundation.ui.contextmenu.ContextMenuAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActionRegistry {

    private Map<Class<?>, ContextMenuAction> registry = new HashMap<Class<?>, ContextMenuAction>();

    // Used to preserve ordering of the context menu actions.
    private List<ContextMenuAction> orderedList = new ArrayList<ContextMenuAction>();

    /**
     * Registering the same interface again replaces the map entry, but the action is also appended
     * to orderedList a second time.
     */
    public final void addAction(final Class<?> interfaceImplemented, final ContextMenuAction action) {
        registry.put(interfaceImplemented, action);
        orderedList.add(action);
    }

    /**
     * Returns null for an unregistered interface. The cast is unchecked, so an action registered
     * under an interface it does not implement fails at the caller.
     */
    @SuppressWarnings("unchecked")
    public final <T> T getAction(final Class<T> interfaceImplemented) {
        return (T) registry.get(interfaceImplemented);
    }

    /**
     * @return the actions of the context menu, in the order they were added
     */
    public final List<ContextMenuAction> getContextMenuActions() {
        return orderedList;
    }
}
