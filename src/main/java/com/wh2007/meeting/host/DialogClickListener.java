package com.wh2007.meeting.host;

import android.view.View;

/**
 * Confirm button of a MeetingActivity dialog; checked is the state of the dialog's check box.
 */
public interface DialogClickListener {
    void onClick(View view, boolean checked);
}
