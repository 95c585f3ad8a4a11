package com.wh2007.meeting.model;

import java.io.Serializable;

/**
 * One action row of the attendee details grid. The type is the row kind (0 chat, 1 share, 2 mic,
 * 3 to 6 video 1 to 4, 7 kick, 8 mute); the status code is the icon code of StatusCodeUtil.
 */
public class AttendeeDetail implements Serializable {

    private int type;
    private boolean self;
    private String name;
    private short statusCode;
    private int volume;
    private boolean muted;

    public AttendeeDetail(int type, boolean self, String name, short statusCode, int volume) {
        this.type = type;
        this.self = self;
        this.name = name;
        this.statusCode = statusCode;
        this.volume = volume;
    }

    public AttendeeDetail(int type, boolean self, String name, short statusCode, int volume, boolean muted) {
        this(type, self, name, statusCode, volume);
        this.muted = muted;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * True for the own row.
     */
    public boolean isTalking() {
        return self;
    }

    public boolean isMuted() {
        return muted;
    }

    public short getSubState() {
        return statusCode;
    }

    public int getOpCode() {
        return statusCode;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public int getSubValue() {
        return volume;
    }
}
