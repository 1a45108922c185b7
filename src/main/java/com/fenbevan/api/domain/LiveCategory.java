package com.fenbevan.api.domain;

/**
 * Live channel category. A null id stands for all channels; toString shows the name.
 */
public class LiveCategory {

    public Long id;
    public String name;

    public LiveCategory(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
