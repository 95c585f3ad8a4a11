package com.wh2007.meeting.model;

import java.io.Serializable;

/**
 * A user waiting for the host to let him into the room.
 */
public class WaitJoinUser implements Serializable {

    private String name;
    private long id;

    public WaitJoinUser(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }
}
