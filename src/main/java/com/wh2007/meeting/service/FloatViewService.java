/*
 * Runs the floating screen-marking overlay for a shared-screen session as a bound service: a
 * draggable control panel window and, while marking, a full-screen canvas window holding a
 * MarkView. The panel shows one of three layouts (start button, collapsed bar, full tool menu);
 * setLayoutId swaps it, and addCanvasView and removeCanvasView create and drop the canvas,
 * carrying its draw list and paint settings from one canvas to the next. isSharer, true when the
 * local user owns the share, decides what the start and stop buttons do and how marks are routed
 * to ConfManager or drawn locally. A task scheduled on TaskScheduler compares the screen
 * orientation and posts a message whose handling rebuilds both windows.
 */
package com.wh2007.meeting.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wh2007.base.util.thread.TaskScheduler;
import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.callback.MarkEventListener;
import com.wh2007.meeting.ui.widgets.BackFrameLayout;
import com.wh2007.meeting.ui.widgets.FloatView;
import com.wh2007.mvp.config.FileUtils;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.scrshare.mark.MarkMoveInfo;
import com.wh2007.scrshare.mark.MarkView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public class FloatViewService extends Service implements FloatView.OnViewMoveListener, MarkEventListener, FloatView.OnInsideViewClickListener, BackFrameLayout.OnBackPressListener, SeekBar.OnSeekBarChangeListener, MarkView.OnDrawViewListener {
    /**
     * Forwards messages to the host service, so the orientation task asks for a rebuild through
     * this handler rather than touching the windows from inside the scheduled task.
     */
    private static class ServiceHandler extends BaseHandler<FloatViewService> {
        public ServiceHandler(FloatViewService host) {
            super(host);
        }

        @Override
        protected void handleMessage(FloatViewService host, Message msg, Bundle extras) {
            switch (msg.what) {
                // the only message handled
                case MSG_WHAT_ROTATION_CHANGED:
                    host.refreshLayout();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(FloatViewService host) {

        }
    }

    /**
     * API handed to clients that bind to the service; every method works on the same windows and
     * fields that the panel buttons change.
     */
    public class LocalBinder extends Binder {
        /**
         * 隐藏
         */
        public void dismissViews() {
            // The sharer keeps its windows; only a non-sharer's canvas and panel are removed,
            // leaving no panel shown because layout id 0 inflates nothing.
            if (isSharer) {
                return;
            }

            removeCanvasView();
            setLayoutId(0);
        }

        /**
         * Order matters: addCanvasView calls setLayoutId(0), which removes any panel, so the
         * collapsed bar must be shown after the canvas or it would be torn down again.
         */
        public void startMarking() {
            addCanvasView();
            showIncLayout();
        }

        public void showMarkMenu() {
            showMarkLayout();
        }

        /**
         * Shows the start panel only when no panel window exists; showMarkLayout also removes the
         * canvas, so an existing panel is never reset here.
         */
        public void ensureMarkLayout() {
            if (isSharer) {
                return;
            }

            if (floatView == null) {
                showMarkLayout();
            }
        }

        /**
         * The mark is drawn only when a MarkView has been created and the local user is the
         * sharer; otherwise it is dropped without being queued.
         */
        public void submitMark(long id, MarkMoveInfo info) {
            if (markView == null) {
                return;
            }

            if (isSharer) {
                drawMark(id, info);
            }
        }

        /**
         * The offset goes straight to the MarkView; before any canvas has been created the call
         * has no effect.
         */
        public void setCanvasOffset(long x, long y) {
            if (markView == null) {
                return;
            }
            markView.setCanvasOffset(x, y);
        }
    }
    private LocalBinder binder;

    /**
     * Message code posted by the orientation task and handled by ServiceHandler.
     */
    private static final int MSG_WHAT_ROTATION_CHANGED = 0x40;

    private WHApp app;
    /**
     * Draw list taken from the last removed MarkView; addCanvasView empties it and hands the same
     * list object to the next MarkView.
     */
    private List<MarkMoveInfo> pendingMarks;

    /**
     * Both ids are read once in initService; isSharer is derived by comparing them.
     */
    private long localUserId;
    private long sharerUserId;

    /**
     * 是否是分享者
     */
    private boolean isSharer;
    /**
     * Time of the last accepted save click, used by isClickAllowed; 0 means no click has been
     * accepted yet.
     */
    private long lastClickTime;

    private Toast toast;

    /**
     * Set in initService and then read and written by the scheduled orientation task, so it is
     * volatile to keep writes visible across threads.
     */
    private volatile int lastOrientation;
    private ServiceHandler handler;
    private ScheduledFuture orientationCheckTask;

    /**
     * Full-screen overlay that holds the MarkView; null whenever no canvas window is attached.
     */
    private BackFrameLayout canvasLayout;
    private MarkView markView;

    private WindowManager windowManager;

    /**
     * Shared by every panel window and moved by onMove, so a newly inflated panel appears where
     * the previous one was dragged to.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Layout resource of the panel now shown, or 0 when none is; refreshLayout reads it to rebuild
     * the same panel.
     */
    private int layoutId;
    private FloatView floatView;

    /**
     * These references are only valid while the full menu layout is shown; releaseMenuViews drops
     * them whenever the panel changes.
     */
    private LinearLayout penLayout;
    private LinearLayout lightPenLayout;
    private LinearLayout lineLayout;
    private LinearLayout eraserLayout;
    private View colorView;
    private SeekBar widthSeekBar;
    private TextView widthText;

    /**
     * Paint settings saved from the last removed MarkView and re-applied to the next one in
     * addCanvasView.
     */
    private MarkView.PaintParams paintParams;

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
        toast = null;
    }

    /**
     * Order matters: windowManager must exist before initLayoutParams reads the display height and
     * before showMarkLayout adds a window. If the app or ConfManager instance is missing, the
     * method returns early and later fields such as the handler and the task stay unset.
     */
    private void initService() {
        app = WHApp.getInstance();
        if (app == null) {
            return;
        }

        binder = new LocalBinder();

        windowManager = (WindowManager) app.getApplicationContext().getSystemService(WINDOW_SERVICE);

        lastOrientation = app.getResources().getConfiguration().orientation;

        ConfManager conf = ConfManager.getInstance();
        if (conf == null) {
            return;
        }

        localUserId = conf.getLocalUserId();
        sharerUserId = conf.getShareOwnerId();
        // For example, local id 42 and share owner id 42 make this device the sharer; owner id 7
        // makes it a viewer.
        isSharer = localUserId == sharerUserId;
        initLayoutParams();

        // 初始显示
        showMarkLayout();

        // The handler is created before the task is scheduled because the task posts to it.
        handler = new ServiceHandler(this);
        orientationCheckTask = TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (null == app) {
                    return;
                }

                int now = app.getResources().getConfiguration().orientation;
                // lastOrientation is updated after posting, so each change of orientation posts
                // one message and a repeated reading of the same value posts nothing.
                if (lastOrientation != now) {
                    handler.sendEmptyMessage(MSG_WHAT_ROTATION_CHANGED);
                    lastOrientation = now;
                }
            }
        }, 100L);
    }

    /**
     * Drains the saved draw list: null entries are dropped, and for the sharer every other entry
     * is passed to sendMark before removal. The list is empty afterwards whatever the role.
     */
    private void flushPendingMarks() {
        if (null == pendingMarks) {
            return;
        }

        Iterator<MarkMoveInfo> iter = pendingMarks.iterator();
        MarkMoveInfo info;
        while (iter.hasNext()) {
            info = iter.next();
            if (null == info) {
                iter.remove();
            }
            else {
                if (isSharer) {
                    sendMark(info);
                }

                iter.remove();
            }
        }
    }

    /**
     * Rebuilds both windows after a rotation so freshly inflated layouts pick up the new
     * orientation. The id is read first because removeCanvasView, addCanvasView and setLayoutId
     * all reset layoutId along the way.
     */
    private void refreshLayout() {
        int id = layoutId;
        if (null != canvasLayout) {
            removeCanvasView();
            flushPendingMarks();
            addCanvasView();
        }

        // setLayoutId inflates the panel once; the switch then calls the matching show method,
        // which inflates it again and attaches listeners and inside views. Case layout_float_mark
        // also removes the canvas that was just re-added.
        setLayoutId(id); // 更新为相同view的新布局
        switch (id) {
            case R.layout.layout_float_mark_menu: {
                showMenuLayout();
                break;
            }

            case R.layout.layout_float_mark_inc: {
                showIncLayout();
                break;
            }

            case R.layout.layout_float_mark: {
                showMarkLayout();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Syncs the full menu with the MarkView: it selects the pen tool, sets the seek bar to twice
     * the draw width (width 3 gives progress 6), writes the width label and picks the color
     * swatch.
     */
    private void updatePenWidthUi() {
        if (null == markView) {
            return;
        }

        if (null == floatView) {
            return;
        }

        if (null == penLayout) {
            return;
        }
        highlightTool(penLayout.getId());

        widthSeekBar.setProgress(markView.getDrawWidth() * 2);
        int width = markView.getDrawWidth();
        widthSeekBar.setProgress(width * 2);
        widthText.setText(getString(R.string.act_menu_screen_share_width) + width + getString(R.string.act_menu_screen_share_px));
        colorView.setBackgroundResource(colorToDrawable(markView.getDrawColor()));
    }

    /**
     * Stops drawing even when no canvas is attached. Before the window goes away it saves the
     * view's draw list and current paint params, so addCanvasView can restore them on the next
     * canvas.
     */
    private void removeCanvasView() {
        if (null != markView) {
            markView.stopDrawing();
        }

        if (null == canvasLayout) {
            return;
        }

        // A previous list that is not the current view's list is emptied before the field takes
        // the current view's list.
        if (null != pendingMarks && pendingMarks != markView.getListDrawMove()) {
            pendingMarks.clear();
        }
        pendingMarks = markView.getListDrawMove();
        paintParams = markView.getCurrentPaintParams();

        // Detaches the back listener so the removed layout can no longer call onBackPressed.
        canvasLayout.setOnBackPressListener(null);
        if (null == windowManager) {
            return;
        }

        // removeViewImmediate throws IllegalArgumentException when the view is not attached; that
        // case is ignored and canvasLayout is cleared in every case.
        try {
            windowManager.removeViewImmediate(canvasLayout);
        }
        catch (IllegalArgumentException ignore) {

        }
        finally {
            canvasLayout = null;
        }
    }

    /**
     * Drops the cached menu views and unhooks the seek bar listener, so a panel that has been
     * swapped out no longer drives width changes.
     */
    private void releaseMenuViews() {
        if (null != widthSeekBar) {
            widthSeekBar.setOnSeekBarChangeListener(null);
            widthSeekBar = null;
        }

        penLayout = null;
        lightPenLayout = null;
        eraserLayout = null;
        colorView = null;
        widthText = null;
    }

    /**
     * Pauses capture on the conference manager; used when the sharer ends marking.
     */
    private void stopMarkSession() {
        ConfManager conf = ConfManager.getInstance();
        conf.pauseCapture();
    }

    /**
     * Run when a non-sharer presses start: it calls stopCapture on the conference manager, and
     * does nothing if the app or the manager instance is missing.
     */
    private void requestMarkStart() {
        if (null == app) {
            return;
        }

        ConfManager conf = ConfManager.getInstance();
        if (conf == null) {
            return;
        }

        ArrayList<Long> userList = new ArrayList<>();
        userList.add(sharerUserId);

        conf.stopCapture();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles taps on the panel's registered inside views. Color buttons pass ARGB values, with 0
     * for black. The tool buttons set drawing tool 2 for the eraser, or drawing tool 0 with pen
     * types 3, 0 and 2 for the light pen, line and pen.
     */
    @Override
    public void onClick(View v) {
        ConfManager conf = ConfManager.getInstance();
        switch (v.getId()) {
            case R.id.rl_red: {
                applyColor(Color.RED);
                break;
            }

            case R.id.rl_orange: {
                applyColor(0xFFFFA500);
                break;
            }

            case R.id.rl_yellow: {
                applyColor(Color.YELLOW);
                break;
            }

            case R.id.rl_green: {
                applyColor(0xFF008000);
                break;
            }

            case R.id.rl_blue: {
                applyColor(Color.BLUE);
                break;
            }

            case R.id.rl_purple: {
                applyColor(0xFF4B0082);
                break;
            }

            case R.id.rl_black: {
                applyColor(0);
                break;
            }

            case R.id.ll_eraser: {
                highlightTool(v.getId());

                if (null == markView) {
                    break;
                }
                markView.setDrawingTool(2);

                break;
            }

            case R.id.ll_light_pen: {
                highlightTool(v.getId());

                if (null == markView) {
                    break;
                }

                markView.setDrawingTool(0);
                markView.setPenType(3);
                setPenWidth(markView.getDrawLightWidth());
                break;
            }

            case R.id.ll_line: {
                highlightTool(v.getId());

                if (null == markView) {
                    break;
                }
                markView.setDrawingTool(0);
                markView.setPenType(0);
                setPenWidth(markView.getDrawWidth());
                break;
            }

            case R.id.ll_pen: {
                highlightTool(v.getId());

                if (null == markView) {
                    break;
                }
                markView.setDrawingTool(0);
                markView.setPenType(2);
                setPenWidth(markView.getDrawWidth());
                break;
            }

            // The sharer opens the canvas, collapses the panel and enables capture; a viewer goes
            // through requestMarkStart instead.
            case R.id.ll_start_mark: {
                if (null == conf) {
                    return;
                }
                if (isSharer) {
                    addCanvasView();
                    showIncLayout();

                    conf.setCaptureEnabled(true);
                }
                else {
                    requestMarkStart();
                }

                break;
            }

            // Every role returns to the start panel, which also removes the canvas; only the
            // sharer then turns capture off and pauses it.
            case R.id.ll_stop_mark: {
                showMarkLayout();
                if (!isSharer) {
                    break;
                }

                if (null == conf) {
                    return;
                }

                conf.setCaptureEnabled(false);
                stopMarkSession();

                break;
            }

            // Throttled by isClickAllowed to one save per second. It collapses the menu, then
            // passes the mark directory and the current time in milliseconds to setPair.
            case R.id.ll_save: {
                if (!isClickAllowed()) {
                    break;
                }

                if (null == conf) {
                    return;
                }

                showIncLayout();

                String dir = getMarkDirPath();
                conf.setPair(dir, String.valueOf(System.currentTimeMillis()));


                break;
            }

            // Spread and pack toggle between the full menu and the collapsed bar.
            case R.id.ll_spread: {
                showMenuLayout();
                break;
            }

            case R.id.ll_pack: {
                showIncLayout();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    /**
     * The task is cancelled before the handler quits, so no rotation message is posted to a
     * stopped handler. Window removal errors from views that are already detached are ignored.
     */
    @Override
    public void onDestroy() {
        orientationCheckTask.cancel(true);

        handler.quit();

        try {
            setLayoutId(0);
            removeCanvasView();
            cancelToast();
        }
        catch (IllegalArgumentException ignore) {

        }

        app = null;
        binder = null;
        layoutParams = null;
        windowManager = null;
        super.onDestroy();
    }

    @Override
    public void onDrawStart() {

    }

    @Override
    public void onDrawEnd() {

    }

    @Override
    public void onDrawClear() {

    }

    /**
     * Turns seek bar progress back into a pixel width, rounding odd values up: progress 6 gives
     * width 3 and progress 7 gives width 4. It undoes the width*2 used when the bar is set.
     * fromUser is not checked, so setting the progress from code also lands here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        boolean change = (progress % 2) == 1;
        final int width = change ? ((progress / 2) + 1) : (progress / 2);
        if (null != widthText) {
            widthText.setText(getString(R.string.act_menu_screen_share_width) + width + getString(R.string.act_menu_screen_share_px));
        }

        if (null != markView) {
            // The light pen (pen type 3) takes the width as its light-pen width. Any other pen
            // takes it as the normal draw width.
            if (markView.getCurrentPaintParams().isLight()) {
                markView.setDrawLightWidth(width);
            }
            else {
                markView.setDrawWidth(width);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Clears the selection on all four tool buttons, then selects the one matching id; an unknown
     * id leaves none selected.
     */
    private void highlightTool(int id) {
        if (null != penLayout) {
            penLayout.setSelected(false);
        }

        if (null != lightPenLayout) {
            lightPenLayout.setSelected(false);
        }

        if (null != eraserLayout) {
            eraserLayout.setSelected(false);
        }

        if (null != lineLayout) {
            lineLayout.setSelected(false);
        }

        switch (id) {
            case R.id.ll_pen: {
                if (null == penLayout) {
                    return;
                }

                penLayout.setSelected(true);
                break;
            }

            case R.id.ll_light_pen: {
                if (null == lightPenLayout) {
                    return;
                }

                lightPenLayout.setSelected(true);
                break;
            }

            case R.id.ll_line: {
                if (null == lineLayout) {
                    return;
                }

                lineLayout.setSelected(true);
                break;
            }

            case R.id.ll_eraser: {
                if (null == eraserLayout) {
                    return;
                }

                eraserLayout.setSelected(true);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Updates the swatch first, then the MarkView color; the black button's 0 becomes black, and a
     * color not in the switch leaves the draw color unchanged.
     */
    private void applyColor(int color) {
        if (null != colorView) {
            colorView.setBackgroundResource(colorToDrawable(color));
        }

        if (null == markView) {
            return;
        }

        switch (color) {
            case 0: {
                markView.setDrawColor(Color.parseColor("#000000"));
                break;
            }

            case Color.YELLOW: {
                markView.setDrawColor(Color.parseColor("#FFFF00"));
                break;
            }

            case Color.BLUE: {
                markView.setDrawColor(Color.parseColor("#0000FF"));
                break;
            }

            case 0xFFFFA500: {
                markView.setDrawColor(Color.parseColor("#FFA500"));
                break;
            }

            case 0xFF008000: {
                markView.setDrawColor(Color.parseColor("#008000"));
                break;
            }

            case 0xFF4B0082: {
                markView.setDrawColor(Color.parseColor("#4B0082"));
                break;
            }

            case Color.RED: {
                markView.setDrawColor(Color.parseColor("#FF0000"));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Setting the seek bar to width*2 fires onProgressChanged if the progress actually changes,
     * and that writes the same width back to the MarkView.
     */
    private void setPenWidth(int width) {
        if (null != widthText) {
            widthText.setText(getString(R.string.act_menu_screen_share_width) + width + getString(R.string.act_menu_screen_share_px));
        }
        if (null != widthSeekBar) {
            widthSeekBar.setProgress(width * 2);
        }
    }

    /**
     * The first click is always accepted; after that a click needs more than 1000 ms since the
     * last accepted one. For example, after an accepted click at 5000, a click at 5800 is rejected
     * and one at 6001 is accepted, while rejected clicks do not move lastClickTime.
     */
    private boolean isClickAllowed() {
        if (0L == lastClickTime) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }

        long time = System.currentTimeMillis();
        if ((time - lastClickTime) > 1000) {
            lastClickTime = time;
            return true;
        }

        return false;
    }

    /**
     * Any panel is removed first, so callers must show a panel afterwards. The window type depends
     * on the Android version: an application overlay on Oreo and above, otherwise a system alert
     * or toast window. Unlike the panel, FLAG_NOT_FOCUSABLE is left out, so the canvas can receive
     * key events such as back.
     */
    private void addCanvasView() {
        setLayoutId(0);

        if (null == windowManager) {
            return;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (AndroidVersion.isOreoOrAbove()) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else {
            if (AndroidVersion.requiresRuntimePermission()) {
                if (AndroidVersion.isLegacyRom()) {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }
            else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }

        params.format = PixelFormat.TRANSPARENT;
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        if (null == app) {
            return;
        }

        canvasLayout = (BackFrameLayout) View.inflate(app.getApplicationContext(), R.layout.layout_float_canvas, null);
        windowManager.addView(canvasLayout, params);
        canvasLayout.setOnBackPressListener(this);
        markView = canvasLayout.findViewById(R.id.dv_canvas);

        markView.setOnDrawViewListener(this);

        // The saved list is emptied and handed to the new view, so the canvas starts blank.
        // Because that list is now the view's own list, the next removeCanvasView does not clear
        // it again.
        if (null != pendingMarks) {
            pendingMarks.clear();
            markView.setListDrawMove(pendingMarks);
        }

        // Restored settings always come back as drawing tool 0 with pen type 2. The stroke width
        // goes to whichever width matches the light flag, and the second width goes to the other.
        if (null != paintParams) {
            markView.setDrawingTool(0);
            markView.setPenType(2);
            markView.setDrawColor(paintParams.getColor());
            if (paintParams.isLight()) {
                markView.setDrawLightWidth((int) paintParams.getStrokeWidth());
                markView.setDrawWidth(paintParams.getSecWidth());
            }
            else {
                markView.setDrawWidth((int) paintParams.getStrokeWidth());
                markView.setDrawLightWidth(paintParams.getSecWidth());
            }
        }
    }

    /**
     * Collapsed bar with only the stop and spread buttons active; for a viewer, the ll_inc view is
     * shown selected.
     */
    private void showIncLayout() {
        setLayoutId(R.layout.layout_float_mark_inc);
        if (null == floatView) {
            return;
        }

        floatView.setOnViewMoveListener(this);
        floatView.setOnInsideViewClickListener(this);
        floatView.addInsideView(R.id.ll_stop_mark);
        floatView.addInsideView(R.id.ll_spread);
        if (!isSharer) {
            floatView.findViewById(R.id.ll_inc).setSelected(true);
        }
    }

    /**
     * The menu views are looked up only after setLayoutId, because setLayoutId releases the
     * previous references. updatePenWidthUi runs last, once those references exist.
     */
    private void showMenuLayout() {
        setLayoutId(R.layout.layout_float_mark_menu);
        if (null == floatView) {
            return;
        }

        floatView.setOnViewMoveListener(this);
        floatView.setOnInsideViewClickListener(this);
        floatView.addInsideView(R.id.ll_stop_mark);
        floatView.addInsideView(R.id.ll_pack);
        floatView.addInsideView(R.id.ll_pen);
        floatView.addInsideView(R.id.ll_light_pen);
        floatView.addInsideView(R.id.ll_line);
        floatView.addInsideView(R.id.ll_eraser);
        floatView.addInsideView(R.id.ll_save);
        floatView.addInsideView(R.id.rl_red);
        floatView.addInsideView(R.id.rl_orange);
        floatView.addInsideView(R.id.rl_yellow);
        floatView.addInsideView(R.id.rl_green);
        floatView.addInsideView(R.id.rl_blue);
        floatView.addInsideView(R.id.rl_purple);
        floatView.addInsideView(R.id.rl_black);
        if (!isSharer) {
            floatView.findViewById(R.id.ll_menu).setSelected(true);
        }

        penLayout = floatView.findViewById(R.id.ll_pen);
        lightPenLayout = floatView.findViewById(R.id.ll_light_pen);
        lineLayout = floatView.findViewById(R.id.ll_line);
        eraserLayout = floatView.findViewById(R.id.ll_eraser);
        colorView = floatView.findViewById(R.id.view_color);
        widthText = floatView.findViewById(R.id.tv_pen_width);
        widthSeekBar = floatView.findViewById(R.id.sb_pen_width);
        widthSeekBar.setOnSeekBarChangeListener(this);

        updatePenWidthUi();
    }

    /**
     * Start panel with a single start button; it also removes the canvas, so every path that
     * returns here ends marking on screen.
     */
    private void showMarkLayout() {
        setLayoutId(R.layout.layout_float_mark);
        removeCanvasView();

        if (null == floatView) {
            return;
        }

        floatView.setOnViewMoveListener(this);
        floatView.setOnInsideViewClickListener(this);
        floatView.addInsideView(R.id.ll_start_mark);
        if (!isSharer) {
            floatView.findViewById(R.id.ll_start_mark).setSelected(true);
        }
    }

    /**
     * Builds the params used by every panel window. FLAG_NOT_FOCUSABLE keeps the panel from taking
     * key focus, and gravity START|TOP makes x and y absolute offsets. For example, a 1920 px
     * display at density 3 gives y = 1920 - 450 = 1470. windowManager must already be set.
     */
    private void initLayoutParams() {
        if (null == app) {
            return;
        }

        layoutParams = new WindowManager.LayoutParams();
        if (AndroidVersion.isOreoOrAbove()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else {
            if (AndroidVersion.requiresRuntimePermission()) {
                if (AndroidVersion.isLegacyRom()) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            }
            else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }

        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = windowManager.getDefaultDisplay().getHeight() - DensityUtils.dpToPx(app, 150.0F);
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * layoutId drops to 0 first and only takes the new id once inflation goes ahead, so an early
     * return leaves it at 0. The old panel's inside views and listeners are cleared before it is
     * removed, and an id of 0 or less means no panel. The inflated root must be a FloatView, or
     * the cast fails.
     */
    private void setLayoutId(int id) {
        layoutId = 0;

        releaseMenuViews();

        if (null == windowManager) {
            return;
        }

        if (null != floatView) {
            floatView.clearInsideViews();
            floatView.setOnInsideViewClickListener(null);
            floatView.setOnViewMoveListener(null);

            try {
                windowManager.removeViewImmediate(floatView);
            }
            catch (IllegalArgumentException ignore) {

            }
            floatView = null;
        }

        if (id <= 0) {
            return;
        }

        if (null == app) {
            return;
        }

        layoutId = id;
        floatView = (FloatView) View.inflate(app.getApplicationContext(), id, null);
        windowManager.addView(floatView, layoutParams);
    }

    /**
     * Adds the drag offsets to the shared params; the compound assignment truncates the float, so
     * x 100 plus an offset of 12.7 gives 112.
     */
    @Override
    public void onMove(View view, float rawOffsetX, float rawOffsetY) {
        if (null == windowManager) {
            return;
        }

        layoutParams.x += rawOffsetX;
        layoutParams.y += rawOffsetY;
        windowManager.updateViewLayout(view, layoutParams);
    }

    /**
     * Drops marks whose drawing tool is outside 0 to 3 or that carry no paint. Tools 0 and 2 both
     * reach ConfManager.updateMark, through persistMark and saveMark; tools 1 and 3 pass the
     * checks but are not forwarded.
     */
    private void dispatchMark(MarkMoveInfo info) {
        Object draw = info.getDrawingPath();
        int drawingType = info.getDrawingTool();
        if (drawingType < 0 || drawingType > 3) {
            // 丢掉干扰数据
            return;
        }

        if (info.getPaint() == null) {
            //丢掉干扰数据
            return;
        }

        switch (drawingType) {
            case 0: {
                persistMark(info);
                break;
            }

            case 2: {
                saveMark(info);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Joins the storage root, a slash if the root lacks one, the OEM id and "/mark/". For example,
     * root "/sdcard" gives "/sdcard/<oem id>/mark/". Returns null when there is no storage root.
     */
    public String getMarkDirPath() {
        String address = FileUtils.getStorageRoot();
        if (address != null) {
            if (address.charAt(address.length() - 1) != '/') {
                address = address + "/";
            }
            address += OemConfig.getOemId() + "/mark/";
            return address;
        }

        return null;
    }

    /**
     * Stamps every locally drawn mark with the local user id; the sharer keeps its own marks on
     * the canvas, and only a viewer's marks are dispatched to the conference.
     */
    @Override
    public void onMarkDrawn(MarkMoveInfo info) {
        info.setUserID(localUserId);

        info.getEndX();
        info.getEndY();

        if (isSharer) {
            return;
        }

        dispatchMark(info);
    }

    /**
     * The sharer skips marks carrying its own user id; for a viewer, every mark is forwarded to
     * addMark.
     */
    private void sendMark(MarkMoveInfo info) {
        ConfManager conf = ConfManager.getInstance();
        if (null == conf) {
            return;
        }

        if (isSharer) {
            if (info.getUserID() == localUserId) {
                // 过滤掉自己的标注
                return;
            }

            long uid = info.getUserID();
        }

        conf.addMark(info);
    }

    /**
     * Sends the mark through ConfManager.updateMark; it is a no-op when the app or manager
     * instance is missing.
     */
    private void saveMark(MarkMoveInfo info) {
        if (null == app) {
            return;
        }

        ConfManager conf = ConfManager.getInstance();
        if (null == conf) {
            return;
        }

        conf.updateMark(info);
    }

    private void addMarkToView(MarkMoveInfo info) {
        if (null == markView) {
            return;
        }

        markView.addDrawMove(info);
    }

    /**
     * Passes the negated screen origin of the canvas to fixPath before drawing, so a canvas at (0,
     * 72) gives (0, -72). Tools 0 and 2 are added to the view and other tools are ignored.
     */
    private void drawMark(long id, MarkMoveInfo info) {
        if (null == markView) {
            return;
        }

        if (null == canvasLayout) {
            return;
        }

        int[] xy = new int[2];
        xy[0] = 0;
        xy[1] = 0;
        canvasLayout.getLocationOnScreen(xy);
        int y = xy[1];
        info.fixPath(-xy[0], -xy[1]);

        int drawingType = info.getDrawingTool();
        switch (drawingType) {
            case 0: {
                drawLocalMark(info);
                break;
            }

            case 2: {
                addMarkToView(info);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Back on the canvas works like the stop button: the start panel returns and the canvas is
     * removed, and the sharer also disables and pauses capture.
     */
    @Override
    public void onBackPressed() {
        showMarkLayout();
        if (!isSharer) {
            return;
        }

        if (null == app) {
            return;
        }

        ConfManager conf = ConfManager.getInstance();
        if (null == conf) {
            return;
        }

        conf.setCaptureEnabled(false);
        stopMarkSession();
    }

    private void drawLocalMark(MarkMoveInfo info) {
        if (null == markView) {
            return;
        }

        markView.addDrawMove(info);
    }

    /**
     * Incoming marks go through sendMark, which applies the sharer's own-mark filter.
     */
    @Override
    public void onRemoteMark(MarkMoveInfo info) {
        sendMark(info);
    }

    /**
     * Same path as saveMark: updateMark on the conference manager, skipped when the app or manager
     * instance is missing.
     */
    private void persistMark(MarkMoveInfo info) {
        if (null == app) {
            return;
        }

        ConfManager conf = ConfManager.getInstance();
        if (null == conf) {
            return;
        }

        conf.updateMark(info);
    }

    /**
     * 0 (the black button) and the black draw color stand for black here. Colors not listed fall
     * back to the red swatch.
     */
    private int colorToDrawable(int color) {
        int re;

        switch (color) {
            case 0:
            case Color.BLACK: {
                re = R.drawable.shape_round_black;
                break;
            }

            case Color.YELLOW: {
                re = R.drawable.shape_round_yellow;
                break;
            }

            case Color.BLUE: {
                re = R.drawable.shape_round_blue;
                break;
            }

            case 0xFFFFA500: {
                re = R.drawable.shape_round_orange;
                break;
            }

            case 0xFF008000: {
                re = R.drawable.shape_round_green;
                break;
            }

            case 0xFF4B0082: {
                re = R.drawable.shape_round_purple;
                break;
            }

            case Color.RED: {
                re = R.drawable.shape_round_red;
                break;
            }

            default: {
                re = R.drawable.shape_round_red;
            }
        }

        return re;
    }
}
