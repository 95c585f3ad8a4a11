package com.wh2007.meeting.model;

import com.wh2007.hardware.camera.CameraConfig;

/**
 * A queued camera action of the room: type 1 stops the camera (a null camera means the first
 * open one), any other type starts capture. The reason is shown before the stop text.
 */
public class SpeakerQueueItem {

    private int type;
    private CameraConfig camera;
    private String reason;

    public SpeakerQueueItem(int type, CameraConfig camera, String reason) {
        this.type = type;
        this.camera = camera;
        this.reason = reason;
    }

    public int getType() {
        return type;
    }

    public CameraConfig getCamera() {
        return camera;
    }

    public String getReason() {
        return reason;
    }
}
