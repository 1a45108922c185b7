package com.fenbevan.api.domain;

/**
 * Catalogue genre. A genre made with the no-argument constructor has a null id (the ".." entry)
 * and a null count.
 */
public class Genre {

    private Long id;
    private String name;
    private Long count;

    public Genre() {
    }

    public Genre(Long id, String name, Long count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCount() {
        return count;
    }
}
