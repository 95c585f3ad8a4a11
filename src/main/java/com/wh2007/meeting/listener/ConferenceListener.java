package com.wh2007.meeting.listener;

/**
 * Marker of the settings presenters that take conference callbacks; the callbacks themselves come
 * from MeetingBasePresenter.
 */
public interface ConferenceListener {
}
