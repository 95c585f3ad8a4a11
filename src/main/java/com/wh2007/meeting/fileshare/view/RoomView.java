/*
 * Contract between the meeting room screen and its presenter. Its calls cover video layout, sizing
 * and incoming frames per stream type, user name labels, screen-share and recording state,
 * hand-raise, subtitles, camera facing, and audio mute, route, mode name and volume. It also
 * handles dialogs, notices, a loading flag, and saving or restoring state and config through
 * Bundles. Only isFullscreen and getSurfaceView return values and so let the presenter query the
 * view; every other member is a one-way push into it.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.scrshare.adapter.ScrShareAdapter;

public interface RoomView extends MvpView {

    void setRoomLayout(int layoutType);

    void updateVideoSize(int width, int height, boolean isChanage);

    /**
     * Delivers one frame for a stream type together with a user name and an extra string;
     * setUserName and setUserNameMuted take the same stream type and extra-string pair.
     */
    void onMediaChanged(int streamType, FrameBuffer frameData, String userName, String externData);

    void setUserName(int streamType, String externData);

    void setUserNameMuted(int streamType, String externData, boolean charging);

    void setVideoEnabled(int surfaceviews, boolean isChanage);

    void restoreState(Bundle savedInstanceState);

    void setButtonAdapter(RoomButtonRvAdapter mButtonAdapter);

    void showMessageCode(String errMsg, int errCode);

    void showDialog(String title, String content);

    void setLoading(boolean bShow);

    /**
     * Hands the view the ScrShareAdapter and an initial URL string along with the start flag.
     */
    void onShareStarted(boolean isStart, ScrShareAdapter mScrShareAdapter, String initURL);

    void setShareStatus(boolean isstart, String strWindowName);

    void setSharedWindow(boolean isShareDoc, String strURL, int dwProcessID);

    void setRecordingState(boolean isRecording, boolean isPause, String strFilePath, short wSize);

    void showSpeakerIndicator(int speakerID);

    void saveState(Bundle outState);

    void setScreenOn(boolean enabled);

    void setHandRaised(boolean isRaised, String userID);

    void showCameraFacing(int nFacing);

    void showSubtitle(String subtitleResults);

    void setAudioMuted(boolean audioMuted);

    void applyConfig(Bundle configBundle);

    void setAudioRoute(int route);

    void setAudioModeName(String name);

    void setVolume(int progress);

    void hideToolbar();

    boolean isFullscreen();

    void showNotice(String message);

    void refreshView();

    void restoreSettings(Bundle bundle);

    WHSurfaceView getSurfaceView();

    void loadConfig(Bundle bundle);

    void exitRoom();
}
