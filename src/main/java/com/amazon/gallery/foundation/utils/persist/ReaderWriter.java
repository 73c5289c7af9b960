/*
 * Narrows the return type of begin and end so that one chain of calls can mix reads and writes.
 */
package com.amazon.gallery.foundation.utils.persist;

/**
 * Saved state that can be both read and written.
 */
public interface ReaderWriter extends Reader, Writer {
    @Override
    ReaderWriter beginObject(String name);

    @Override
    ReaderWriter endObject(String name);
}
