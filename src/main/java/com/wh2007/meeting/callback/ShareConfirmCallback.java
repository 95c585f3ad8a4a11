package com.wh2007.meeting.callback;

/**
 * Answer to the share-request confirmation shown on the top activity: confirm accepts the
 * request, cancel rejects it.
 */
public interface ShareConfirmCallback {

    void confirm();

    void cancel();
}
