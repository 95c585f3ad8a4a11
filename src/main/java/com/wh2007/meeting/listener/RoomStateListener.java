package com.wh2007.meeting.listener;

/**
 * Marks the room presenter as a listener of room state; the callbacks it handles come through
 * the conference listener of MeetingBasePresenter.
 */
public interface RoomStateListener {
}
