package com.mivaza.api.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of DTOs as returned by the list calls. The items are copied, so a lazy view given to the
 * constructor is mapped once, here.
 */
public abstract class DtoList<T> {

    private List<T> items;

    protected DtoList(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public List<T> getItems() {
        return items;
    }
}
