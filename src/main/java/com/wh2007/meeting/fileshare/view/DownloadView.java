/*
 * Download screen contract: the presenter supplies the list adapter and a status text string to
 * show.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface DownloadView extends MvpView {

    void setDownloadAdapter(DownloadRvAdapter downloadListAdapter);

    void showDownloadStatus(String title);
}
