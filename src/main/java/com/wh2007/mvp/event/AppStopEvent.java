package com.wh2007.mvp.event;

/**
 * Posted by App on every foreground change. isStopped() is true when the app is back in front,
 * i.e. its stay in the background (while AppStopService shows the return notification) has stopped.
 */
public class AppStopEvent {
    private final boolean stopped;

    public AppStopEvent(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }
}
