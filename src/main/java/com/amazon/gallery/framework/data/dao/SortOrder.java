/*
 * A column plus a direction, rendered as an ORDER BY clause by toString; Order's toString gives
 * the SQL text of its direction.
 */
package com.amazon.gallery.framework.data.dao;

/**
 * The ORDER BY part of a query: a column and a direction.
 */
public final class SortOrder {

    /**
     * Shuffles the rows.
     */
    public static final SortOrder RANDOM_ORDER = new SortOrder("RANDOM()", Order.ASC);

    public enum Order {
        ASC("ASC"),
        DESC("DESC"),
        NOCASE_ASC("COLLATE NOCASE ASC");

        private final String sql;

        Order(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    private final String column;
    /**
     * Can be changed through setOrder; the column cannot.
     */
    private Order order;

    public SortOrder(String column) {
        this(column, Order.ASC);
    }

    public SortOrder(String column, Order order) {
        this.column = column;
        this.order = order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * The clause, e.g. "date_modified DESC". Rows that tie keep their insertion order.
     */
    @Override
    public String toString() {
        // The _id tie-break descends only for DESC. ASC and NOCASE_ASC both produce ", _id ASC".
        return new SortClause(column, order) + ", _id " + (order == Order.DESC ? Order.DESC : Order.ASC);
    }
}
