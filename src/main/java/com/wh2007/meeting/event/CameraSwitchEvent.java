package com.wh2007.meeting.event;

/**
 * Posted when the user picks another camera (index in the camera list).
 */
public class CameraSwitchEvent {
    private final int cameraIndex;

    public CameraSwitchEvent(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }
}
