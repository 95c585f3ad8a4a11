package com.wh2007.common.event;

/**
 * A tap on a screen-share (or app-stop) notification button, with the notification's pause and
 * landscape state at the time it was shown.
 */
public class NotificationEvent {
    private final String action;
    private boolean pause;
    private boolean land;

    public NotificationEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public boolean isPaused() {
        return pause;
    }

    public void setLand(boolean land) {
        this.land = land;
    }

    public boolean isLandscape() {
        return land;
    }
}
