package com.fenbevan.api.domain;

/**
 * Users' rating of a media: the number of votes and the star total (0..5).
 */
public class Mark {

    private int count;
    private int total;

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
