/*
 * File transfer screen contract: the presenter sends progress as current and total counts, a frame
 * buffer with its item name, a DelayOption list with an index, an active flag and error text.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface FileTransferView extends MvpView {

    void updateProgress(int current, int total);

    void showTransferFile(FrameBuffer bmpBuffer, String itemName);

    void showTransferList(ArrayList<DelayOption> listTransferInfo, int pos);

    void setTransferActive(boolean isSelected);

    void showTransferError(String message);
}
