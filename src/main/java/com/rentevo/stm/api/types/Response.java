package com.rentevo.stm.api.types;

import java.util.List;

/**
 * one page of a list
 */
public class Response<T> {

    /** items of this page */
    private List<T> items;

    /** count of all items */
    private int total;

    /** @return items */
    public List<T> getItems() {
        return this.items;
    }

    /** @return total */
    public int getTotal() {
        // Counts all items, so it can exceed the size of getItems().
        return this.total;
    }
}
