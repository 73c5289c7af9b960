package com.amazon.gallery.framework.data.dao;

/**
 * Represents an object to hold sort information. For e.g. 'sortOrder ASC'
 */
public final class SortClause {

    protected String column;

    protected SortOrder.Order order;

    /**
     * Constructor to create a SortClause object
     * @param column column value
     * @param order sort order to apply
     */
    public SortClause(String column, SortOrder.Order order) {
        this.column = column;
        this.order = order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        // Neither field is checked. A null order throws NullPointerException here, and a null
        // column prints as "null".
        return column + " " + order.toString();
    }
}
