/*
 * File screen contract: shows a frame buffer with its item name, sets a title, and turns upload on
 * or off.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.mvp.base.MvpView;

public interface FileView extends MvpView {

    void showFileDetail(FrameBuffer bmpBuffer, String itemName);

    void setUploadEnabled(boolean bEnable);

    void setFileTitle(String itemName);
}
