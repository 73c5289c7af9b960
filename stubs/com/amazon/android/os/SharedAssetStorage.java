// Stand-in for the Fire OS shared asset storage (com.amazon.android.os): opens an app's file or
// folder to the platform's services by granting other users the asked-for read, write and
// execute permissions. Nothing is taken away.
package com.amazon.android.os;

import java.io.File;

public final class SharedAssetStorage {

    private SharedAssetStorage() {
    }

    /** Returns false when the path does not exist or a permission could not be granted. */
    public static boolean shareFileOrDirectory(final String path, final boolean read, final boolean write,
            final boolean execute) {
        final File file = new File(path);
        boolean shared = file.exists();
        if (read) {
            shared &= file.setReadable(true, false);
        }
        if (write) {
            shared &= file.setWritable(true, false);
        }
        if (execute) {
            shared &= file.setExecutable(true, false);
        }
        return shared;
    }
}
