/*
 * Thread-safe list of operations that can be looked up by class and handed the active state
 * manager; every method locks on the registry.
 */
package com.amazon.photos.operations;

import com.amazon.photos.display.state.StateManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The operations the user can run on albums and photos, as the context menu and the menus offer
 * them.
 */
public class OperationRegistry {

    private final List<AbstractOperation> operations = new ArrayList<>();

    /**
     * Replaces the registered operations.
     */
    public synchronized void setOperations(@NonNull final AbstractOperation... operations) {
        // Replacing drops the old entries; the new operations have no state manager until
        // setStateManager is called again.
        this.operations.clear();
        Collections.addAll(this.operations, operations);
    }

    @NonNull
    public synchronized List<AbstractOperation> getOperations() {
        // Returns a copy, so callers can iterate without holding the lock while the list is
        // replaced.
        return new ArrayList<>(operations);
    }

    /**
     * @return the registered operation of the class, or null if none is.
     */
    @CheckForNull
    public synchronized <T extends AbstractOperation> T getOperation(@NonNull final Class<T> operationClass) {
        for (final AbstractOperation operation : operations) {
            // isInstance also matches subclasses, and the first match in registration order wins.
            if (operationClass.isInstance(operation)) {
                return operationClass.cast(operation);
            }
        }
        return null;
    }

    /**
     * Hands the state manager of the current activity to every operation.
     */
    public synchronized void setStateManager(@NonNull final StateManager stateManager) {
        for (final AbstractOperation operation : operations) {
            operation.setStateManager(stateManager);
        }
    }
}
