/*
 * Media list contract: the presenter sets an adapter, shows one frame buffer with its item name,
 * and pushes three lists, each with an int alongside. showImageList takes FpsItem elements,
 * showVideoList takes Resolution elements and showAudioList takes DrawTypeItem elements.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface MediaListView extends MvpView {

    void showMediaItem(FrameBuffer bmpBuffer, String itemName);

    void setMediaAdapter(MoreListRvAdapter mediaListAdapter);

    void showImageList(ArrayList<FpsItem> videoFps, int fps);

    void showVideoList(ArrayList<Resolution> videoSolution, int mResItem);

    void showAudioList(ArrayList<DrawTypeItem> videoDrawtype, int draw_id);
}
