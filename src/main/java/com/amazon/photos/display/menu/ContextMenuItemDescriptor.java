/*
 * Immutable pairing of an operation with the metadata of the item the menu was opened for. Both
 * are set once in the package-private constructor and read back by menu code in this package.
 */
package com.amazon.photos.display.menu;

import com.amazon.photos.model.Metadata;
import com.amazon.photos.operations.AbstractOperation;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An item of the context menu: the operation it runs on the item it was opened for.
 */
class ContextMenuItemDescriptor {

    @NonNull
    private final AbstractOperation operation;
    @NonNull
    private final Metadata metadata;

    ContextMenuItemDescriptor(@NonNull final AbstractOperation operation, @NonNull final Metadata metadata) {
        this.operation = operation;
        this.metadata = metadata;
    }

    @NonNull
    AbstractOperation getOperation() {
        return operation;
    }

    @NonNull
    Metadata getMetadata() {
        return metadata;
    }
}
