/*
 * Backs a meeting screen's "more" settings list. It builds the rows and their pick lists
 * (resolutions, frame rates, loop delays, scale modes, room modes and decode types) from
 * ConfManager, stored preferences and launch-intent extras. Row taps and switch toggles are routed
 * by row id to ConfManager calls, preference writes or view-proxy dialogs, and the view's choices
 * come back through the public select and change methods, which move the selected flag, apply the
 * setting and rewrite the row's value text. Conference callbacks are forwarded as numbered
 * messages to MainHandler, while EventBus events for headset, audio mode and download state update
 * rows on the main thread. bindActivity must run before initViews, because initItems appends to
 * the moreItems list and reads loopDelay, both of which bindActivity sets up.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.event.DownloadEvent;
import com.wh2007.common.resolution.CameraRotateInfo;
import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.common.update.ServerConfig;
import com.wh2007.common.update.UpdateError;
import com.wh2007.common.update.UpdateInfo;
import com.wh2007.common.update.UpdateUtils;
import com.wh2007.common.update.listener.UpdateCheckListener;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.VideoSize;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.model.WaitJoinUser;
import com.wh2007.meeting.event.AudioChangeEvent;
import com.wh2007.meeting.event.AudioModeEvent;
import com.wh2007.common.event.HeadsetEvent;
import com.wh2007.meeting.listener.ConferenceListener;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.ChatPresenter;
import com.wh2007.meeting.fileshare.view.ChatView;
import com.wh2007.meeting.service.DownLoadService;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.meeting.util.FileMimeTypes;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.AppContext;
import com.wh2007.open.handler.BaseHandler;

import app.config.RoomInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 功能 点击更多对应的直播间 数据处理类
 */
public class MorePresenter extends MeetingBasePresenter<ChatView> implements ChatPresenter, ConferenceListener, BaseListAdapter.OnCustomClickListener {

    /**
     * 自动更新相关
     */
    private UpdateInfo versionInfo;

    /**
     * 列表item
     */
    private MoreListRvAdapter adapter;
    /**
     * Rows built once by initItems and handed to the adapter; the toggle methods for rows 5, 6, 9
     * and 15 look their row up here by id, while other updates search adapter.getItems().
     */
    private ArrayList<MoreItem> moreItems;

    /**
     * 等待加入房间的用户
     */
    private WaitJoinRoomAdapter pendingAdapter;
    /**
     * Snapshot of the waiting users, refilled from ConfManager.getWaitingUsers() on each tap of
     * row 16 and trimmed by onCustomClick as users are accepted or rejected.
     */
    private ArrayList<WaitJoinUser> pendingUsers;

    /**
     * 分辨率
     */
    private ArrayList<Resolution> resolutions;

    /**
     * 帧率
     */
    private ArrayList<FpsItem> fpsItems;

    /**
     * 循环延时
     */
    private ArrayList<DelayOption> delayItems;
    /**
     * Overwritten from the "loop_delay" preference in bindActivity, where a stored 0 is replaced
     * by 30 and written back; it picks the selected DelayOption and is formatted as row 4's value.
     */
    private long loopDelay = 30;

    /**
     * 视频填充方式
     */
    private ArrayList<DrawTypeItem> scaleModes;

    /**
     * 视频解码方式
     */
    private ArrayList<DrawTypeItem> videoDecodeItems;

    /**
     * 设置摄像头预览分辨率
     */
    private CameraConfig camera;
    /**
     * Both stay -1 until a resolution is chosen, either the saved size or the first listed size in
     * bindActivity, or the applied entry in selectResolution.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    /**
     * Read from ConfManager for the matched camera; it stays 0 when no camera matched, so none of
     * the 10 to 30 frame rate options starts selected.
     */
    private int fps;//帧率

    /**
     * 主线程
     */
    private MainHandler handler = new MainHandler(this);

    /**
     * 显示用户昵称
     */
    private String nickName;

    /**
     * 会议模式
     */
    private ArrayList<DrawTypeItem> roomTypeItems;
    /**
     * Set only by a successful changeRoomType, so the next refreshRoomType (message 85) shows the
     * "mode changed" notice once for a local change and then clears the flag.
     */
    private boolean roomTypeChangePending = false;

    /**
     * 耳机插拔的结果
     * @param event HeadsetEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN) // ThreadMode 可指定响应的线程
    public void onHeadsetReceive(HeadsetEvent event) {
        // EventBus only delivers non-null events, but the guard keeps a direct call with null
        // harmless.
        if (event == null) {
            return;
        }

        // Any headset event marks the first adapter row with id 17 as not enabled, which under the
        // click listeners' isEnable check lets that row take taps; the list is refreshed even if
        // no row has that id.
        setItemEnabled(17, false);
    }

    /**
     * 切换音频播放模式的结果
     * @param event AudioModeEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN) // ThreadMode 可指定响应的线程
    public void switchAudioModeCallback(AudioModeEvent event) {
        if (event == null) {
            return;
        }

        // Only an enabled event's mode is kept; audioMode is what a tap on row 18 passes to the
        // view in its bundle.
        if (event.isEnabled()) {
            audioMode = event.getMode();
        }
    }

    /**
     * 刷新升级信息
     * @param event DownloadEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN) // ThreadMode 可指定响应的线程
    public void updateDowlod(DownloadEvent event) {
        if (event == null) {
            return;
        }
        // The download state chooses how row 13 (version check) is redrawn: 0 clears it with
        // progress 0, 1 shows the event's progress, 3 shows the "need update" text in dark color,
        // and 2 starts installation; -1 progress is passed for the text-only cases.
        switch (event.getState()) {
            case 0:

                updateItem(13, "", R.color.common_base_text_3rd, 0);

                break;
            case 1:

                updateItem(13, "", R.color.common_base_text_3rd, event.getProgress());

                break;
            case 3:

                updateItem(13, getString2(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);

                break;
            case 2:

                // Installing needs the download URL from an earlier update check; without
                // versionInfo the event is dropped and row 13 keeps its current text.
                if (versionInfo == null) {
                    return;
                }

                ServerConfig.installUpdate(viewProxy.getContext(), versionInfo.downloadUrl, null);
                updateItem(13, getString2(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);

                break;
        }
    }

    /**
     * 选中的分辨率下标
     * @return 分辨率列表下标
     */
    private int selectedResolutionIndex() {
        // Linear scan returning the first selected entry; -1 means nothing is selected, which
        // bindActivity uses to fall back to the first size and which is passed as the preselected
        // index for row 1's dialog.
        for (int i = 0; i < resolutions.size(); i++) {
            if (resolutions.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts from the "bundle_key_audio_mode" launch extra and is replaced by enabled
     * AudioModeEvents; row 18 forwards the current value.
     */
    private int audioMode;

    /**
     * 初始化数据
     */
    @Override
    protected void bindActivity() {
        // The base binding runs first, then this presenter subscribes to EventBus so the headset,
        // audio mode and download handlers start receiving events.
        super.bindActivity();

        /*  注册来源 */
        EventBus.getDefault().register(this);

        final ConfManager confManager = ConfManager.getInstance();

        // The launch extras carry the camera id and audio mode; they are read only after the
        // preference-based lists are created.
        final Bundle args = viewProxy.getLaunchIntent().getExtras();

        // A stored value of 0 is treated as unset further down and replaced by 30.
        loopDelay = PrefsUtils.getLong("loop_delay");

        scaleModes = new ArrayList<>();
        roomTypeItems = new ArrayList<>();

        // List position equals the decode value: index 0 is the soft entry with value 0 and index
        // 1 the hard entry with value 1, matching setVideoDecodeType and the index row 25
        // preselects.
        videoDecodeItems = new ArrayList<>();
        videoDecodeItems.add(new DrawTypeItem(getString2(R.string.xml_more_video_decode_soft), 0));
        videoDecodeItems.add(new DrawTypeItem(getString2(R.string.xml_more_video_decode_hard), 1));

        int drawType = PrefsUtils.getInt("draw_type");
        // A stored -1 is treated as unset and falls back to mode 0, the first scale option.
        if (-1 == drawType) {
            drawType = 0;
        }

        // Without launch extras the method stops here, so the camera, resolution, frame rate,
        // delay, scale mode and room type lists are not filled.
        if (args == null) {
            return;
        }

        final int cameraID = args.getInt("bundle_key_camera_id");
        audioMode = args.getInt("bundle_key_audio_mode");

        //循环延时默认值
        if (loopDelay == 0) {
            loopDelay = 30;
            PrefsUtils.putLong("loop_delay", loopDelay);
        }

        int cameraType;
        // A camera id of -1 skips the lookup; otherwise the loop has no break, so the last open
        // camera with a matching id is kept.
        if (cameraID != -1) {
            final ArrayList<CameraConfig> cameras = confManager.getOpenCameras();
            for (int index = 0; index < cameras.size(); index++) {
                cameraType = cameras.get(index).getCameraId();

                if (cameraType == cameraID) {
                    camera = cameras.get(index);
                }
            }
        }

        if (null != camera) {
            // Frame rate and supported size codes are both queried with the camera's id and type.
            fps = confManager.getIntPairA(camera.getCameraId(), camera.getCameraType());
            //初始化分辨率显示
            resolutions = new ArrayList<Resolution>();
            final List list = confManager.getIntList(camera.getCameraId(), camera.getCameraType());
            // The saved "camera_size" code and every listed code are turned into VideoSize objects
            // and compared by width and height, so a match marks that entry selected and sets the
            // preview size.
            final VideoSize videoSize = VideoSize.getWHVideoSize(PrefsUtils.getInt("camera_size"));
            VideoSize size;
            for (int i = 0; i < list.size(); i++) {
                size = VideoSize.getWHVideoSize((Integer) list.get(i));
                // Codes with no VideoSize are skipped, so a resolutions index can differ from the
                // index in the queried list.
                if (size == null) {
                    continue;
                }

                if (videoSize.width == size.width && videoSize.height == size.height) {
                    resolutions.add(new Resolution(size, true));
                    previewWidth = size.width;
                    previewHeight = size.height;
                } else {
                    resolutions.add(new Resolution(size, false));
                }
            }

            // When the saved size is not among the listed sizes, the first entry becomes selected
            // and sets the preview size; for example, saved 640x480 against [1280x720, 1920x1080]
            // selects 1280x720.
            if (!list.isEmpty() && selectedResolutionIndex() == -1) {
                previewWidth = resolutions.get(0).getWidth();
                previewHeight = resolutions.get(0).getHeight();
                resolutions.get(0).setIsSelect(true);
            }
        }

        //初始化帧率显示
        fpsItems = new ArrayList<FpsItem>();
        // Options run from 10 to 30 inclusive, 21 entries, so an fps of 25 is selected at index 15
        // (fps minus 10).
        for (int i = 10; i < 31; i++) {
            if (fps == i) {
                fpsItems.add(new FpsItem(i, true));
            } else {
                fpsItems.add(new FpsItem(i, false));
            }
        }

        //初始化延时周期显示
        delayItems = new ArrayList<DelayOption>();
        // One option per configured delay, selected where it equals loopDelay; if no delay
        // matches, nothing is selected and selectedDelayIndex returns -1.
        for (int i = 0; i < FileMimeTypes.getLoopDelays().length; i++) {
            if (loopDelay == FileMimeTypes.getLoopDelays()[i]) {
                delayItems.add(new DelayOption(FileMimeTypes.getLoopDelays()[i], true));
            } else {
                delayItems.add(new DelayOption(FileMimeTypes.getLoopDelays()[i], false));
            }
        }

        // Positions and modes differ: position 0 is mode 0, position 1 is mode 2 and position 2 is
        // mode 1, so a stored draw_type of 1 selects index 2, and selectDrawType applies
        // item.getMode() rather than the position.
        scaleModes.add(new DrawTypeItem(getString2(R.string.pt_more_center_crop), 0, drawType == 0));
        scaleModes.add(new DrawTypeItem(getString2(R.string.pt_more_fit_center), 2, drawType == 2));
        scaleModes.add(new DrawTypeItem(getString2(R.string.pt_more_fit_xy), 1, drawType == 1));


        // Room type falls back to 0 when ConfManager has no room info yet.
        int type = 0;
        final RoomInfo roomInfo = confManager.getRoomInfo();
        if (roomInfo != null) {
            type = roomInfo.getRoomType();
        }

        // All three entries carry mode 0; their list position is the room type (0, 1, 2), which
        // refreshRoomType and row 7's dialog rely on.
        roomTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_meeting_talk_free), 0, type == 0));
        roomTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_meeting_cen_manager), 0, type == 1));
        roomTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_meeting_cen_report), 0, type == 2));


        //初始化操作项
        moreItems = new ArrayList<>();
    }

    /**
     * 释放
     */
    @Override
    protected void unbindActivity() {
        // Teardown undoes bindActivity: the message handler is quit and the EventBus subscription
        // is removed.
        super.unbindActivity();

        handler.quit();

        /*  注销来源  */
        EventBus.getDefault().unregister(this);
    }

    /**
     * 初始化View
     */
    @Override
    protected void initViews() {

        final Context context = viewProxy.getContext();

        // The adapter must exist before initItems, which hands it the rows; later updates such as
        // updateItem and setItemEnabled work through adapter.getItems().
        adapter = new MoreListRvAdapter(context);
        viewProxy.setChatAdapter(adapter);

        initItems();

        // 设置监听器绑定事件
        bindListeners();

        // Startup update check: onProgress stores versionInfo, so a later tap on row 13 in
        // checkVersion goes straight to install or download instead of checking again.
        ServerConfig.checkUpdate(viewProxy.getContext(), new UpdateCheckListener() {
            @Override
            public void onCheckResult(UpdateError errorType) {

            }

            @Override
            public void onProgress(UpdateInfo updateInfo, int state) {
                // A callback that arrives before initViews has created the adapter is ignored.
                if (adapter == null) {
                    return;
                }

                versionInfo = updateInfo;
                // Without an update, row 13 shows the "no new version" text and the state is not
                // examined.
                if (!versionInfo.hasUpdate) {
                    updateItem(13, getString2(R.string.update_error_no_new), R.color.common_base_text_3rd, -1);
                    return;
                }

                // States 0, 2 and 3 show the "need update" text in dark color, and state 1 shows
                // the "download finished" text, the same mapping as in checkVersion's listener.
                switch (state) {
                    case 0:
                    case 2:
                    case 3:

                        updateItem(13, getString2(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);

                        break;
                    case 1:

                        updateItem(13, getString2(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);

                        break;
                }
            }
        });
    }

    /**
     * 初始化操作项
     */
    private void initItems() {

        final ConfManager confManager = ConfManager.getInstance();
        final RoomInfo roomInfo = confManager.getRoomInfo();
        int roomType = 0;

        // A stored -1 counts as 1, so speech stimulation starts switched on unless 0 was saved.
        int alpha = PrefsUtils.getInt("speech_stimulation") == -1 ? 1 : PrefsUtils.getInt("speech_stimulation");

        if (roomInfo != null) {
            roomType = roomInfo.getRoomType();
        }

        // Row 0 is always added first, which keeps position 1 available for the waiting-users row
        // 16.
        moreItems.add(new MoreItem(0, R.drawable.ic_administrators,
                AppContext.getString(R.string.xml_more_become_temporary_administrator), "",
                R.drawable.ic_go, false, View.VISIBLE, View.VISIBLE));

        //管理员且有人等待加入时才显示
        if (confManager.hasItem(confManager.getLocalUserId())) {
            // Row 16 is added only for a user for whom hasItem(localUserId) holds and only while
            // someone waits; its value is the waiting count as text, e.g. "3".
            if (confManager.getWaitingUsers().size() > 0) {
                moreItems.add(new MoreItem(16, R.drawable.ic_allow_join,
                        AppContext.getString(R.string.xml_more_allow_join_room), confManager.getWaitingUsers().size() + "",
                        R.drawable.ic_go, false));
            }
        }

        String value = "";
        // Types 0 and 1 get their own labels; any other type, including 2, gets the third label.
        switch (roomType) {
            case 0:
                value = getString2(R.string.pt_more_meeting_talk_free);
                break;
            case 1:
                value = getString2(R.string.pt_more_meeting_cen_manager);
                break;
            default:
                value = getString2(R.string.pt_more_meeting_cen_report);
                break;
        }

        // enable true makes a row ignore taps (see the click listener), which left the mode picker
        // of case 7 unreachable behind its arrow; the admin check is made on the tap.
        moreItems.add(new MoreItem(7, R.drawable.ic_model_black,
                getString2(R.string.xml_more_model), value,
                R.drawable.ic_go, false, View.GONE, View.GONE));


        // 音频接收设置
        int flagReceiesrShow = confManager.getShareOwnerId() == confManager.getLocalUserId() ? View.GONE : View.VISIBLE;
        // The last visibility argument of row 18 is GONE when the local user owns the share and
        // VISIBLE otherwise.
        moreItems.add(new MoreItem(18, R.drawable.ic_audio_set,
                getString2(R.string.xml_more_audio_set), "", R.drawable.ic_go,
                false, View.VISIBLE, flagReceiesrShow));

        // Row 19 is only built for a user who is not the share owner; checkCameraUpdate may insert
        // it later under the same condition.
        if (confManager.getShareOwnerId() != confManager.getLocalUserId()) {
            //摄像头信息
            moreItems.add(new MoreItem(19, R.drawable.ic_more_camera_set,
                    getString2(R.string.xml_more_camera_update), "", R.drawable.ic_go,
                    false, View.GONE, View.GONE));
        }

        // 文件共享 (the only way to the file-share screen)
        moreItems.add(new MoreItem(23, R.drawable.ic_share_gray,
                getString2(R.string.ui2_file_share_title), "", R.drawable.ic_go,
                false, View.GONE, View.GONE));

        ConfManager.getStreamMode();

        // Row 24's switch starts open unless speech stimulation was stored as 0; its toggle goes
        // through onItemChecked, case 24.
        final MoreItem palyModeItem = new MoreItem(1, 24, R.drawable.ic_voice_excitation, getString2(R.string.pt_room_speech_stimulation), alpha != 0, R.color.common_base_inverse_text, false, View.VISIBLE, View.GONE);

        moreItems.add(palyModeItem);

        // Row 4 shows loopDelay formatted by MeetingFormatter.
        moreItems.add(new MoreItem(4, R.drawable.ic_camera_swich,
                getString2(R.string.xml_more_round_interval), MeetingFormatter.formatDuration(loopDelay), R.drawable.ic_go,
                false, View.VISIBLE, View.GONE));

        // The nickname is cached because a tap on row 10 passes it to the edit dialog;
        // updateNickName refreshes both the cache and the row.
        nickName = confManager.getNickName();
        moreItems.add(new MoreItem(10, R.drawable.ic_update_name,
                getString2(R.string.xml_more_update_name), nickName, R.drawable.ic_go,
                false, View.VISIBLE, View.VISIBLE));

        String type = PrefsUtils.getString("type");
        //修改密码
        if (type.equals("account") || type.equals("clip_account")) {
            moreItems.add(new MoreItem(11, R.drawable.ic_update_password,
                    getString2(R.string.xml_more_update_password), "", R.drawable.ic_go,
                    false));
        }

        // Row 13 starts with an empty value and is filled by the update-check callbacks and
        // download events.
        moreItems.add(new MoreItem(13, R.drawable.ic_update,
                getString2(R.string.xml_more_version_checking), "", R.drawable.ic_go,
                false));

        //关于我们
        moreItems.add(new MoreItem(3, R.drawable.ic_about_us,
                getString2(R.string.xml_more_about_us), "", R.drawable.ic_go,
                false, View.GONE, View.GONE));

        adapter.setItems(moreItems);
    }

    /**
     * 绑定列表点击事件
     */
    private void bindListeners(){

        //设置的开关点击
        adapter.setOnItemCheckListener(new MoreListRvAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(BaseRvAdapter.BaseRvHolder holder, int position) {

                // Rapid repeat taps are dropped before any state changes.
                if (viewProxy.isQuickClick()) {
                    return;
                }

                // The position indexes the adapter's rows, not moreItems, because rows 16 and 19
                // can be inserted into the adapter later.
                final MoreItem moreItem = adapter.getItems().get(position);
                if (moreItem.isEnable()) {
                    return;
                }
                // Only switch rows 5, 6, 15 and 24 react here; other ids are ignored.
                switch (moreItem.getId()) {

                    case 5:
                        toggleMicrophone();
                        break;

                    case 6:
                        toggleMeetingLock();
                        break;

                    case 15:
                        // 是否自动加入房间
                        toggleAutoJoin();
                        break;

                    case 24:
                        toggleSpeechStimulation();
                        break;
                }
            }
        });

        //  底部设置 Item的点击事件
        adapter.setOnItemClickListener(new BaseRvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {

                if (viewProxy.isQuickClick()) {
                    return;
                }

                final MoreItem moreItem = adapter.getItems().get(position);
                // Rows of type 1 are ignored on a plain row tap and respond only through the
                // switch listener.
                if (moreItem.getType() == 1) {
                    return;
                }

                if (moreItem.isEnable()) {
                    return;
                }

                final ConfManager confManager = ConfManager.getInstance();
                switch (moreItem.getId()) {

                    case 0:
                        // Only a user who is not yet an administrator (hasItem false) reaches the
                        // view action; an administrator gets the "already administrator" message
                        // instead.
                        if (!confManager.hasItem(confManager.getLocalUserId())) {
                            viewProxy.clearChat();
                        } else {
                            viewProxy.showError(getString2(R.string.pt_more_is_administrator));
                        }
                        break;


                    case 1:
                        // resolutions is null when no camera was matched in bindActivity, and then
                        // the tap shows nothing.
                        if (null != resolutions) {
                            viewProxy.showFileMessages(resolutions, selectedResolutionIndex());
                        }
                        break;

                    case 2:
                        // Each picker gets its list plus the selected index, which is -1 when no
                        // entry is marked.
                        viewProxy.showPinnedMessages(fpsItems, selectedFpsIndex());
                        break;

                    case 3:
                        viewProxy.scrollToBottom();
                        break;

                    case 4:
                        viewProxy.showMessages(delayItems, selectedDelayIndex());
                        break;

                    case 14:
                        // The preselected index is the position in scaleModes, not the mode value
                        // (see bindActivity).
                        viewProxy.showImageMessages(scaleModes, selectedDrawTypeIndex());
                        break;

                    case 12:
                        rotateCamera();
                        break;

                    case 13:
                        checkVersion();
                        break;

                    case 5:
                        toggleMicrophone();
                        break;

                    case 6:
                        toggleMeetingLock();
                        break;

                    case 9:
                        // 默认视频状态开关
                        toggleVideoDefault();
                        break;

                    // The dialog is opened with the cached nickname as its current value.
                    case 10:

                        viewProxy.showChatNotice(nickName);

                        break;

                    case 11:
                        viewProxy.hideChatInput();
                        break;

                    case 16:

                        // Row 16 needs administrator rights and at least one waiting user, and
                        // each failure shows its own message.
                        if (!confManager.hasItem(confManager.getLocalUserId())) {
                            viewProxy.showError(getString2(R.string.pt_more_no_administrator));
                            return;
                        }

                        if (confManager.getWaitingUsers().size() == 0) {
                            viewProxy.showError(getString2(R.string.pt_more_no_one_is_waiting));
                            return;
                        }

                        // pendingUsers is cleared and refilled in place rather than replaced, so
                        // the instance passed to the adapter on its first creation stays the one
                        // that gets refilled.
                        if (pendingUsers == null) {
                            pendingUsers = new ArrayList<>();
                        } else {
                            pendingUsers.clear();
                        }

                        WaitJoinUser user;
                        final Map<Long, String> map = confManager.getWaitingUsers();
                        // Each waiting entry maps a user id (key) to a name (value); WaitJoinUser
                        // takes the name first and then the id.
                        for (Map.Entry<Long, String> entry : map.entrySet()) {
                            user = new WaitJoinUser(entry.getValue(), entry.getKey());
                            pendingUsers.add(user);
                        }

                        // The adapter is created once and reused; onCustomClick sets it back to
                        // null once every user has been answered.
                        if (pendingAdapter == null) {
                            pendingAdapter = new WaitJoinRoomAdapter(viewProxy.getContext(), pendingUsers);
                            pendingAdapter.setOnCustomClickListener(MorePresenter.this);
                        }

                        viewProxy.setWaitJoinAdapter(pendingAdapter);
                        break;

                    case 19:

                        // Camera type and id go into the bundle only when a camera is known;
                        // otherwise the view receives an empty bundle.
                        final Bundle arg1 = new Bundle();
                        if (camera != null) {
                            arg1.putInt("bundle_key_camera_type", camera.getCameraType());
                            arg1.putInt("bundle_key_camera_id", camera.getCameraId());
                        }
                        viewProxy.saveChatState(arg1);

                        break;

                    case 18:

                        final Bundle arg2 = new Bundle();
                        arg2.putInt("bundle_key_audio_mode", audioMode);
                        viewProxy.restoreChatState(arg2);

                        break;

                    case 23:

                        final Bundle arg3 = new Bundle();
                        viewProxy.loadChatHistory(arg3);

                        break;

                    case 15:
                        toggleAutoJoin();
                        break;

                    case 7:

                        // Row 7 is open to every user in the list, so the administrator check
                        // happens here on the tap.
                        if (!confManager.hasItem(confManager.getLocalUserId())) {
                            viewProxy.showError(getString2(R.string.wherror_no_per_to_do));
                            return;
                        }

                        StringBuilder result = new StringBuilder();

                        final RoomInfo ri = confManager.getRoomInfo();

                        result.append(getString2(R.string.pt_more_are_you_sure_to_edit));

                        if (ri != null) {
                            String content = "";
                            switch (ri.getRoomType()) {
                                case 0:
                                    content = getString2(R.string.pt_more_meeting_talk_free);
                                    break;

                                case 1:
                                    content = getString2(R.string.pt_more_meeting_cen_manager);
                                    break;

                                default:
                                    content = getString2(R.string.pt_more_meeting_cen_report);
                                    break;
                            }

                            result.append("\u201c" + content + "\u201d" );
                        }

                        result.append(getString2(R.string.pt_more_metting_model)).append(getString2(R.string.pt_more_ma));


                        // The current room type doubles as the preselected index because
                        // roomTypeItems positions equal room types; it is 0 when there is no room
                        // info.
                        viewProxy.showAudioMessages(roomTypeItems, ri != null ? ri.getRoomType() : 0);


                        break;

                    case 25:

                        // Stream mode 1 preselects index 1 (hard decode) and any other value
                        // preselects index 0.
                        short count = ConfManager.getStreamMode();

                        int temp = 0;
                        if (count == 1) {
                            temp = 1;
                        }

                        viewProxy.showVideoMessages(videoDecodeItems, temp);

                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * 检测摄像头，必要时添加摄像头设置项
     */
    private void checkCameraUpdate() {
        // Before checking cameras, the first row with id 17 is marked not enabled.
        setItemEnabled(17, false);

        final ArrayList<CameraConfig> cameraConfigs = ConfManager.getInstance().getOpenCameras();
        // With no open camera the list stays unchanged; otherwise the first open camera replaces
        // the stored one.
        if (cameraConfigs == null || cameraConfigs.size() == 0) {
            return;
        }

        camera = cameraConfigs.get(0);
        boolean cameraExits = false;

        int index = 0;
        // One pass finds out whether row 19 is present and, when the local user does not own the
        // share, clears row 18's bottom line and remembers its position.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId() == 19) {
                // 摄像头设置
                cameraExits = true;

            } else if (adapter.getItems().get(i).getId() == 18
                    && ConfManager.getInstance().getShareOwnerId() != ConfManager.getInstance().getLocalUserId()) {

                adapter.getItems().get(i).setNeedButtonLine(0);

                index = i;
            }
        }

        // Row 19 is inserted right after row 18; if no row 18 was found, index stays 0 and the row
        // lands at position 1. For example, row 18 at position 3 puts row 19 at position 4.
        if (!cameraExits && ConfManager.getInstance().getShareOwnerId() != ConfManager.getInstance().getLocalUserId()) {
            adapter.insertItem(index + 1, new MoreItem(19, R.drawable.ic_more_camera_swich,
                    getString2(R.string.xml_more_camera_update), "", R.drawable.ic_go,
                    false, View.GONE, View.GONE));

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 选中的帧率下标
     */
    private int selectedFpsIndex() {
        // Returns the first selected frame rate position, or -1; position 0 corresponds to 10 fps.
        for (int i = 0; i < fpsItems.size(); i++) {
            if (fpsItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 刷新会议室模式更多图标的ui显示
     */
    private void refreshRoomType() {
        // Reads the room type from room info, which must be non-null here.
        final int positon = ConfManager.getInstance().getRoomInfo().getRoomType();
        // Every row with id 7 gets the label for the new type; types beyond 1 share the third
        // label.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId() == 7) {

                switch (positon) {
                    case 0:
                        adapter.getItems().get(i).setValue(getString2(R.string.pt_more_meeting_talk_free));
                        break;

                    case 1:
                        adapter.getItems().get(i).setValue(getString2(R.string.pt_more_meeting_cen_manager));
                        break;

                    default:
                        adapter.getItems().get(i).setValue(getString2(R.string.pt_more_meeting_cen_report));
                        break;
                }
            }
        }

        // Selection follows position, so type 1 selects the second entry and clears the other two.
        for (int index = 0; index < roomTypeItems.size(); index++) {
            final DrawTypeItem item = roomTypeItems.get(index);
            if (positon == index) {
                item.setIsSelect(true);
            } else {
                item.setIsSelect(false);
            }
        }

        adapter.notifyDataSetChanged();

        // The notice is shown once, after a change this presenter requested through
        // changeRoomType.
        if (roomTypeChangePending) {
            roomTypeChangePending = false;

            String content = "";
            switch (positon) {
                case 0:
                    content = getString2(R.string.pt_more_meeting_talk_free);
                    break;

                case 1:
                    content = getString2(R.string.pt_more_meeting_cen_manager);
                    break;

                default:
                    content = getString2(R.string.pt_more_meeting_cen_report);
                    break;
            }

            viewProxy.showError(getString2(R.string.pt_more_metting_model) + getString2(R.string.pt_more_changed_to) + content);
        }
    }

    /**
     * 选中的循环延时下标
     * @return 循环下标
     */
    private int selectedDelayIndex() {
        // Returns -1 when loopDelay matched no configured delay in bindActivity and no delay has
        // been picked since.
        for (int i = 0; i < delayItems.size(); i++) {
            if (delayItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 自动开始加入设置
     */
    private void toggleAutoJoin() {

        // Flips the stored "auto_join_room" flag, and row 15's switch is set to the new value.
        final boolean check = PrefsUtils.getBoolean("auto_join_room");
        PrefsUtils.putBoolean("auto_join_room", !check);

        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).getId() == 15) {
                moreItems.get(i).setIsOpen(!check);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns a position in scaleModes, not a mode; with draw_type 1 it returns 2.
     */
    private int selectedDrawTypeIndex() {
        for (int i = 0; i < scaleModes.size(); i++) {
            if (scaleModes.get(i).isIsSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 刷新用户加入房间信息
     */
    private void refreshJoinRoomItem() {
        //初始化加入房间的ui显示
        final ConfManager confManager = ConfManager.getInstance();
        // Nothing changes without an adapter, with two rows or fewer, or for a user for whom
        // hasItem(localUserId) is false; handleAdminChange handles the row when administrator
        // rights change.
        if (adapter == null || adapter.getItems().size() <= 2 || !confManager.hasItem(confManager.getLocalUserId())) {
            return;
        }

        // The allow-join entry (id 16) is only ever placed at position 1, right after item 0. Its
        // presence is judged by looking at that slot. The entry is inserted when users start
        // waiting, its count is refreshed while any are waiting, and it is removed at zero.
        final MoreItem item = adapter.getItems().get(1);
        final int morType = item.getId();
        // Example: with 3 users waiting and row 7 at position 1, row 16 is inserted with value
        // "3"; when 2 remain, its value becomes "2"; at 0, it is removed.
        if (confManager.getWaitingUsers().size() > 0 && morType != 16) {
            adapter.insertItem(1, new MoreItem(16, R.drawable.ic_allow_join,
                    AppContext.getString(R.string.xml_more_allow_join_room), confManager.getWaitingUsers().size() + "", R.drawable.ic_go,
                    false));
        } else if (confManager.getWaitingUsers().size() > 0 && morType == 16) {
            updateItemValue(16, confManager.getWaitingUsers().size() + "");
        }

        if (confManager.getWaitingUsers().size() == 0 && morType == 16) {
            adapter.removeItem(1);
        }
    }

    /**
     * 语音激励开关
     */
    private void toggleSpeechStimulation() {

        // A stored -1 counts as 1; 0 becomes 1 and anything else becomes 0, so from -1 the stored
        // value becomes 0 and row 24 turns off.
        final int check = PrefsUtils.getInt("speech_stimulation") == -1 ? 1 : PrefsUtils.getInt("speech_stimulation");

        if (check == 0) {
            PrefsUtils.putInt("speech_stimulation", 1);
        } else {
            PrefsUtils.putInt("speech_stimulation", 0);
        }

        // Row 24 shows on when the previous value was 0, matching the value just stored.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId() == 24) {

                adapter.getItems().get(i).setIsOpen(check == 0);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void toggleMeetingLock() {

        final ConfManager confManager = ConfManager.getInstance();
        // State 0 leads to selectItem(1) with row 6 shown open; any other state leads to
        // selectItem(0) with row 6 shown closed.
        final int liftLock = confManager.getVideoState();

        boolean lock = true;
        if (liftLock == 0) {
            confManager.selectItem(1);
        } else {
            confManager.selectItem(0);
            lock = false;
        }


        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).getId() == 6) {

                moreItems.get(i).setIsOpen(lock);
            }
        }


        // An AudioChangeEvent is posted after every toggle, then the list is redrawn.
        EventBus.getDefault().post(new AudioChangeEvent());

        adapter.notifyDataSetChanged();
    }

    private void toggleMicrophone() {

        final ConfManager confManager = ConfManager.getInstance();
        // Value 0 at index 3 is switched with getValue(3, 1), anything else with getValue(3, 0); a
        // nonzero result shows its error and returns before row 5 or the event change.
        final int liftLock = confManager.getIntByIndex(3);

        boolean lock = true;
        if (liftLock == 0) {
            final int ret = confManager.getValue(3, 1);
            if (ret != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                return;
            }
        } else {
            final int ret = confManager.getValue(3, 0);
            if (ret != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                return;
            }

            lock = false;
        }


        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).getId() == 5) {

                moreItems.get(i).setIsOpen(lock);
            }
        }


        EventBus.getDefault().post(new AudioChangeEvent());

        adapter.notifyDataSetChanged();
    }

    /**
     * 修改昵称
     */
    public boolean updateNickName(final String text) {
        // An empty nickname is rejected with a message and false is returned so the caller can
        // keep its dialog open.
        if (text.isEmpty()) {
            viewProxy.showError(getString2(R.string.pt_more_nick_name_null));
            return false;
        }

        // The limit is 64 as measured by EditTextLengthLimiter.getByteLength, and the message
        // appends the limit number.
        if (EditTextLengthLimiter.getByteLength(text) > 64) {
            viewProxy.showError(getString2(R.string.pt_more_nick_name_lenght) + getString2(R.string.pt_login_lenght_check) + "64");
            return false;
        }

        final ConfManager confManager = ConfManager.getInstance();
        // updateUser gets the new nickname and null for the password argument; changePassword uses
        // the same call the other way round.
        confManager.updateUser(confManager.getLocalUserId(), confManager.getName(), text, null);

        updateItemValue(10, text);
        nickName = text;
        return true;
    }

    /**
     * 选择循环周期
     */
    public boolean selectDelay(int position) {
        // Picking the already selected option changes nothing, and true is still returned.
        if (!delayItems.get(position).isSelect()) {
            for (int i = 0; i < delayItems.size(); i++) {
                delayItems.get(i).setSelect(false);
            }
            delayItems.get(position).setSelect(true);
            // The new delay is kept in memory, saved under "loop_delay" for the next bindActivity
            // and shown on row 4.
            loopDelay = delayItems.get(position).getDelay();
            PrefsUtils.putLong("loop_delay", loopDelay);


            updateItemValue(4, MeetingFormatter.formatDuration(loopDelay));

        }

        return true;
    }

    /**
     * 选择视频填充模式
     */
    public void selectDrawType(int position) {
        // Only a different mode is applied: all flags are cleared, the picked one is set and its
        // mode becomes the global draw type.
        if (!scaleModes.get(position).isIsSelect()) {
            for (int i = 0; i < scaleModes.size(); i++) {
                scaleModes.get(i).setIsSelect(false);
            }

            final DrawTypeItem item = scaleModes.get(position);
            scaleModes.get(position).setIsSelect(true);

            //设置全局显示模式
            WHMediaLayout.setGlobalDrawVideoType(item.getMode());
            // Saving under "draw_type" makes bindActivity preselect the same entry next time.
            PrefsUtils.putInt("draw_type", item.getMode());


            updateItemValue(14, item.getName());

        }
    }

    /**
     * 帧率设置
     */
    public boolean selectFps(int position) {
        // The frame rate is applied to the camera first, which must be set; a nonzero result shows
        // its error and leaves the list untouched.
        final int value = fpsItems.get(position).getFps();
        final ConfManager confManager = ConfManager.getInstance();
        int ret = confManager.setFps(camera.getCameraId(), camera.getCameraType(), value);
        if (ret != 0) {
            viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
            return false;
        }

        if (!fpsItems.get(position).isSelect()) {
            for (int i = 0; i < fpsItems.size(); i++) {
                fpsItems.get(i).setIsSelect(false);
            }

            fpsItems.get(position).setIsSelect(true);
            fps = fpsItems.get(position).getFps();

            // Row 2 shows the plain number, e.g. "25".
            updateItemValue(2, String.valueOf(fps));

        }
        return true;
    }

    /**
     * 更新分辨率
     */
    public boolean selectResolution(int position) {
        // If the tapped entry is 1920 wide and an entry comes before it, the entry just before it
        // is applied and marked selected instead. Otherwise the 1920 entry itself is used.
        Resolution item = resolutions.get(position);
        // The tapped entry's width is kept because it decides both the substitution and the size
        // code saved at the end.
        final int width = item.getWidth();
        // 宽度为1920时改用上一档分辨率
        if (width == 1920) {
            // Example: with [1280x720, 1920x1080], tapping position 1 applies 1280x720; tapping a
            // 1920 entry at position 0 applies that entry itself.
            if (position > 0) {
                item = resolutions.get(position - 1);
            }
        }

        final ConfManager confManager = ConfManager.getInstance();
        // A nonzero result shows its error and returns false before any selection flag or
        // preference changes.
        int ret = confManager.setVideoSize(camera.getCameraId(), camera.getCameraType(), item.getSize());
        if (ret != 0) {
            viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
            return false;
        }

        // The applied entry, not necessarily the tapped one, becomes the only selected entry and
        // row 1 shows its size as "WxH".
        if (!item.isSelect()) {
            for (int i = 0; i < resolutions.size(); i++) {
                resolutions.get(i).setIsSelect(false);
            }

            item.setIsSelect(true);
            previewWidth = item.getWidth();
            previewHeight = item.getHeight();

            updateItemValue(1, previewWidth + "x" + previewHeight);
        }

        // A tapped width of 1920 always saves code 7; otherwise the applied entry's own size code
        // is saved.
        if (width == 1920) {
            PrefsUtils.putInt("camera_size", 7);
        } else {
            PrefsUtils.putInt("camera_size", item.getSize());
        }
        return true;
    }

    /**
     * 视频解码设置
     * @param value 0:软解码 1：硬解码
     */
    public void setVideoDecodeType(int value) {

        // The current mode is 1 when the stream mode is 1 and 0 otherwise; asking for the current
        // mode returns without any change.
        int fromType = ConfManager.getStreamMode() == 1 ? 1 : 0;

        if (value  == fromType) {
            return;
        }

        String content = "";
        // Value 0 sets channel 0 with the soft label; any other value sets channel 1 with the hard
        // label.
        if (value == 0) {
            content = getString2(R.string.xml_more_video_decode_soft);
            ConfManager.setChannel((short) 0);
        } else {
            content = getString2(R.string.xml_more_video_decode_hard);
            ConfManager.setChannel((short) 1);
        }

        // 改变UI显示
        if (adapter == null) {
            return;
        }

        // Only the first row with id 25 is relabelled.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId() == 25) {

                adapter.getItems().get(i).setValue(content);
                adapter.notifyDataSetChanged();

                break;
            }
        }
    }

    public void saveOption(String account) {
        // Looks up the account through ConfManager.getIdOf; the returned value is not kept.
        com.wh2007.conf.manager.ConfManager.getInstance().getIdOf(account);
    }

    /**
     * 修改密码
     *
     * @param oldName  当前密码
     * @param password 新密码
     * @param again    确认密码
     * @return true/false
     */
    public boolean changePassword(final String oldName, final String password, final String again) {

        final ConfManager confManager = ConfManager.getInstance();
        // Checks run in order: current password given, new password given, new password within 64,
        // confirmation given, new and confirmation equal, current correct, new different from
        // current; the first failure shows its message and returns false.
        if (TextUtils.isEmpty(oldName)) {
            viewProxy.showError(getString2(R.string.pt_more_input_current_pwd));
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            viewProxy.showError(getString2(R.string.pt_more_input_new_pwd));
            return false;
        }

        if (EditTextLengthLimiter.getByteLength(password) > 64) {
            viewProxy.showError(getString2(R.string.pt_more_nick_password) + getString2(R.string.pt_login_lenght_check) + "64");
            return false;
        }

        if (TextUtils.isEmpty(again)) {
            viewProxy.showError(getString2(R.string.pt_more_input_enter_pwd));
            return false;
        }

        if (!password.equals(again)) {
            viewProxy.showError(getString2(R.string.pt_more_error_should_be_same));
            return false;
        }

        // A wrong current password gets the same message as a missing one.
        if (!oldName.equals(confManager.getPassword())) {
            viewProxy.showError(getString2(R.string.pt_more_input_current_pwd));
            return false;
        }

        // Example: current "abc", new and confirmation "abc" passes every check up to here and is
        // then rejected as unchanged.
        if (password.equals(confManager.getPassword())) {
            viewProxy.showError(getString2(R.string.pt_more_error_cannot_be_same));
            return false;
        }

        // 提交新密码
        int ret = confManager.updateUser(confManager.getLocalUserId(), confManager.getName(), null, password);
        // A nonzero result shows its error and leaves the saved "password" preference as it was.
        if (ret != 0) {
            viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
            return false;
        }
        // The saved password is what the next automatic login uses.
        PrefsUtils.putString("password", password);

        return true;
    }

    /**
     * 摄像头旋转角度显示
     */
    private void rotateCamera() {
        final ConfManager confManager = ConfManager.getInstance();
        final CameraConfig cameraConfig = camera;
        // Without a camera there is nothing to rotate, and row 12 keeps its value.
        if (cameraConfig == null) {
            return;
        }

        final int selectedId = cameraConfig.getCameraId();
        final int selectedType = cameraConfig.getCameraType();

        // The key is the camera id followed by its type, as the camera settings screen writes it.
        String key = String.valueOf(selectedId) + selectedType;

        // A missing stored rotation starts from a new CameraRotateInfo; id and type are set in
        // both cases. For example, camera id 1 with type 0 uses key "10".
        CameraRotateInfo cameraRotate = (CameraRotateInfo) PrefsUtils.getObject(key);

        if (cameraRotate == null) {
            cameraRotate = new CameraRotateInfo();
        }
        cameraRotate.setCameraID(selectedId);
        cameraRotate.setCameraType(selectedType);

        int baseRoatate = cameraRotate.getBaseRotate();
        // Each tap adds 90 and wraps at 360: 0, 90, 180, 270, then 0 again.
        baseRoatate += 90;

        if (baseRoatate >= 360) {
            baseRoatate = baseRoatate % 360;
        }

        cameraRotate.setBaseRotate(baseRoatate);
        // The rotation is applied through ConfManager, stored under the camera key, and the key is
        // recorded, in that order.
        confManager.setTriple(selectedId, selectedType, baseRoatate);
        PrefsUtils.putObject(key, cameraRotate);


        saveBaseRotateKey(key);

        // Row 12 shows the angle followed by a degree sign, e.g. "90°".
        updateItemValue(12, baseRoatate + "\u00B0");
    }

    private void saveBaseRotateKey(String key) {
        // "base_rotate_keys" lists each camera key that has a stored rotation; the first key
        // creates the list, and a key already present returns without writing.
        final List<String> keys = (List<String>) PrefsUtils.getObject("base_rotate_keys");
        if (keys == null) {
            final List<String> keysNew = new ArrayList<>();
            keysNew.add(key);
            PrefsUtils.putObject("base_rotate_keys", keysNew);
        } else {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equals(key)) {
                    return;
                }
            }

            keys.add(key);
            PrefsUtils.putObject("base_rotate_keys", keys);
        }
    }

    /**
     * 查询用户列表项并更新其值
     *
     * @param id    设置项ID
     * @param value 设置项值
     */
    private void updateItemValue(int id, String value) {
        // All matching rows get the value. The adapter keeps its own copy of moreItems, and rows
        // inserted later (16, 19) are only in that copy. The refresh is skipped while there is no
        // adapter.
        List<? extends MoreItem> rows = adapter != null ? adapter.getItems() : moreItems;
        for (int i = 0; i < rows.size(); i++) {
            if (id == rows.get(i).getId()) {
                rows.get(i).setValue(value);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the first row with the id is changed, unlike updateItemValue, which updates every
     * match; without an adapter nothing happens.
     */
    private void setItemEnabled(int id, boolean enable) {
        if (adapter == null) {
            return;
        }

        List<? extends MoreItem> list = adapter.getItems();
        MoreItem item;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            if (item.getId() == id) {
                item.setEnable(enable);
                break;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 切换默认视频状态
     */
    private void toggleVideoDefault() {

        // getBooleanOrTrue defaults the flag to true, so the first toggle stores false and shows
        // row 9 closed.
        final boolean defaultStateValue = PrefsUtils.getBooleanOrTrue("video_state_default");

        PrefsUtils.putBoolean("video_state_default", !defaultStateValue);

        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).getId() == 9) {

                moreItems.get(i).setIsOpen(!defaultStateValue);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 批量处理所有等待加入的用户
     *
     * @param isOn 是否同意
     */
    public void setAllMuted(boolean isOn) {

        // All waiting users are answered in one call with the same decision; pendingUsers and its
        // adapter are not touched here.
        final ConfManager confManager = ConfManager.getInstance();

        //获取用户信息
        final ArrayList<Long> keys = new ArrayList<>(confManager.getWaitingUsers().keySet());

        // The id list and its size are passed together, as in onCustomClick's single-user call.
        confManager.queryList(isOn, keys, keys.size());
    }

    /**
     * 修改会议模式
     *
     * @param type 会议模式 0~2
     * @return true/false
     */
    public boolean changeRoomType(int type) {
        // Types outside 0 to 2 and the current type return false without calling ConfManager.
        if (type >= 0 && type <= 2) {
            final ConfManager confManager = ConfManager.getInstance();
            if (confManager.getRoomInfo().getRoomType() == type) {
                return false;
            }

            // After a successful change only the pending flag is set; row 7 and the notice are
            // updated by refreshRoomType when onRoomEvent posts message 85.
            int ret = confManager.setRoomType(type);
            if (ret != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) ret));
                return false;
            }

            roomTypeChangePending = true;
            return true;
        }
        return false;
    }

    /**
     * 检测版本，或下载、安装新版本
     */
    private void checkVersion() {
        // Without versionInfo a loading dialog is shown and an update check runs; with versionInfo
        // the stored result is acted on directly.
        final Context context = viewProxy.getContext();

        if (versionInfo == null) {
            viewProxy.showLoading("\u68c0\u6d4b\u4e2d...");

            //去检测最新的APK
            ServerConfig.checkUpdate(context, new UpdateCheckListener() {
                /**
                 * 检测更新后，返回当前更新(或下载)状态
                 *
                 * @param updateInfo 版本信息
                 * @param state      更新状态
                 */
                @Override
                public void onProgress(UpdateInfo updateInfo, int state) {
                    // Both callbacks close the loading dialog, whichever arrives.
                    if (viewProxy == null) {
                        return;
                    }

                    if (adapter == null) {
                        return;
                    }

                    viewProxy.dismissDialog();

                    // The result is stored so the next tap on row 13 takes the install or download
                    // branch.
                    versionInfo = updateInfo;
                    if (!versionInfo.hasUpdate) {
                        updateItem(13, getString2(R.string.update_error_no_new), R.color.common_base_text_3rd, -1);
                        return;
                    }

                    switch (state) {
                        case 0:
                        case 2:
                        case 3:

                            updateItem(13, getString2(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);

                            break;
                        case 1:

                            updateItem(13, getString2(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);

                            break;
                    }
                }

                @Override
                public void onCheckResult(UpdateError errorType) {
                    if (viewProxy == null) {
                        return;
                    }

                    viewProxy.dismissDialog();
                }
            });
        } else {
            // With no update, a tap after a completed check does nothing.
            if (versionInfo.hasUpdate) {
                UpdateUtils.ensureCacheDir(context);
                UpdateUtils.switchUpdateFile(context, versionInfo.versionName);
                // The package is expected in the external cache directory as versionName plus
                // ".apk"; if present it is installed, otherwise a download is started.
                final File file = new File(context.getExternalCacheDir(), versionInfo.versionName + ".apk");
                if (UpdateUtils.fileExists(file)) {
                    ServerConfig.installUpdate(context, versionInfo.downloadUrl, null);
                } else {
                    final ServerConfig config = ServerConfig.getInstance();
                    // The shared downloading flag is set before the service starts, so repeated
                    // taps while it is set start no second download.
                    if (!config.isDownloading()) {
                        config.setDownloading(true);

                        final Intent goService = new Intent(context, DownLoadService.class);
                        goService.putExtra("url", versionInfo.downloadUrl);
                        goService.putExtra("versionName", versionInfo.versionName);
                        goService.putExtra("fileSize", versionInfo.fileSize);
                        context.startService(goService);
                    }
                }
            }
        }
    }

    /**
     * 更新列表项的值、文字颜色和进度
     */
    private void updateItem(int id, String value, int tCid, int progress){

        // Every row with the id gets the value, text color and progress, and the list is redrawn
        // after each match; callers pass -1 progress for text-only states.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId() == id) {

                adapter.getItems().get(i).setProgress(progress);

                adapter.getItems().get(i).setValue(value);
                adapter.getItems().get(i).setTextColorID(tCid);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 功能 同意或拒绝等待加入的用户
     * @param view
     * @param position
     */
    @Override
    public void onCustomClick(final View view, final int position) {
        // Agree and reject share one path; the decision is whether the clicked view is tv_agree.
        final int id = view.getId();
        switch (id) {
            case R.id.tv_agree:
            case R.id.tv_reject:
                final WaitJoinUser user = (WaitJoinUser) view.getTag();
                // The tapped view must carry a WaitJoinUser with a nonzero id and a non-empty
                // name; otherwise nothing is sent.
                if (user == null || user.getId() == 0 || TextUtils.isEmpty(user.getName())) {
                    return;
                }

                ArrayList<Long> list = new ArrayList<Long>();
                list.add(user.getId());
                // The decision is sent as a one-element id list with its size, the same form
                // setAllMuted uses.
                ConfManager.getInstance().queryList(id == R.id.tv_agree, list, list.size());

                if (pendingAdapter == null) {
                    return;
                }

                WaitJoinUser item;
                // Removal goes through the iterator so the list can shrink during the loop;
                // entries for the answered user and any null entries are dropped.
                final Iterator<WaitJoinUser> iterator = pendingUsers.iterator();
                while (iterator.hasNext()) {
                    item = iterator.next();
                    if (item != null) {
                        if (item.getId() == user.getId()) {
                            iterator.remove();
                        }
                    } else {
                        iterator.remove();
                    }
                }
                pendingAdapter.notifyDataSetChanged();

                // Once everyone is answered the adapter is dropped, so the next tap on row 16
                // builds a new one, and the view is refreshed.
                if (pendingUsers.isEmpty()) {
                    pendingAdapter = null;
                    viewProxy.refreshChat();
                }

                break;
        }
    }

    /**
     * 管理员设置后的结果处理
     *
     * @param resultCode 返回结果
     * @param opID       操作对象
     * @param bGrant     设置与取消
     */
    private void handleAdminChange(final short resultCode, final long opID, final boolean bGrant) {
        // Runs from message 86 on MainHandler: it first syncs row 16 at position 1 with the local
        // user's administrator state and waiting count, then reports a grant for the local user.
        final ConfManager confManager = ConfManager.getInstance();

        //初始化加入房间的ui显示
        if (adapter != null && adapter.getItems().size() > 1) {

            final MoreItem item = adapter.getItems().get(1);
            // Row 16 should be shown only when the local user passes hasItem and someone waits;
            // for example, losing administrator rights with 2 users waiting removes it.
            final boolean showsWaiting = confManager.hasItem(confManager.getLocalUserId()) && confManager.getWaitingUsers().size() > 0;

            if (showsWaiting) {
                //添加加入房间列表项
                final int morType = item.getId();
                if (morType != 16) {
                    adapter.insertItem(1, new MoreItem(16, R.drawable.ic_allow_join,
                            AppContext.getString(R.string.xml_more_allow_join_room), confManager.getWaitingUsers().size() + "", R.drawable.ic_go,
                            false));
                }
            } else {
                //移除加入房间列表项
                final int morType = item.getId();
                if (morType == 16) {
                    adapter.removeItem(1);
                }
            }
        }

        // Only grants aimed at the local user produce a message: result code 0 reports success and
        // any other code reports failure.
        if (bGrant && opID == confManager.getLocalUserId()) {
            if (resultCode == 0) {
                viewProxy.showError(getString2(R.string.pt_more_administrator_ok));
            } else {
                viewProxy.showError(getString2(R.string.pt_more_administrator_fail));
            }
        }
    }

    /**
     * 功能 房间事件回调
     *
     * @param resultCode 返回码
     * @param action     事件动作
     * @param opId       用户ID
     * @param roomInfo   房间信息
     */
    @Override
    public void onRoomEvent(short resultCode, int action, long opId, RoomInfo roomInfo) {
        // Each conference callback calls the base implementation and then hands its work to
        // MainHandler as a numbered message instead of touching the list directly; 85 refreshes
        // the room type.
        super.onRoomEvent(resultCode, action, opId, roomInfo);

        sendMessage(85, new Bundle());
    }

    /**
     * 功能 - 管理员授权结果回调
     *
     * @param resultCode 返回结果
     * @param opID       操作对象
     * @param userId     用户ID
     * @param isGrant    true 授权 false 取消
     */
    @Override
    public void onGrantResult(short resultCode, long opID, long userId, boolean isGrant) {
        // The grant details travel in the bundle because handleAdminChange reads them back by
        // these keys.
        super.onGrantResult(resultCode, opID, userId, isGrant);

        Bundle args = new Bundle();
        args.putShort("resultCode", resultCode);
        args.putLong("opID", opID);
        args.putBoolean("bGrant", isGrant);
        sendMessage(86, args);
    }

    /**
     * 功能 Error事件
     *
     * @param error     错误类型
     * @param errorArg1 自定义
     * @param errorArg2 自定义
     */
    @Override
    public void onCameraChanged(short error, int errorArg1, int errorArg2) {
        super.onCameraChanged(error, errorArg1, errorArg2);

        // Only the error code is forwarded; message 40 runs checkCameraUpdate, which does not read
        // it.
        final Bundle args = new Bundle();
        args.putShort("errCode", error);
        sendMessage(40, args);
    }

    /**
     * 功能 会议事件监听
     *
     * @param type         事件类型
     * @param sessionId    用户id
     * @param sessionName  用户名称
     * @param seccuessful  操作是否成功
     */
    @Override
    public void onUserCancelled(int type, long sessionId, String sessionName, boolean seccuessful) {
        super.onUserCancelled(type, sessionId, sessionName, seccuessful);

        // Message 87 resyncs the waiting-users row with the current waiting count.
        sendMessage(87, new Bundle());
    }

    /**
     * The bundle is attached only when non-null; the message is obtained from and sent through the
     * same handler.
     */
    private void sendMessage(final int what, final Bundle args) {
        final Message msg = handler.obtainMessage();
        msg.what = what;
        if (args != null) {
            msg.setData(args);
        }

        handler.sendMessage(msg);
    }

    /**
     * Maps message numbers to presenter refreshes: 40 checks cameras, 85 refreshes the room type,
     * 86 applies an administrator result and 87 refreshes the waiting row; other numbers are
     * ignored.
     */
    static class MainHandler extends BaseHandler<MorePresenter> {

        MainHandler(MorePresenter ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(MorePresenter presenter, Message msg, Bundle args) {
            switch (msg.what) {
                case 40:

                    presenter.checkCameraUpdate();
                    break;

                case 85:

                    presenter.refreshRoomType();
                    break;
                case 86:

                    // Message 86 needs its bundle; without one the result is dropped.
                    if (args == null) {
                        return;
                    }

                    presenter.handleAdminChange(args.getShort("resultCode"), args.getLong("opID"), args.getBoolean("bGrant"));

                    break;
                case 87:
                    presenter.refreshJoinRoomItem();
                    break;
            }
        }

        /**
         * No cleanup is needed when the looper quits.
         */
        @Override
        protected void beforeQuitLooper(MorePresenter presenter) {
        }
    }
}
