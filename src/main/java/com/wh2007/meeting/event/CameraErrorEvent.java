package com.wh2007.meeting.event;

/**
 * Posted when the local camera failed.
 */
public class CameraErrorEvent {
}
