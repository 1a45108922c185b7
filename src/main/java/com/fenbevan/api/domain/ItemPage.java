/*
 * Holds one page of a paged list: the constructor fixes the page number, the page count and the
 * neighbour flags, and the items are added afterwards with setItems.
 */
package com.fenbevan.api.domain;

import java.util.List;

/**
 * One page of a paged list, with its position among the pages.
 */
public class ItemPage<T> {

    private int page;
    private int pages;
    private boolean hasNext;
    private boolean hasPrev;
    private List<T> items;

    public ItemPage(int page, int pages, boolean hasNext, boolean hasPrev) {
        this.page = page;
        this.pages = pages;
        this.hasNext = hasNext;
        this.hasPrev = hasPrev;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean hasPrev() {
        return hasPrev;
    }

    /**
     * Stays null until setItems is called, because the constructor does not take the items.
     */
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
