package com.wh2007.common.event;

/**
 * Posted by the application when it comes to the front (true) or leaves it.
 */
public class ForegroundEvent {
    private final boolean isFront;

    public ForegroundEvent(boolean isFront) {
        this.isFront = isFront;
    }
}
