// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): receives the entries that
// the service reads out, one at a time.
package com.amazon.kindle.cms.api;

public abstract class ContentReader<T> {

    protected abstract void processItem(T item);

    void read(Iterable<T> items) {
        for (T item : items) {
            processItem(item);
        }
    }
}
