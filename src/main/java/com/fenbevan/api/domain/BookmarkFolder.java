package com.fenbevan.api.domain;

/**
 * Bookmark folder. A folder made with the no-argument constructor has a null id (the "all
 * folders" entry).
 */
public class BookmarkFolder {

    private Long id;
    private String title;
    private int itemsCount;

    public BookmarkFolder() {
    }

    public BookmarkFolder(Long id, String title, int itemsCount) {
        this.id = id;
        this.title = title;
        this.itemsCount = itemsCount;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    @Override
    public String toString() {
        return title;
    }
}
