package com.wh2007.meeting.di;

/**
 * Application-level component; the activity and fragment components are built against it.
 */
public interface AppComponent {
}
