package com.wh2007.meeting.model;

import java.io.Serializable;

/**
 * A named video entry of the chat panel.
 */
public class ChatVideoItem implements Serializable {

    private String name;

    public ChatVideoItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
