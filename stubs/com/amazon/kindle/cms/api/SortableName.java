// Stand-in for the launcher's content service API (com.amazon.kindle.cms.api): an item's name with the
// form it is sorted by, and optionally its locale.
package com.amazon.kindle.cms.api;

public class SortableName {

    private final String name;
    private final String sortName;
    private final String locale;

    public SortableName(String name, String sortName) {
        this(name, sortName, null);
    }

    public SortableName(String name, String sortName, String locale) {
        this.name = name;
        this.sortName = sortName;
        this.locale = locale;
    }
}
