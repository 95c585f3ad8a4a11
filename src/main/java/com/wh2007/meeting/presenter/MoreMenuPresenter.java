/*
 * Drives a meeting's "more" settings menu for the local camera. bindActivity finds the open camera
 * named by the launch intent and builds the size, frame-rate and draw-type option lists; initViews
 * then fills an adapter with rows keyed by numeric ids (17 switch, 14 draw type, 12 rotate, 1
 * size, 2 fps, 6 video), and populateItems relies on the state bindActivity set. Row clicks open
 * pickers whose choices come back through selectSize, selectFps and selectDrawType, which apply
 * them through ConfManager, save them in preferences and update the row text. Conference callbacks
 * are queued on a handler as messages 40 and 53, which rebuild the rows or apply remote video
 * settings. The switchable flag blocks repeated camera switches until a camera change or headset
 * event clears it.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.resolution.CameraRotateInfo;
import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.VideoSize;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.event.AudioChangeEvent;
import com.wh2007.meeting.event.CameraSwitchEvent;
import com.wh2007.common.event.HeadsetEvent;
import com.wh2007.meeting.listener.ConferenceListener;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.MediaListPresenter;
import com.wh2007.meeting.fileshare.view.MediaListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreMenuPresenter extends MeetingBasePresenter<MediaListView> implements MediaListPresenter, ConferenceListener {

    private MoreListRvAdapter adapter;
    /**
     * The open camera whose settings the menu edits; stays null when the launch id is -1 or no
     * open camera matches, and then only the switch row is shown.
     */
    private CameraConfig camera;
    private ArrayList<Resolution> sizeItems;
    private ArrayList<FpsItem> fpsItems;
    private ArrayList<DrawTypeItem> drawTypeItems;
    /**
     * Current frame rate, read in loadCameraSizes; stays 0 without a camera, so none of the 10 to
     * 30 fps entries is marked selected.
     */
    private int      fps;
    private MessageHandler handler = new MessageHandler(this);
    /**
     * Width and height of the selected size row; they stay -1 until loadCameraSizes picks a size,
     * which would show as "-1x-1" in the size row.
     */
    private int width = -1;
    private int height = -1;
    /**
     * True while a camera switch may be requested; switchCamera clears it after posting a switch
     * event, and rebuildMoreItems and onHeadsetReceive set it again.
     */
    private boolean switchable = true;

    @Override
    protected void bindActivity() {
        super.bindActivity();
        ConfManager confManager = ConfManager.getInstance();
        final ArrayList<CameraConfig> cameras = confManager.getCameras();
        // With no cameras at all the method stops after the toast, so the size, fps and draw-type
        // lists are never built.
        if (cameras == null || cameras.size() == 0) {
            viewProxy.showToast(getString2(R.string.pt_more_no_camer));
            viewProxy.hideLoading();
            return;
        }
        Intent intent = viewProxy.getLaunchIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the camera id is unknown and the option lists are also left unbuilt.
        if (bundle == null) {
            return;
        }
        int cameraID = bundle.getInt("bundle_key_camera_id");
        int drawType = PrefsUtils.getInt("draw_type");
        // The loop does not break, so if several open cameras share the id the last one wins.
        if (cameraID != -1) {
            ArrayList<CameraConfig> configs = confManager.getOpenCameras();
            for (int i = 0; i < configs.size(); i++) {
                int cid = configs.get(i).getCameraId();
                if (cid == cameraID) {
                    camera = configs.get(i);
                }
            }
        }

        if (null != camera) {
            loadCameraSizes(confManager);
        }
        // The fps list holds 21 entries, 10 through 30 inclusive, and marks the one equal to fps;
        // for example fps 15 marks position 5.
        fpsItems = new ArrayList<>();
        for (int i = 10; i < 31; i++) {
            if (fps == i) {
                fpsItems.add(new FpsItem(i, true));
            } else {
                fpsItems.add(new FpsItem(i, false));
            }
        }
        drawTypeItems = new ArrayList<>();
        // Draw types are listed in mode order 0, 2, 1, so a list position is not the mode value:
        // position 1 holds mode 2.
        drawTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_center_crop), 0, drawType == 0));
        drawTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_fit_center), 2, drawType == 2));
        drawTypeItems.add(new DrawTypeItem(getString2(R.string.pt_more_fit_xy), 1, drawType == 1));
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();
        // Matches the register call in initViews so the presenter stops receiving headset events
        // after unbinding.
        EventBus.getDefault().unregister(this);
        handler.quit();
    }

    /**
     * Carries conference callbacks, packed into bundles, back to the presenter: message 53 applies
     * remote video settings and message 40 rebuilds the rows after a camera change.
     */
    static class MessageHandler extends BaseHandler<MoreMenuPresenter> {

        MessageHandler(MoreMenuPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void beforeQuitLooper(MoreMenuPresenter presenter) {
        }

        @Override
        protected void handleMessage(MoreMenuPresenter presenter, Message msg, Bundle bundle) {
            switch (msg.what) {
                // Posted by onVideoSettingChanged with a 100 ms delay; the bundle keys match the
                // ones written there.
                case 53:
                    if (bundle == null) {
                        return;
                    }
                    long opID = bundle.getLong("opID");
                    long dstID = bundle.getLong("dstID");
                    byte index = bundle.getByte("index");
                    int videoSize = bundle.getInt("videoSize");
                    int fps = bundle.getInt("fps");
                    presenter.handleCameraChange(opID, dstID, index, videoSize, fps);
                    break;
                // Posted by onCameraChanged; the error code is passed on but rebuildMoreItems does
                // not act on it.
                case 40:
                    if (bundle == null) {
                        return;
                    }
                    short errCode = bundle.getShort("errCode");
                    presenter.rebuildMoreItems(errCode);
                    break;
            }
        }
    }

    @Override
    protected void initViews() {
        // The adapter must exist before populateItems adds rows and setupListeners attaches to it.
        adapter = new MoreListRvAdapter(viewProxy.getContext());
        viewProxy.setMediaAdapter(adapter);
        EventBus.getDefault().register(this);
        ConfManager confManager = ConfManager.getInstance();
        // Previews the local user's frame buffer at index 0 alongside the user's nickname.
        viewProxy.showMediaItem(confManager.getFrameBuffer(confManager.getLocalUserId(), (byte) 0), confManager.getNickName());
        populateItems();
        setupListeners();
    }

    private void setupListeners() {
        // The check listener acts only on the video row (id 6), toggling the own video the same
        // way a click does.
        adapter.setOnItemCheckListener(new MoreListRvAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(BaseRvAdapter.BaseRvHolder holder, int position) {
                if (viewProxy.isQuickClick()) {
                    return;
                }
                MoreItem item = adapter.getItems().get(position);
                // A row whose isEnable flag is true is skipped, here and in the click listener.
                if (item.isEnable()) {
                    return;
                }
                int id = item.getId();
                if (id == 6) {
                    toggleVideo();
                }
            }
        });
        adapter.setOnItemClickListener(new BaseRvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRvAdapter.BaseRvHolder holder, int position) {
                if (viewProxy.isQuickClick()) {
                    return;
                }
                MoreItem item = adapter.getItems().get(position);
                int type = item.getType();
                // Rows of type 1 are ignored on click.
                if (type == 1) {
                    return;
                }
                if (item.isEnable()) {
                    return;
                }
                int id = item.getId();
                // Maps row ids to actions; the size, fps and draw-type rows open pickers
                // preselected at the current choice.
                switch (id) {
                    case 17:
                        switchCamera(item);
                        break;
                    case 14:
                        viewProxy.showAudioList(drawTypeItems, selectedDrawTypeIndex());
                        break;
                    case 12:
                        rotateCamera();
                        break;
                    case 1:
                        // sizeItems is null when no camera was found in bindActivity, so the size
                        // picker is not shown then.
                        if (sizeItems != null) {
                            viewProxy.showVideoList(sizeItems, selectedSizeIndex());
                        }
                        break;
                    case 2:
                        viewProxy.showImageList(fpsItems, selectedFpsIndex());
                        break;
                    case 6:
                        toggleVideo();
                        break;
                }
            }
        });
    }

    /**
     * Re-shows the draw-type picker with its current selection, for example after selectDrawType.
     */
    public void refreshDrawTypes() {
        viewProxy.showAudioList(drawTypeItems, selectedDrawTypeIndex());
    }

    /**
     * Linear scan for the first selected entry; -1 means none is selected, which populateItems and
     * rebuildMoreItems turn into position 0.
     */
    private int selectedDrawTypeIndex() {
        for (int i = 0; i < drawTypeItems.size(); i++) {
            if (drawTypeItems.get(i).isIsSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan over the fps list; -1 when fps matched no value from 10 to 30.
     */
    private int selectedFpsIndex() {
        for (int i = 0; i < fpsItems.size(); i++) {
            if (fpsItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan over the size list; it requires sizeItems to have been built by loadCameraSizes.
     */
    private int selectedSizeIndex() {
        for (int i = 0; i < sizeItems.size(); i++) {
            if (sizeItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    public void refreshFpsList() {
        viewProxy.showImageList(fpsItems, selectedFpsIndex());
    }

    public void refreshSizeList() {
        viewProxy.showVideoList(sizeItems, selectedSizeIndex());
    }

    /**
     * Works on the first open camera, not on the camera field, and turns it a further 90 degrees
     * each call.
     */
    public void rotateCamera() {
        ConfManager manager = ConfManager.getInstance();
        ArrayList<CameraConfig> configs = manager.getOpenCameras();
        if (configs.size() == 0) {
            return;
        }
        int cameraID = configs.get(0).getCameraId();
        int cameraType = configs.get(0).getCameraType();
        // The key joins camera id and type as text, e.g. id 1 and type 0 give "10"; populateItems
        // and rebuildMoreItems read the saved angle with the same key.
        String key = String.valueOf(cameraID) + cameraType;
        CameraRotateInfo info = (CameraRotateInfo) PrefsUtils.getObject(key);
        if (info == null) {
            info = new CameraRotateInfo();
        }
        info.setCameraID(cameraID);
        info.setCameraType(cameraType);
        // The new angle is the camera's current data angle plus 90, wrapped below 360: 270 gives 0
        // and 300 gives 30.
        int old = configs.get(0).getDataAngle();
        int angle = old + 90;
        angle = angle >= 360 ? angle % 360 : angle;
        info.setBaseRotate(angle);
        // The angle is applied to the camera first, then saved in the per-camera info, the global
        // "camera_rotate" value and the key list.
        manager.setTriple(cameraID, cameraType, angle);
        PrefsUtils.putObject(key, info);
        PrefsUtils.putInt("camera_rotate", angle);
        saveRotateKey(key);
        // The rotate row shows the new angle, as populateItems and rebuildMoreItems do.
        updateItemValue(12, angle + "°");
    }

    public void toggleVideo() {
        ConfManager manager = ConfManager.getInstance();
        boolean enable = false;
        int level = manager.getVideoState();
        // Level 0 turns the own video on (1); any other level turns it off (0). The id 6 rows are
        // marked open to match.
        if (level == 0) {
            enable = true;
            manager.selectItem(1);
        } else {
            manager.selectItem(0);
        }
        // Every video row (id 6) is updated, so the switch state shown matches the new level.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int id = adapter.getItems().get(i).getId();
            if (id == 6) {
                adapter.getItems().get(i).setIsOpen(enable);
            }
        }
        // Other subscribers learn of the change through the event; the adapter is then fully
        // redrawn.
        EventBus.getDefault().post(new AudioChangeEvent());
        adapter.notifyDataSetChanged();
    }

    private void rebuildMoreItems(short errCode) {
        // A camera change callback ends any pending switch, so switching is allowed again.
        switchable = true;
        ArrayList<CameraConfig> configs = ConfManager.getInstance().getOpenCameras();
        if (configs == null || configs.size() == 0) {
            return;
        }
        // The menu now edits the first open camera, whichever one the switch opened.
        camera = configs.get(0);
        // Two or more rows means the full menu is already shown, so only the camera and the switch
        // flag are refreshed; fewer means only the switch row from populateItems exists and the
        // rest is appended.
        if (adapter.getItems().size() >= 2) {
            return;
        }
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int id = adapter.getItems().get(i).getId();
            if (17 == id) {
                // The switch row loses its bottom line setting once rows are added below it.
                adapter.getItems().get(i).setNeedButtonLine(0);
                adapter.notifyItemChanged(i);
                break;
            }
        }
        ConfManager confManager = ConfManager.getInstance();
        // Sizes and fps must be reloaded for the new camera before the rows that display them are
        // built.
        loadCameraSizes(confManager);
        int level = confManager.getVideoState();
        MoreItem item;
        item = new MoreItem(14,
                R.drawable.ic_fill_style,
                getString2(R.string.pt_more_draw_type), drawTypeItems.get((selectedDrawTypeIndex() == -1 ? 0 : selectedDrawTypeIndex())).getName(),
                R.drawable.ic_go, false);
        adapter.addItem(item);
        int cameraID = camera.getCameraId();
        int cameraType = camera.getCameraType();
        CameraRotateInfo info = (CameraRotateInfo) PrefsUtils.getObject(String.valueOf(cameraID) + cameraType);
        // Without a saved rotation this row shows "0°", while populateItems shows a string
        // resource in the same case.
        String rotate = info != null ? info.getBaseRotate() + "°" : "0°";
        item = new MoreItem(12,
                R.drawable.ic_camera_calibration, getString2(R.string.pt_more_local_camera_fix), rotate,
                R.drawable.ic_go, false);
        adapter.addItem(item);
        adapter.addItem(new MoreItem(1,
                R.drawable.ic_resolving_power, getString2(R.string.xml_more_resolving_power), width + "x" + height,
                R.drawable.ic_go, false));
        adapter.addItem(new MoreItem(2,
                R.drawable.ic_frame_rate, getString2(R.string.xml_more_frame_rate), String.valueOf(fps),
                R.drawable.ic_go, false));
        // The video row shows open when the video level is not 0, matching toggleVideo's rule.
        item = new MoreItem(1, 6, R.drawable.ic_video_black,
                getString2(R.string.xml_more_video), level != 0,
                R.color.common_base_inverse_text, false, 8, 8);
        adapter.addItem(item);
    }

    /**
     * Takes a list position, not a mode; selecting the already selected entry returns early
     * without saving anything.
     */
    public void selectDrawType(int posititon) {
        if (drawTypeItems.get(posititon).isIsSelect()) {
            return;
        }
        for (int i = 0; i < drawTypeItems.size(); i++) {
            drawTypeItems.get(i).setIsSelect(false);
        }
        final DrawTypeItem item = drawTypeItems.get(posititon);
        drawTypeItems.get(posititon).setIsSelect(true);
        // The mode is applied through WHMediaLayout's static setter and saved under "draw_type",
        // which bindActivity reads to preselect it next time.
        WHMediaLayout.setGlobalDrawVideoType(item.getMode());
        PrefsUtils.putInt("draw_type", item.getMode());
        updateItemValue(14, item.getName());
    }

    public boolean selectFps(int position) {
        FpsItem item = fpsItems.get(position);
        final int primFps = item.getFps();
        // The frame rate goes to ConfManager first; on a nonzero code the error is shown and the
        // selection is left unchanged.
        int code = ConfManager.getInstance().setFps(camera.getCameraId(), camera.getCameraType(), primFps);
        if (code != 0) {
            viewProxy.showError(ErrorMessages.getErrorMessage((short) code));
            return false;
        }
        // The fps field changes only when a new entry is chosen, but the row text and the saved
        // "camera_fps" are written either way.
        if (!fpsItems.get(position).isSelect()) {
            for (int i = 0; i < fpsItems.size(); i++) {
                fpsItems.get(i).setIsSelect(false);
            }
            fpsItems.get(position).setIsSelect(true);
            fps = fpsItems.get(position).getFps();
        }
        updateItemValue(2, fps + "");
        PrefsUtils.putInt("camera_fps", primFps);
        return true;
    }

    /**
     * A 1920-wide row is applied through the row before it, but the display and width/height
     * follow the row actually picked. For example, choosing a 1920 row shows "1920x…" while the
     * previous row's size code goes to the conference manager. A 1920 row at position 0 has no row
     * before it and is applied itself.
     */
    public boolean selectSize(int position) {
        // copy is the row whose size code is sent; it equals the chosen row unless the chosen row
        // is 1920 wide and not first.
        Resolution resolution = sizeItems.get(position);
        int w = resolution.getWidth();
        Resolution copy = resolution;
        // a 1920-wide size is applied as the size before it and saved as 7
        if (w == 1920 && position > 0) {
            copy = sizeItems.get(position - 1);
        }
        int primSize = copy.getSize();
        int code = ConfManager.getInstance().setVideoSize(camera.getCameraId(), camera.getCameraType(), primSize);
        // On failure the previous selection and the width and height stay as they were.
        if (code != 0) {
            viewProxy.showError(ErrorMessages.getErrorMessage((short) code));
            return false;
        }
        // Reselecting the current row skips the selection update but still saves the size
        // preference below.
        if (!resolution.isSelect()) {
            for (int i = 0; i < sizeItems.size(); i++) {
                sizeItems.get(i).setIsSelect(false);
            }
            resolution.setIsSelect(true);
            width = resolution.getWidth();
            height = resolution.getHeight();
            updateItemValue(1, resolution.getWidth() + "x" + resolution.getHeight());
        }
        if (w == 1920) {
            PrefsUtils.putInt("camera_size", 7);
        } else {
            PrefsUtils.putInt("camera_size", copy.getSize());
        }
        return true;
    }

    private void loadCameraSizes(ConfManager confManager) {
        // The frame rate and the supported size codes both come from ConfManager for this camera.
        fps = confManager.getIntPairA(camera.getCameraId(), camera.getCameraType());
        sizeItems = new ArrayList<>();
        List<Integer> list = confManager.getIntList(camera.getCameraId(), camera.getCameraType());
        // The saved "camera_size" code is mapped to a VideoSize, and each supported size with the
        // same width and height is marked selected.
        VideoSize current = VideoSize.getWHVideoSize(PrefsUtils.getInt("camera_size"));
        for (int i = 0; i < list.size(); i++) {
            VideoSize temp = VideoSize.getWHVideoSize(list.get(i));
            // Size codes with no VideoSize mapping get no row, so list and row positions can
            // differ.
            if (temp == null) {
                continue;
            }
            if (current.width == temp.width && current.height == temp.height) {
                sizeItems.add(new Resolution(temp, true));
                // If several rows match, all are marked and width and height come from the last
                // one.
                width = temp.width;
                height = temp.height;
            } else {
                sizeItems.add(new Resolution(temp, false));
            }
        }
        // When nothing matched the saved size, the first row is selected and its dimensions are
        // used.
        if (!list.isEmpty() && selectedSizeIndex() == -1) {
            width = sizeItems.get(0).getWidth();
            height = sizeItems.get(0).getHeight();
            sizeItems.get(0).setIsSelect(true);
        }
    }

    /**
     * Only events whose destination is this user are acted on. The size and the fps both go to
     * the first config. A failed size change is reported, but the fps is
     * still applied.
     */
    private void handleCameraChange(long opID, long dstID, byte index, int videoSize, int fps) {
        ArrayList<CameraConfig> configs = ConfManager.getInstance().getOpenCameras();
        // Events aimed at other users, or arriving with no open camera list, are ignored.
        if (dstID == ConfManager.getInstance().getLocalUserId() && configs != null) {
            if (configs.size() <= 0) {
                return;
            }
            CameraConfig config = configs.get(0);
            VideoSize size = VideoSize.getWHVideoSize(videoSize);
            List<Integer> sizes = ConfManager.getInstance().getIntList(config.getCameraId(), config.getCameraType());
            int code;
            // a 1920-wide request is applied as the last supported size
            if (size.width == 1920 && sizes.size() > 1) {
                videoSize = sizes.get(sizes.size() - 1);
            }
            code = ConfManager.getInstance().setVideoSize(config.getCameraId(), config.getCameraType(), videoSize);
            if (code != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) code));
            }
            // As in selectSize, a 1920-wide request is saved as 7 rather than as the size code
            // applied.
            if (size.width == 1920) {
                PrefsUtils.putInt("camera_size", 7);
            } else {
                PrefsUtils.putInt("camera_size", videoSize);
            }
            // The fps is applied even if the size change above failed, and its own failure is
            // reported separately.
            if ((code = ConfManager.getInstance().setFps(config.getCameraId(), config.getCameraType(), fps)) != 0) {
                viewProxy.showError(ErrorMessages.getErrorMessage((short) code));
            }
        }
    }

    /**
     * Ignored while a previous switch is pending, since switchable is only set again by a camera
     * change or headset event.
     */
    public void switchCamera(MoreItem item) {
        if (!switchable) {
            return;
        }
        ArrayList<CameraConfig> cameras = ConfManager.getInstance().getCameras();
        ArrayList<CameraConfig> configs = ConfManager.getInstance().getOpenCameras();
        // With no camera open, the first camera's facing is shown and camera index 0 is requested.
        if (configs == null || configs.size() == 0) {
            if (cameras != null && cameras.size() != 0) {
                updateItemValue(17, MeetingFormatter.getCameraModeName(cameras.get(0).getFacing()));
                switchable = false;
                EventBus.getDefault().post(new CameraSwitchEvent(0));
            }
        } else if (cameras.size() == 1) {
            viewProxy.showError(getString2(R.string.pt_more_camera_on_other));
        } else {
            // Finds the open camera in the camera list and requests the next one cyclically: with
            // three cameras and the open one at 2, index 0 is chosen. If the open camera is not in
            // the list, nothing is posted.
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).getCameraId() == configs.get(0).getCameraId()) {
                    int index = (i + 1) % cameras.size();
                    updateItemValue(17, MeetingFormatter.getCameraModeName(cameras.get(index).getFacing()));
                    switchable = false;
                    EventBus.getDefault().post(new CameraSwitchEvent(index));
                    break;
                }
            }
        }
    }

    /**
     * Sets the value on every row with the id and then redraws the whole list.
     */
    private void updateItemValue(int id, String value) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            int itemID = adapter.getItems().get(i).getId();
            if (id == itemID) {
                adapter.getItems().get(i).setValue(value);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void populateItems() {
        MoreItem item;
        ConfManager confManager = ConfManager.getInstance();
        int level = confManager.getVideoState();
        // With a camera, six rows are added in the order switch, draw type, rotate, size, fps,
        // video; the draw-type row falls back to the first entry when none is selected.
        if (camera != null) {
            item = new MoreItem(17,
                    R.drawable.ic_more_camera_swich, getString2(R.string.xml_more_camera_switch),
                    MeetingFormatter.getCameraModeName(camera.getFacing()),
                    R.drawable.ic_go, false, 0, 0);
            adapter.addItem(item);
            item = new MoreItem(14,
                    R.drawable.ic_fill_style,
                    getString2(R.string.pt_more_draw_type),
                    drawTypeItems.get((selectedDrawTypeIndex() == -1 ? 0 : selectedDrawTypeIndex())).getName(),
                    R.drawable.ic_go, false);
            adapter.addItem(item);
            int cameraID = camera.getCameraId();
            int cameraType = camera.getCameraType();
            CameraRotateInfo rotateInfo = (CameraRotateInfo) PrefsUtils.getObject(String.valueOf(cameraID) + cameraType);
            String rotate;
            if (rotateInfo != null) {
                rotate = rotateInfo.getBaseRotate() + "°";
            } else {
                // Without a saved rotation for this camera, a string resource is shown instead of
                // an angle.
                rotate = getString2(R.string.xml_more_camera_rotate);
            }
            item = new MoreItem(12,
                    R.drawable.ic_camera_calibration, getString2(R.string.pt_more_local_camera_fix), rotate,
                    R.drawable.ic_go, false);
            adapter.addItem(item);
            adapter.addItem(new MoreItem(1,
                    R.drawable.ic_resolving_power, getString2(R.string.xml_more_resolving_power), width + "x" + height,
                    R.drawable.ic_go, false));
            adapter.addItem(new MoreItem(2,
                    R.drawable.ic_frame_rate, getString2(R.string.xml_more_frame_rate), String.valueOf(fps),
                    R.drawable.ic_go, false));
            item = new MoreItem(1, 6, R.drawable.ic_video_black,
                    getString2(R.string.xml_more_video), level != 0,
                    R.color.common_base_inverse_text, false, 8, 8);
            adapter.addItem(item);
        } else {
            // Without a camera only the switch row is added; rebuildMoreItems appends the rest
            // once a camera opens.
            item = new MoreItem(17,
                    R.drawable.ic_more_camera_swich, getString2(R.string.xml_more_camera_switch),
                    MeetingFormatter.getCameraModeName(0),
                    R.drawable.ic_go, false, 8, 8);
            adapter.addItem(item);
        }
    }

    // keeps the list of camera keys that have a saved base rotation
    private void saveRotateKey(String key) {
        List<String> keys = (List<String>) PrefsUtils.getObject("base_rotate_keys");
        if (keys == null) {
            keys = new ArrayList<>();
            keys.add(key);
            PrefsUtils.putObject("base_rotate_keys", keys);
            return;
        }
        // A key already in the list is not added again, so the list holds each camera key once and
        // is written only when it grows.
        for (String k : keys) {
            if (k.equals(key)) {
                return;
            }
        }
        keys.add(key);
        PrefsUtils.putObject("base_rotate_keys", keys);
    }

    @Override
    public void onCameraChanged(short errCode, int wParam, int lParam) {
        super.onCameraChanged(errCode, wParam, lParam);
        // The rebuild is deferred to the handler as message 40 rather than done inside the
        // callback.
        Bundle bundle = new Bundle();
        bundle.putShort("errCode", errCode);
        sendMessage(40, bundle);
    }

    @Override
    public void onVideoSettingChanged(long opID, long dstID, byte index, int videoSize, int fps) {
        super.onVideoSettingChanged(opID, dstID, index, videoSize, fps);
        // The bundle comes from the handler, and the message is posted 100 ms later as message 53
        // for handleCameraChange.
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("dstID", dstID);
        bundle.putByte("index", index);
        bundle.putLong("opID", opID);
        bundle.putInt("videoSize", videoSize);
        bundle.putInt("fps", fps);
        sendMessageDelayed(53, bundle, 100);
    }

    /**
     * Delivered on the main thread; any non-null headset event allows camera switching again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetReceive(HeadsetEvent event) {
        if (event == null) {
            return;
        }
        switchable = true;
    }

    /**
     * Data is attached only when a bundle is given; both callbacks pass one, and handleMessage
     * ignores messages 40 and 53 that arrive without a bundle.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    /**
     * Same as sendMessage but delivered after delayMillis.
     */
    private void sendMessageDelayed(int what, Bundle bundle, long delayMillis) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        handler.sendMessageDelayed(msg, delayMillis);
    }
}
