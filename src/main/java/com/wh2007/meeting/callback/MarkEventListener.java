package com.wh2007.meeting.callback;

import com.wh2007.scrshare.mark.MarkMoveInfo;

/**
 * Receives marks drawn by other users on the shared screen.
 */
public interface MarkEventListener {
    void onRemoteMark(MarkMoveInfo info);
}
