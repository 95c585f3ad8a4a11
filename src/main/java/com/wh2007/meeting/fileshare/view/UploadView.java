/*
 * Upload screen contract with one member, which takes the UploadRvAdapter to show.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.meeting.ui.adapters.UploadRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface UploadView extends MvpView {
    void setUploadAdapter(UploadRvAdapter fileUploadAdapter);
}
