package com.wh2007.meeting.event;

/**
 * Posted after an audio or video setting changed, so the room refreshes its controls.
 */
public class AudioChangeEvent {
}
