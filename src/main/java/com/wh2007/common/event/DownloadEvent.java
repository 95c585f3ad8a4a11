package com.wh2007.common.event;

/**
 * Posted by DownloadTask: state 0 started, 1 progress (percent), 2 finished, 3 failed.
 */
public class DownloadEvent {
    private final int state;
    private final int progress;

    public DownloadEvent(int state, int progress) {
        this.state = state;
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }
}
