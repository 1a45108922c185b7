package com.fenbevan.api.domain;

/**
 * TV channel of the catalogue; toString shows the name.
 */
public class Channel {

    private Long id;
    private String name;

    public Channel(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
