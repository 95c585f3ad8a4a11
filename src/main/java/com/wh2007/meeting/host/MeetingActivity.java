package com.wh2007.meeting.host;

/**
 * The screen hosting the file-share lists: gives the download folder and shows confirm dialogs.
 */
public interface MeetingActivity {
    String getDownloadPath();

    void showConfirmDialog(String title, CharSequence content, boolean withCheckBox, DialogClickListener listener);
}
