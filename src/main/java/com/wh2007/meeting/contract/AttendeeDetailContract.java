package com.wh2007.meeting.contract;

/**
 * Marker shared by the attendee details presenter and its grid adapter.
 */
public interface AttendeeDetailContract {
}
