/*
 * Plain id and name pair that is passed between the chat screens inside a serialized list.
 */
package com.wh2007.meeting.model;

import java.io.Serializable;

/**
 * A chat receiver. Id 0 stands for "all".
 */
public class Contact implements Serializable {

    private long id;
    private String name;

    /**
     * Leaves id 0, the all value, and a null name.
     */
    public Contact() {
    }

    public Contact(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
