/*
 * Immutable pair of a route id and the label that a list shows for it.
 */
package com.wh2007.meeting.model;

import java.io.Serializable;

/**
 * One audio route offered on the audio settings screen.
 */
public class ModeItem implements Serializable {

    private int id;
    private String name;

    public ModeItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A list that renders items through toString shows the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
