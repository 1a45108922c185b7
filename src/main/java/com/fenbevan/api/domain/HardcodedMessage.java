/*
 * Plain public pair of a numeric id and a message text.
 */
package com.fenbevan.api.domain;

public class HardcodedMessage {

    public long id;
    public String message;

    public HardcodedMessage(long id, String message) {
        this.id = id;
        this.message = message;
    }
}
