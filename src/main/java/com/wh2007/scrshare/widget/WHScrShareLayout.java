/*
 * Shows a shared screen in a RelativeLayout made of two stacked surfaces: a lower one for video
 * frames and an upper one for text overlays. A DrawWorker is registered with DrawScheduler while
 * the layout is attached and is run repeatedly. On each pass it handles queued reset messages and
 * a pending single tap, then draws either a cover image (no adapter) or the adapter's latest frame
 * at the current zoom and offset, repaints the overlays when they are flagged, and reports the
 * transform back to the adapter. Touch events on the UI thread become taps, pans and pinches,
 * which are left in a single pending slot or a click window for the worker to consume. Each piece
 * of state shared across threads has its own ReentrantLock, and static settings for the cover
 * image, loading image, loading text and background colour apply to every instance.
 */
package com.wh2007.scrshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.draw.DrawScheduler;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.base.widget.WHTextView;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.stream.MSDrawScale;
import com.wh2007.open.util.BitmapUtil;
import com.wh2007.open.util.ThreadUtil;
import com.wh2007.scrshare.adapter.ScrShareAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements ISurfaceCallback so that both child surfaces report their events here, tagged with
 * their view id, which lets one handler tell the video surface from the text surface.
 */
public class WHScrShareLayout extends RelativeLayout implements ISurfaceCallback {
    /**
     * 唯一标记;
     */
    public final String tag = toString();

    /**
     * 预览窗口背景色;
     */
    protected static volatile int videoBackgroundColor = Color.BLACK;

    /**
     * id种子;
     */
    private static int idSeed = 0;

    /**
     * 接入显示适配器;
     */
    private ScrShareAdapter scrShareAdapter;

    /**
     * 改变的手势信息;
     */
    private TouchGesture pendingGesture;

    /**
     * 视频播放视图;
     * 视频画面在此区域展示;
     */
    private WHSurfaceView videoView;
    /**
     * Set in the constructor to the advanced idSeed plus one; onSurfaceChanged compares incoming
     * view ids against it.
     */
    private final int videoViewId;

    /**
     * 文本展示视图;
     * 文本信息在此区域展示;
     */
    private WHTextView textView;
    /**
     * Always videoViewId + 1, so the two child ids of one layout sit next to each other.
     */
    private final int textViewId;

    /**
     * 文本改变标识;
     */
    private boolean textChanged = false;

    /**
     * 视频改变标识;
     */
    private boolean videoChanged = false;

    /**
     * 文本改变标识锁;
     */
    private ReentrantLock lockText = new ReentrantLock();

    /**
     * 绘制任务;
     */
    private DrawWorker drawWorker;
    /**
     * Key returned by DrawScheduler.addTask for drawWorker; null means the worker is not
     * registered, and onAttachedToWindow relies on that to register it again.
     */
    private String drawKey;

    /**
     * 绑定显示锁;
     */
    private ReentrantLock lockAdapter = new ReentrantLock();

    /**
     * 是否覆盖绘图标识;
     */
    private boolean overlayChanged = false;

    /**
     * 标题文本信息;
     */
    private List<OverlayText> overlayTexts;

    // -------------------- 背景图片 --------------------;
    /**
     * 默认背景图片;
     */
    protected static volatile int globalCoverImage = 0;

    /**
     * 无效时的视频加载背景图;
     */
    private static int videoLoadingImage = 0;
    /**
     * 无效时的视频加载背景文字；
     */
    private static OverlayText videoLoadingTextAttr = null;

    /** 背景类型: */
    private static final int COVER_VIDEO = 0;
    /**
     * When the global cover type equals this value, loadCoverBitmap crops the cover to a square of
     * globalCoverSize instead of to the view size.
     */
    private static final int COVER_AUDIO = 1;
    /** 背景大小; */
    protected static volatile int globalCoverSize = 96;
    /** 背景类型; */
    protected static volatile int globalCoverType = COVER_VIDEO;
    /** 全局锁; */
    protected static ReentrantLock globalLock = new ReentrantLock();
    /** 点击操作锁; */
    private ReentrantLock lockClick = new ReentrantLock();
    /** 点击操作任务; */
    private ClickRunnable clickTask;
    /** 触摸坐标; */
    private float touchStartX = 0, touchStartY = 0, secondTouchX = 0, secondTouchY = 0;
    /** 触摸时间; */
    private long touchDownTime = 0;
    /** 最近一次点击时间; */
    private long lastClickTime = 0;
    /** 点击等待时间; */
    private long clickDelayTime = 0;
    /** 手势操作锁; */
    private ReentrantLock lockScale = new ReentrantLock();
    /** 播放视图的锁； */
    private ReentrantLock lockVideo = new ReentrantLock();
    /** 图片文字的锁； */
    private ReentrantLock lockOverlay = new ReentrantLock();

    /**
     * 构造方法
     * @param context   上下文
     */
    public WHScrShareLayout(Context context) {
        super(context);

        // Locked on the class so that layouts built on different threads get distinct ids; the
        // seed grows by 3 per instance, e.g. the first layout gets video id 4 and text id 5, and
        // the second gets 7 and 8.
        synchronized (WHScrShareLayout.class) {
            idSeed += 3;
            this.videoViewId = idSeed + 1;
            this.textViewId = videoViewId + 1;
        }

        // Ids must be assigned before createChildViews calls setId with them, and the child views
        // must exist before init registers the worker, because the scheduler may run it and it
        // reads videoView and textView.
        createChildViews(context);
        init();
    }

    /**
     * 构造方法
     * @param context   上下文
     * @param attrs     属性
     */
    public WHScrShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same id assignment and setup order as the single-argument constructor.
        synchronized (WHScrShareLayout.class) {
            idSeed += 3;
            this.videoViewId = idSeed + 1;
            this.textViewId = videoViewId + 1;
        }

        createChildViews(context);
        init();
    }

    /**
     * 构造方法
     * @param context       上下文
     * @param attrs         属性
     * @param defStyleAttr  属性
     */
    public WHScrShareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Same id assignment and setup order as the single-argument constructor.
        synchronized (WHScrShareLayout.class) {
            idSeed += 3;
            this.videoViewId = idSeed + 1;
            this.textViewId = videoViewId + 1;
        }

        createChildViews(context);
        init();
    }

    /**
     * 设置显示适配器;
     * @param scrShareAdapter    适配器
     */
    public void setScrShareAdapter(ScrShareAdapter scrShareAdapter) {
        if (null == scrShareAdapter) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        // Always binds with autoUpdateView true, so a new adapter also clears the overlays and the
        // surface-change flags.
        bindAdapter(scrShareAdapter, true);
    }

    /**
     * 设置显示/隐藏;
     * @param visibility    类型;
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The child surfaces get the same visibility explicitly, not just through the parent.
        videoView.setVisibility(visibility);
        textView.setVisibility(visibility);
    }

    /**
     * 设置文本标记;
     * @param value   值;
     */
    private void setTextViewChange(boolean value) {
        // lockText guards textChanged, which the surface callback sets and the draw worker reads
        // and clears.
        lockText.lock();
        try {
            textChanged = value;
        } finally {
            lockText.unlock();
        }
    }

    /**
     * 判断是否改变过;
     * @return  true,改变过；false,未改变过；
     */
    private boolean isTextChanged() {
        lockText.lock();
        try {
            return textChanged;
        } finally {
            lockText.unlock();
        }
    }

    /**
     * Set by onSurfaceChanged for the video surface; while it is true, drawCover skips its
     * throttle and drawFrame redraws the held frame even when no new packet has arrived.
     */
    private void setVideoViewChange(boolean value) {
        lockVideo.lock();
        try {
            videoChanged = value;
        } finally {
            lockVideo.unlock();
        }
    }

    private boolean isVideoChanged() {
        lockVideo.lock();
        try {
            return videoChanged;
        } finally {
            lockVideo.unlock();
        }
    }

    /**
     * 主动触发界面重绘;
     */
    public void reset() {
        // Clearing both flags drops any redraw still owed to a surface change, but the text layer
        // is still repainted because clearOverlays marks the overlays as changed.
        setTextViewChange(false);
        setVideoViewChange(false);

        clearOverlays();
    }

    /**
     * 初始化;
     */
    protected void init() {
        // Shared between public overlay calls and the worker; every access goes through
        // lockOverlay, except in removeOverlaysByType, whose callers already hold it.
        overlayTexts = new LinkedList<>();
        clickTask = new ClickRunnable();

        lockAdapter.lock();
        try {
            // Starts with no adapter, so the worker draws the cover image until bindAdapter
            // supplies one. It is registered with the scheduler while the layout is on screen.
            drawWorker = new DrawWorker(null);
            drawKey = DrawScheduler.getInstance().addTask(drawWorker);
        } finally {
            lockAdapter.unlock();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lockAdapter.lock();
        try {
            // A layout that comes back on screen draws again with its worker.
            if (null != drawWorker && null == drawKey) {
                drawKey = DrawScheduler.getInstance().addTask(drawWorker);
            }
        } finally {
            lockAdapter.unlock();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed under lockAdapter so that bindAdapter cannot register or replace the worker at
        // the same moment; the worker object is kept, along with its frame and zoom state, for the
        // next attach.
        lockAdapter.lock();
        try {
            DrawScheduler.getInstance().removeTask(drawKey, drawWorker);
            drawKey = null;
        } finally {
            lockAdapter.unlock();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 创建子视图;
     * @param context   上下文
     */
    protected void createChildViews(Context context) {
        // videoView is added before textView, so the text surface is stacked above the video; both
        // fill the whole layout.
        videoView = new WHSurfaceView(context);
        textView = new WHTextView(context);
        videoView.setId(videoViewId);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        videoView.setLayoutParams(params);
        // Both surfaces call back into this layout, and the view id passed back decides which
        // changed flag is set.
        videoView.addCallback(this);

        textView.setId(textViewId);
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView.addCallback(this);

        addView(videoView);
        addView(textView);
    }

    @Override
    public void onSurfaceCreated(int viewId, SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onSurfaceChanged(int viewId, SurfaceHolder surfaceHolder, int pixelFormat, int width, int height) {
        // Only size or format changes mark a surface as changed; creation and destruction are not
        // tracked, because the drawing code checks isSurfaceReady itself.
        if (viewId == videoViewId) {
            setVideoViewChange(true);
        } else if (viewId == textViewId) {
            setTextViewChange(true);
        }
    }

    @Override
    public void onSurfaceDestroyed(int viewId, SurfaceHolder surfaceHolder) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken from the children, so all gestures are handled by onTouchEvent
        // below.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Until the video surface is ready no gesture or tap is recorded, and the event gets the
        // default handling.
        if (!videoView.isSurfaceReady()) {
            return super.onTouchEvent(ev);
        }

        int count = ev.getPointerCount();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // The down time and position are the reference for tap detection on ACTION_UP and
                // for the first pan step.
                touchDownTime = System.currentTimeMillis();
                touchStartX = ev.getX();
                touchStartY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Both finger positions are stored only when exactly two pointers are down; a
                // third finger leaves the stored starts unchanged.
                if (count == 2) {
                    touchStartX = ev.getX(0);
                    touchStartY = ev.getY(0);
                    secondTouchX = ev.getX(1);
                    secondTouchY = ev.getY(1);
                }

                // 有手势, 不需要平常的点击;
                setClickWindow(0, 0);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Zeroing the lifted finger's start leaves the (0,0) marker; if finger 1 lifts,
                // touchStart still holds finger 0's last position and dragging goes on from there.
                if (count == 2) {
                    int index = ev.getActionIndex();
                    if (index == 0) {
                        touchStartX = 0;
                        touchStartY = 0;
                    } else if (index == 1) {
                        secondTouchX = 0;
                        secondTouchY = 0;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                // A tap needs one pointer, less than 18 px of travel, and intervalTime above 150;
                // since intervalTime = 300 - (up time - down time), a press must last under 150
                // ms, e.g. 80 ms gives 220 and qualifies while 200 ms gives 100 and does not.
                if (count == 1) {
                    float switchX = ev.getX();
                    float switchY = ev.getY();
                    double swipe = Math.pow(Math.abs(switchX - touchStartX) * Math.abs(switchX - touchStartX) + Math.abs(switchY - touchStartY) * Math.abs(switchY - touchStartY), 0.5);
                    //点击时间
                    long clickTime = System.currentTimeMillis();
                    long intervalTime = 300 - clickTime + touchDownTime;
                    if (swipe < 18.0 && intervalTime > 150) {
                        // A second tap counts as a double click when it lands inside the previous
                        // tap's window, e.g. a first tap at 5000 with intervalTime 220 opens a
                        // window to 5220, so a tap at 5150 qualifies; otherwise the tap opens its
                        // own window, which checkClickWindow turns into a click once it expires.
                        if (clickTime - getLastClickTime() < getClickDelayTime()) {
                            // 双击;
                            TouchGesture touchGesture = new TouchGesture();
                            touchGesture.isScale = true;
                            touchGesture.isDoubleClick = true;
                            touchGesture.startX = touchStartX;
                            touchGesture.startY = touchStartY;
                            setPendingScale(touchGesture);
                            // 立即消耗;
                            setClickWindow(0, 0);
                        } else {
                            // 单击;
                            setClickWindow(clickTime, intervalTime);
                        }
                    }
                }
                // All touch state is cleared on the last finger up, whether or not a tap was
                // recognised.
                touchDownTime = 0;
                touchStartX = 0;
                touchStartY = 0;
                secondTouchX = 0;
                secondTouchY = 0;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (count == 1) {

                    // Start (0,0) is the marker left by ACTION_POINTER_UP when finger 0 lifted.
                    // The remaining finger's last position was stored in secondTouch, so dragging
                    // continues from there. A real touch at exactly (0,0) is treated the same way.
                    if (touchStartX == 0 && touchStartY == 0) {
                        touchStartX = secondTouchX;
                        touchStartY = secondTouchY;
                    }

                    // The straight-line distance from the start point; a pan step is emitted only
                    // from 18 px, and the start then moves to the current point, so each step
                    // covers a new stretch of the drag.
                    double gestureDistance = Math.pow(Math.abs(ev.getX(0) - touchStartX) * Math.abs(ev.getX(0) - touchStartX) + Math.abs(ev.getY(0) - touchStartY) * Math.abs(ev.getY(0) - touchStartY), 0.5);

                    if (Math.abs(gestureDistance) >= 18) {
                        //当前的手势
                        TouchGesture gesture = new TouchGesture();
                        gesture.startX = touchStartX;
                        gesture.startY = touchStartY;
                        gesture.endX = ev.getX(0);
                        gesture.endY = ev.getY(0);
                        gesture.isScale = false;
                        setPendingScale(gesture);
                        touchStartX = gesture.endX;
                        touchStartY = gesture.endY;

                        // 有手势, 不需要平常的点击;
                        setClickWindow(0, 0);
                    }

                } else if (count == 2) {
                    // 双指缩放: 比较两指间距离的变化;
                    double scaleDistance = Math.pow(Math.abs(secondTouchX - touchStartX) * Math.abs(secondTouchX - touchStartX) + Math.abs(secondTouchY - touchStartY) * Math.abs(secondTouchY - touchStartY), 0.5);
                    // scaleDistance is the span between the stored start points and scaleSwipe is
                    // the current span; e.g. 200 then 230 differs by 30, which is at least 18, so
                    // a pinch whose later ratio is 230/200 = 1.15 is emitted.
                    double scaleSwipe = Math.pow(Math.abs(ev.getX(1) - ev.getX(0)) * Math.abs(ev.getX(1) - ev.getX(0)) + Math.abs(ev.getY(1) - ev.getY(0)) * Math.abs(ev.getY(1) - ev.getY(0)), 0.5);

                    if (Math.abs(scaleSwipe - scaleDistance) >= 18) {
                        TouchGesture gesture = new TouchGesture();
                        gesture.startX = touchStartX;
                        gesture.startY = touchStartY;
                        gesture.secondStartX = secondTouchX;
                        gesture.secondStartY = secondTouchY;
                        gesture.endX = ev.getX(0);
                        gesture.endY = ev.getY(0);
                        gesture.secondEndX = ev.getX(1);
                        gesture.secondEndY = ev.getY(1);
                        gesture.isScale = true;

                        // The stored points advance to the current ones, so the next pinch step is
                        // measured from here and not from the first finger-down.
                        touchStartX = gesture.endX;
                        touchStartY = gesture.endY;
                        secondTouchX = gesture.secondEndX;
                        secondTouchY = gesture.secondEndY;

                        setPendingScale(gesture);
                    }
                }
            }
            break;
            default:
                break;
        }

        return true;
    }

    /**
     * 绑定监听器;
     *
     *  每次绑定都会清空文本;
     *
     * @param scrShareAdapter      适配器
     * @param autoUpdateView    是否更新视图
     */
    public void bindAdapter(ScrShareAdapter scrShareAdapter, boolean autoUpdateView) {
        if (null == scrShareAdapter) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        lockAdapter.lock();
        try {
            // Binding the same adapter again returns at once, with no reset even when
            // autoUpdateView is true.
            if (this.scrShareAdapter == scrShareAdapter) {
                return;
            }

            // The old adapter is unbound with this layout's tag before it is replaced.
            if (null != this.scrShareAdapter) {
                this.scrShareAdapter.unbind(tag);
                this.scrShareAdapter = null;
            }

            // Normally false, because init always creates a worker; otherwise a new worker is
            // created with the adapter and registered.
            if (null == drawWorker) {
                drawWorker = new DrawWorker(scrShareAdapter);
                drawKey = DrawScheduler.getInstance().addTask(drawWorker);
            } else {
                // The worker is pointed at the new adapter and given one reset message (what 0);
                // clearQueue drops earlier queued messages, so only this reset remains, and the
                // next pass calls resetState and clearTextView.
                drawWorker.setAdapter(scrShareAdapter);
                // takeMessage hands out the worker's single reusable Message, and the worker puts
                // it back after handling it, so repeated binds usually reuse one object.
                Message message = drawWorker.takeMessage();
                message.what = 0;
                drawWorker.clearQueue();
                drawWorker.enqueueMessage(message);
            }

            // The adapter is assigned and bound only after the worker has been updated, still
            // under lockAdapter, so other holders of that lock never see the adapter and the
            // worker out of step.
            this.scrShareAdapter = scrShareAdapter;
            this.scrShareAdapter.bind(tag);
        } finally {
            lockAdapter.unlock();
        }

        if (autoUpdateView) {
            // Run outside lockAdapter; it takes only the text, video and overlay locks.
            reset();
        }
    }

    // -------------------- 文本控制区域 --------------------;

    /**
     * 文字属性类;
     */
    public static class OverlayText {
        // 位置: 0 左上, 1 左下, 2 右上, 3 右下, 4 居中;
        int position = 4;
        /**
         * Empty or null text is skipped when drawing, so an overlay without text takes up its
         * position but draws nothing.
         */
        String text;
        int textSize = 38;
        int textColor = Color.parseColor("#FFFFFF");
        int offsetX = 20;
        int offsetY = 0;
        int offsetRight = 20;
        int offsetBottom = 20;
        /**
         * 0 for overlays built with the two-argument constructor; the loading text carries 2007
         * through copyWithId, and removeOverlaysById matches on this value.
         */
        int id;

        public OverlayText(String text, int position) {
            this.text = text;
            this.position = position;
        }

        /**
         * Returns a new instance, so the stored global loading attributes are not changed when the
         * id is attached.
         */
        OverlayText copyWithId(int id) {
            return new OverlayText(this.text, this.position, this.textSize, this.textColor, this.offsetX, this.offsetY, this.offsetRight, this.offsetBottom, id);
        }

        public OverlayText(String text, int position, int textSize, int textColor, int offsetX, int offsetY, int offsetRight, int offsetBottom, int id) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
            this.textColor = textColor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetRight = offsetRight;
            this.offsetBottom = offsetBottom;
            this.id = id;
        }
    }

    /**
     * 清空标注;
     */
    public void clearOverlays() {
        lockOverlay.lock();
        try {
            // Sets overlayChanged, so the worker's next pass clears the text surface even though
            // nothing is left to draw.
            overlayTexts.clear();
            overlayChanged = true;
        } finally {
            lockOverlay.unlock();
        }
    }

    public void addOverlay(OverlayText attr) {
        if (null == attr) {
            return;
        }

        lockOverlay.lock();
        try {
            // Keeps at most one overlay per position: adding one removes every existing overlay at
            // the same position first, and a null argument is ignored.
            removeOverlaysByType(attr.position);
            overlayTexts.add(attr);
            overlayChanged = true;
        } finally {
            lockOverlay.unlock();
        }
    }

    /**
     * 删除标注;
     * @param type   代表类型;
     */
    public void removeOverlays(int type) {
        lockOverlay.lock();
        try {
            removeOverlaysByType(type);
        } finally {
            lockOverlay.unlock();
        }
    }

    public void markOverlayChanged() {
        lockOverlay.lock();
        try {
            overlayChanged = true;
        } finally {
            lockOverlay.unlock();
        }
    }

    /**
     * Test and clear happen under one lock, so a change marked after this call is seen on the next
     * pass and is not lost.
     */
    private boolean consumeOverlayChanged() {
        lockOverlay.lock();
        try {
            if (!overlayChanged) {
                return false;
            }
            overlayChanged = false;
        } finally {
            lockOverlay.unlock();
        }
        return true;
    }

    /**
     * The caller must hold lockOverlay; null entries are dropped on the way, and the changed flag
     * is set even when nothing matches.
     */
    private void removeOverlaysByType(int type) {
        Iterator<OverlayText> iterator = overlayTexts.iterator();
        while (iterator.hasNext()) {
            OverlayText attr = iterator.next();
            if (null == attr) {
                iterator.remove();
                continue;
            }

            if (attr.position == type) {
                iterator.remove();
            }
        }

        overlayChanged = true;
    }

    /**
     * Unlike removeOverlaysByType, this takes lockOverlay itself; the worker uses it to remove the
     * loading text by its 2007 id.
     */
    private void removeOverlaysById(int id) {
        lockOverlay.lock();
        try {
            Iterator<OverlayText> iterator = overlayTexts.iterator();
            while (iterator.hasNext()) {
                OverlayText attr = iterator.next();
                if (null == attr) {
                    iterator.remove();
                    continue;
                }
                if (attr.id == id) {
                    iterator.remove();
                }
            }

            overlayChanged = true;
        } finally {
            lockOverlay.unlock();
        }
    }

    /**
     * 设置背景的图片ID;
     * @param imageId   图片资源ID;
     */
    public static void setGlobalCoverImage(int imageId) {
        // A zero id is ignored, so the cover cannot be set back to 0 here; any accepted id also
        // switches the cover type back to COVER_VIDEO.
        if (0 == imageId) {
            return;
        }
        globalCoverType = COVER_VIDEO;
        globalCoverImage = imageId;
    }

    public static int getGlobalCoverImage() {
        return globalCoverImage;
    }

    private static int getGlobalCoverType() {
        return globalCoverType;
    }

    private static int getGlobalCoverSize() {
        return globalCoverSize;
    }

    /**
     * 设置预览窗口背景色;
     * @param color 颜色值
     */
    public static void setVideoBackgroundColor(int color) {
        videoBackgroundColor = color;
    }

    /**
     * 设置视频加载图片;
     * @param imageId   视频背景图ID
     */
    public static void setGlobalVideoLoadingImage(int imageId) {
        // A zero id is ignored; the value is read by the worker under globalLock.
        if (0 == imageId) {
            return;
        }

        globalLock.lock();
        try {
            videoLoadingImage = imageId;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 获取加载视频图片信息
     * @return  图片资源ID
     */
    public static int getGlobalVideoLoadingImage() {
        globalLock.lock();
        try {
            return videoLoadingImage;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 设置视频加载时的标注文字属性；
     * @param attr  正常文字属性
     */
    public static void setGlobalVideoLoadingTextAttr(OverlayText attr) {
        if (null == attr) {
            // Null is replaced by centred "Loading" text with the default size, colour and
            // offsets.
            attr = new OverlayText("Loading", 4);
        }

        globalLock.lock();
        try {
            videoLoadingTextAttr = attr;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 获取加载视频时的标注文字属性；
     * @return  正常文字属性；
     */
    public static OverlayText getGlobalVideoLoadingTextAttr() {
        globalLock.lock();
        try {
            // The default is created lazily, and each call returns a fresh copy carrying id 2007,
            // so the stored attributes keep their own id.
            if (null == videoLoadingTextAttr) {
                videoLoadingTextAttr = new OverlayText("Loading", 4);
            }

            // 2007 为加载提示文字的标识;
            return videoLoadingTextAttr.copyWithId(2007);
        } finally {
            globalLock.unlock();
        }
    }

    // -------------------- 点击控制 --------------------;
    /**
     * 点击事件;
     */
    private class ClickRunnable implements Runnable {
        @Override
        public void run() {
            // Posted to the UI thread by postClickRunnable, because checkClickWindow runs on the
            // worker's thread.
            performClick();
        }
    }

    private long getClickDelayTime() {
        lockClick.lock();
        try {
            return clickDelayTime;
        } finally {
            lockClick.unlock();
        }
    }

    private long getLastClickTime() {
        lockClick.lock();
        try {
            return lastClickTime;
        } finally {
            lockClick.unlock();
        }
    }

    /**
     * setClickWindow(0, 0) cancels any waiting single click, since checkClickWindow needs both
     * values to be nonzero.
     */
    private void setClickWindow(long clickTime, long delayTime) {
        lockClick.lock();
        try {
            lastClickTime = clickTime;
            clickDelayTime = delayTime;
        } finally {
            lockClick.unlock();
        }
    }

    private void checkClickWindow(long now) {
        boolean doClick = false;

        lockClick.lock();
        try {
            // Fires once a single-tap window has passed with no second tap, e.g. lastClickTime
            // 5000 and delay 220 fire on a worker pass at 5221; zeroing both fields under the lock
            // ensures each tap posts at most one click.
            if (0 != lastClickTime && 0 != clickDelayTime && now - lastClickTime > clickDelayTime) {
                doClick = true;
                lastClickTime = 0;
                clickDelayTime = 0;
            }
        } finally {
            lockClick.unlock();
        }

        if (doClick) {
            postClickRunnable();
        }
    }


    private void postClickRunnable() {
        ThreadUtil.runInUIThread(clickTask);
    }

    private TouchGesture getScale() {
        lockScale.lock();
        try {
            // Take and clear: each gesture is given to the worker at most once.
            TouchGesture touchGesture = pendingGesture;
            pendingGesture = null;
            return touchGesture;
        } finally {
            lockScale.unlock();
        }
    }

    private void setPendingScale(TouchGesture value) {
        lockScale.lock();
        try {
            // Single pending slot. A pending double-tap (isDoubleClick) is kept until the draw thread
            // takes it; a pending pan followed by the next step of the same drag is merged by
            // keeping its start point; any other gesture is replaced by the newest one.
            if (null == pendingGesture || !pendingGesture.isDoubleClick) {
                // Pan merge example: a pending pan 100→120 followed by 120→140 becomes 100→140;
                // exact float equality holds because onTouchEvent copies each step's end into the
                // next step's start.
                if (null != pendingGesture && !pendingGesture.isScale && !value.isScale
                        && pendingGesture.endX == value.startX && pendingGesture.endY == value.startY) {
                    value.startX = pendingGesture.startX;
                    value.startY = pendingGesture.startY;
                }
                pendingGesture = value;
            }
        } finally {
            lockScale.unlock();
        }
    }

    /**
     * Drawing task run repeatedly by DrawScheduler; its unlocked fields are read and written only
     * from run and the methods it calls, while adapterRef, the message queue and pendingMessage
     * have their own locks because bindAdapter reaches them from other threads.
     */
    private final class DrawWorker implements Runnable {
        /**
         * Session id from the adapter, used in the ByteCache key when a frame's payload is handed
         * back.
         */
        private long sourceId = 0L;
        /**
         * Timestamp taken at the start of each pass; all the 300 ms and 3000 ms throttles compare
         * against it.
         */
        private long frameTime = 0L;
        /**
         * Last frame accepted for drawing, kept so it can be redrawn after a surface change or a
         * gesture; its payload goes back to ByteCache when it is replaced or reset.
         */
        private Packet currentFrame = null;
        private Bitmap coverBitmap = null;
        private Bitmap loadingBitmap = null;
        private int loadingImage = 0;
        private int coverImage = 0;
        /**
         * Time of the last cover or loading-image draw; it limits those redraws to one per 300 ms
         * unless the surface changed.
         */
        private long lastDrawTime = 0L;
        /**
         * True after a reset until a packet arrives; while it is true, drawFrame shows the loading
         * image and drawOverlays may add the loading text.
         */
        private boolean drawPending = true;
        /**
         * The drawPending value last reflected in the overlays, so the loading text is added or
         * removed only when that state changes.
         */
        private boolean overlayShown = false;

        private MSDrawScale scaler;
        private int frameWidth = 0;
        private int frameHeight = 0;
        private int viewWidth = 0;
        private int viewHeight = 0;
        /**
         * Frame size of the last successful render; together with lastViewWidth/Height it decides
         * sizeChanged in drawFrame.
         */
        private int renderedWidth = 0;
        private int renderedHeight = 0;
        private int lastViewWidth = 0;
        private int lastViewHeight = 0;

        /**
         * Top-left corner of the scaled frame in view pixels; negative when zoomed in and panned.
         */
        private int offsetX = 0;
        private int offsetY = 0;
        /**
         * Centring margins from the last fit calculation; offsetX/Y are set back to them whenever
         * the size changes.
         */
        private int padX = 0;
        private int padY = 0;

        private boolean sizeChanged = false;
        /**
         * User zoom on top of fitScale; 1.0 means fitted, and updateTransform keeps zoom *
         * fitScale at or below 3.
         */
        private float zoom = 1.0f;
        private float fitScale = 1.0f;

        /**
         * Snapshot copied under lockOverlay, so text is drawn without holding the overlay list
         * lock.
         */
        private List<OverlayText> overlays = new ArrayList<>();
        private Paint.FontMetrics fontMetrics = null;
        private Paint paint = null;
        private float textWidth = 0f;
        private float textHeight = 0f;
        private float textX = 0f;
        private float textY = 0f;
        private int textViewWidth = 0;
        private int textViewHeight = 0;
        private long lastOverlayTime = 0L;

        /**
         * The single reusable Message: null while bindAdapter holds it, and restored by run after
         * it is handled.
         */
        private Message pendingMessage = new Message();
        private LinkedList<Message> messageQueue = new LinkedList<>();
        /**
         * Reused each pass as the target of drainMessages, to avoid building a new list.
         */
        private LinkedList<Message> drainBuffer = new LinkedList<>();

        private ReentrantLock queueLock = new ReentrantLock();
        private ReentrantLock pendingLock = new ReentrantLock();
        private ReentrantLock adapterLock = new ReentrantLock();

        /**
         * Weak reference, so the worker keeps no strong hold on the adapter; if the referent is
         * gone, run falls back to the cover image.
         */
        private WeakReference<ScrShareAdapter> adapterRef;

        DrawWorker(ScrShareAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        private void releaseScale() {
            if (null != scaler) {
                scaler.release();
                scaler = null;
            }
        }

        private void clearTextView() {
            clearView(textView);
            // getGlobalVideoLoadingTextAttr always returns id 2007, so this branch always runs and
            // removes every centred (position 4) overlay.
            if (getGlobalVideoLoadingTextAttr().id == 2007) {
                removeOverlays(4);
            }
        }

        /**
         * Returns to the fitted state: a held frame is drawn once more with offset 0 and scale 1,
         * then the surface is cleared, the payload is returned, the size memory is zeroed so the
         * next frame counts as a size change, the bitmaps are dropped and the loading state
         * begins.
         */
        private void resetState() {
            zoom = 1.0f;
            fitScale = 1.0f;
            offsetX = 0;
            offsetY = 0;
            padX = 0;
            padY = 0;

            if (null != currentFrame && null != currentFrame.payload) {
                renderFrame(currentFrame.payload);
            }

            clearView(videoView);
            releaseFrame(currentFrame);
            currentFrame = null;
            lastViewWidth = 0;
            lastViewHeight = 0;
            renderedWidth = 0;
            renderedHeight = 0;
            coverBitmap = null;
            coverImage = 0;
            loadingBitmap = null;
            loadingImage = 0;
            drawPending = true;
            releaseScale();
        }

        private boolean initScale() {
            if (!videoView.isSurfaceReady()) {
                return false;
            }

            // A size change forces a new scaler, because init binds it to one set of frame and
            // view sizes.
            if (sizeChanged) {
                releaseScale();
            }

            if (null == scaler) {
                scaler = new MSDrawScale();
                // The init result is returned only when a scaler is created; an existing scaler is
                // reused and reported as ready.
                return scaler.init(videoView, frameWidth, frameHeight, viewWidth, viewHeight);
            }

            return true;
        }

        void setAdapter(ScrShareAdapter adapter) {
            adapterLock.lock();
            try {
                adapterRef = new WeakReference<>(adapter);
            } finally {
                adapterLock.unlock();
            }
        }

        /**
         * Hands out the reusable Message if it is free, otherwise a new one, so a second bind
         * before the worker runs still gets a message.
         */
        Message takeMessage() {
            Message message;
            pendingLock.lock();
            try {
                if (null == pendingMessage) {
                    message = new Message();
                } else {
                    message = pendingMessage;
                    pendingMessage = null;
                }
            } finally {
                pendingLock.unlock();
            }

            return message;
        }

        @Override
        public void run() {
            try {
                frameTime = System.currentTimeMillis();
                // Checked first on every pass, so a waiting single tap fires even when no frame
                // arrives or the adapter is gone.
                checkClickWindow(frameTime);

                drainMessages(drainBuffer);
                Iterator<Message> iterator = drainBuffer.iterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    // Only what 0 triggers a reset; each message is then kept as the reusable
                    // pending message, and the last one handled wins.
                    if (message.what == 0) {
                        resetState();
                        clearTextView();
                    }
                    setPendingMessage(message);
                }
                drainBuffer.clear();

                ScrShareAdapter currentAdapter;
                adapterLock.lock();
                try {
                    currentAdapter = adapterRef.get();
                } finally {
                    adapterLock.unlock();
                }

                // With no adapter, the cover and the overlays are drawn, and no transform is
                // reported.
                if (null == currentAdapter) {
                    drawCover();
                    drawOverlays();
                    return;
                }

                // With an adapter present the cover is not needed, so its bitmap is recycled and
                // coverImage is zeroed to force a reload if it is needed again.
                coverImage = 0;
                if (null != coverBitmap) {
                    coverBitmap.recycle();
                    coverBitmap = null;
                }

                // Refreshed before drawFrame so that any payload released during this pass uses
                // the current session's cache key.
                sourceId = currentAdapter.getSessionId();
                drawFrame(currentAdapter.getFrame(tag));
                drawOverlays();
                // The transform is reported on every pass, including passes where no new frame was
                // drawn.
                currentAdapter.updateScale(offsetX, offsetY, zoom, fitScale);
            } catch (Exception e) {
                // Exceptions are caught and printed, so a failing pass does not reach the
                // scheduler and later passes still run.
                e.printStackTrace();
            }
        }

        void enqueueMessage(Message message) {
            if (null == message) {
                return;
            }
            queueLock.lock();
            try {
                // Messages queued here are picked up on the next pass by drainMessages.
                messageQueue.add(message);
            } finally {
                queueLock.unlock();
            }
        }

        private void setPendingMessage(Message message) {
            pendingLock.lock();
            try {
                pendingMessage = message;
            } finally {
                pendingLock.unlock();
            }
        }

        void clearQueue() {
            queueLock.lock();
            try {
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        private void drainMessages(LinkedList<Message> target) {
            if (null == target) {
                return;
            }

            // Copy and clear under queueLock; messages enqueued while the copy is processed wait
            // for the next pass.
            target.clear();
            queueLock.lock();
            try {
                target.addAll(messageQueue);
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        private void clearView(WHSurfaceView surfaceView) {
            // Readiness is checked again after lockCanvas, because the surface can be torn down in
            // between; any canvas that was obtained is always posted back.
            if (!surfaceView.isSurfaceReady()) {
                return;
            }

            // Locking the view's own lock keeps clearing and drawing on the same surface from
            // overlapping.
            ReentrantLock textLock = surfaceView.getLock();
            if (null == textLock) {
                return;
            }
            textLock.lock();
            try {
                SurfaceHolder sh = surfaceView.getHolder();
                if (null == sh) {
                    return;
                }
                Canvas canvas = sh.lockCanvas();
                try {
                    if (!surfaceView.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } finally {
                    if (null != canvas) {
                        sh.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                textLock.unlock();
            }
        }

        private Bitmap loadLoadingBitmap(int imageId, int width, int height) {
            // Cache hit only when the image id and the view size match the last load;
            // lastViewWidth/Height are also written by loadCoverBitmap and drawFrame, so a change
            // there forces a reload here.
            if (null != loadingBitmap && loadingImage == imageId
                    && lastViewWidth == width && lastViewHeight == height) {
                return loadingBitmap;
            }

            loadingImage = imageId;
            lastViewWidth = width;
            lastViewHeight = height;
            return BitmapUtil.cropResource(getContext(), imageId, width, height);
        }

        private Bitmap loadCoverBitmap(int imageId, int width, int height) {
            // Besides the id and size match, the cached cover is reused only within 300 ms of the
            // last draw; drawCover otherwise waits out those 300 ms, so a hit mainly happens on a
            // surface change.
            if (null != coverBitmap && coverImage == imageId
                    && lastViewWidth == width && lastViewHeight == height
                    && frameTime - lastDrawTime < 300) {
                return coverBitmap;
            }

            coverImage = imageId;
            lastViewWidth = width;
            lastViewHeight = height;

            if (COVER_AUDIO == getGlobalCoverType()) {
                // The audio cover is cropped to a square of globalCoverSize pixels and then
                // centred by drawBitmapCentered.
                int size = getGlobalCoverSize();
                return BitmapUtil.cropResource(getContext(), imageId, size, size);
            } else {
                return BitmapUtil.cropResource(getContext(), imageId, width, height);
            }
        }

        private void fillBackground(WHSurfaceView surfaceView) {
            if (!surfaceView.isSurfaceReady()) {
                return;
            }

            ReentrantLock lock = surfaceView.getLock();
            if (null == lock) {
                return;
            }

            lock.lock();

            try {
                SurfaceHolder sh = surfaceView.getHolder();
                if (null == sh) {
                    return;
                }
                Canvas canvas = sh.lockCanvas();
                try {
                    if (!surfaceView.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    // Fills the whole surface with the shared background colour, used when no
                    // cover or loading bitmap was produced.
                    canvas.drawColor(videoBackgroundColor);
                } finally {
                    if (null != canvas) {
                        sh.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private void drawBitmapCentered(WHSurfaceView surfaceView, Bitmap bitmap) {
            if (!surfaceView.isSurfaceReady()) {
                return;
            }

            if (null == bitmap) {
                return;
            }

            int width = surfaceView.getWidth();
            int height = surfaceView.getHeight();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // Centring example: a 1080x1920 view and a 96x96 bitmap give left 492 and top 912; a
            // bitmap larger than the view gets negative offsets and is cut evenly on both sides.
            int left = (width - bmpWidth) / 2;
            int top = (height - bmpHeight) / 2;

            ReentrantLock lock = surfaceView.getLock();
            if (null == lock) {
                return;
            }
            lock.lock();
            try {
                SurfaceHolder sh = surfaceView.getHolder();
                if (null == sh) {
                    return;
                }
                Canvas canvas = sh.lockCanvas();
                try {
                    if (!surfaceView.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    // The background is painted first, so the area around a smaller bitmap is not
                    // left with stale pixels.
                    canvas.drawColor(videoBackgroundColor);
                    canvas.drawBitmap(bitmap, left, top, null);
                } finally {
                    if (null != canvas) {
                        sh.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        private void releaseFrame(Packet packet) {
            if (null == packet) {
                return;
            }

            if (null == packet.payload) {
                return;
            }

            // The payload goes back to a pool keyed by session; callers must not keep using a
            // packet after handing it here.
            ByteCache.getInstance().putBytes("pool_key_data_draw_" + sourceId, packet.payload);
        }

        private void drawCover() {
            // Cleared first, so drawOverlays removes the loading text while the cover is shown.
            drawPending = false;
            if (null == videoView || !videoView.isSurfaceReady()) {
                return;
            }

            // The cover is redrawn at most once per 300 ms unless the video surface changed.
            if (frameTime - lastDrawTime < 300 && !isVideoChanged()) {
                return;
            }

            Bitmap bitmap = loadCoverBitmap(getGlobalCoverImage(), videoView.getWidth(), videoView.getHeight());
            if (null != bitmap) {
                coverBitmap = bitmap;
                drawBitmapCentered(videoView, bitmap);
                // The change flag is cleared only when a bitmap was drawn; after a plain fill, the
                // surface change is still pending.
                setVideoViewChange(false);
            } else {
                fillBackground(videoView);
            }
            lastDrawTime = frameTime;
        }

        private void drawFrame(Packet packet) {
            // Any packet, or a held frame, ends the loading state for good until the next reset.
            if (null != packet || null != currentFrame) {
                drawPending = false;
            }

            if (null == videoView || !videoView.isSurfaceReady()) {
                // A packet that cannot be drawn is returned to the pool straight away.
                releaseFrame(packet);
                return;
            }

            if (drawPending) {
                Bitmap bitmap = loadLoadingBitmap(getGlobalVideoLoadingImage(), videoView.getWidth(), videoView.getHeight());
                if (null != bitmap) {
                    // The loading image is redrawn when a new bitmap was loaded or more than 300
                    // ms have passed.
                    if (loadingBitmap != bitmap || frameTime - lastDrawTime > 300) {
                        loadingBitmap = bitmap;
                        lastDrawTime = frameTime;
                        drawBitmapCentered(videoView, bitmap);
                    }
                } else {
                    loadingBitmap = null;
                    fillBackground(videoView);
                }
                releaseFrame(packet);
                return;
            }

            // Leaving the loading state recycles its bitmap and zeroes loadingImage, so the
            // loading image would be reloaded after a later reset.
            loadingImage = 0;
            if (null != loadingBitmap) {
                loadingBitmap.recycle();
                loadingBitmap = null;
            }

            // Choice of frame: a new packet first, then the held frame if the surface changed,
            // then the held frame if a gesture is waiting; the gesture is taken here even if
            // nothing ends up being drawn.
            Packet target = packet;
            if (isVideoChanged() && null == target) {
                target = currentFrame;
            }

            TouchGesture touchGesture = getScale();
            if (null != touchGesture && null == target) {
                target = currentFrame;
            }

            // A new packet replaces the held frame, whose payload goes back to the pool.
            if (null != target && null != currentFrame && target != currentFrame) {
                releaseFrame(currentFrame);
                currentFrame = null;
            }

            if (null == target) {
                return;
            }

            viewWidth = videoView.getWidth();
            viewHeight = videoView.getHeight();
            // The packet header's channel and layer fields are used as the frame's width and
            // height.
            frameWidth = target.header.channel;
            frameHeight = target.header.layer;
            // Any zero dimension stops the pass before the frame is kept or scaled.
            if (0 == viewWidth || 0 == viewHeight || 0 == frameWidth || 0 == frameHeight) {
                return;
            }

            currentFrame = target;
            // e.g. a view that changes from 1080x1920 to 1920x1080, or a frame that changes
            // resolution, sets sizeChanged, so the fit is recomputed and the scaler is rebuilt.
            sizeChanged = viewWidth != lastViewWidth || viewHeight != lastViewHeight
                    || frameWidth != renderedWidth || frameHeight != renderedHeight;

            updateTransform(touchGesture);

            // On failure the scaler is released and the last sizes are not updated, so the next
            // pass treats it as a size change and starts again.
            if (!initScale() || !renderFrame(target.payload)) {
                releaseScale();
                return;
            }

            lastViewWidth = viewWidth;
            lastViewHeight = viewHeight;
            renderedWidth = frameWidth;
            renderedHeight = frameHeight;

            if (isVideoChanged()) {
                setVideoViewChange(false);
            }
        }

        private void updateTransform(TouchGesture touchGesture) {
            if (sizeChanged) {
                // Rounds up to a multiple of 4, e.g. 1081 becomes 1084, while 1080 stays 1080.
                int wallWidth = (viewWidth + 3) >> 2 << 2;
                int wallHeight = (viewHeight + 3) >> 2 << 2;
                float scaleW = (float) wallWidth / frameWidth;
                float scaleH = (float) wallHeight / frameHeight;
                // Fit example: a 1080x1920 view and a 1920x1080 frame give scaleW 0.5625 and
                // scaleH about 1.78, so fitScale is 0.5625; the scaled size is 1080x607, padX is 0
                // and padY is (1920-607)>>1 = 656.
                if (scaleW >= scaleH) {
                    fitScale = scaleH;
                    int newWidth = Float.valueOf(frameWidth * scaleH).intValue();
                    int newHeight = Float.valueOf(frameHeight * scaleH).intValue();
                    padX = (wallWidth - newWidth) >> 1;
                    padY = (wallHeight - newHeight) >> 1;
                } else {
                    fitScale = scaleW;
                    int newWidth = Float.valueOf(frameWidth * scaleW).intValue();
                    int newHeight = Float.valueOf(frameHeight * scaleW).intValue();
                    padX = (wallWidth - newWidth) >> 1;
                    padY = (wallHeight - newHeight) >> 1;
                }

                // A size change resets zoom, centres the frame and discards both the gesture
                // passed in and any newer pending one.
                zoom = 1.0f;
                offsetX = padX;
                offsetY = padY;

                // 尺寸变化时丢弃待处理的手势;
                getScale();
                touchGesture = null;
            }

            if (null == touchGesture) {
                return;
            }

            // rect is the visible part of the scaled frame, clipped to the view; gestures act only
            // when they start inside it.
            int scaledWidth = Float.valueOf(frameWidth * fitScale * zoom).intValue();
            int scaledHeight = Float.valueOf(frameHeight * fitScale * zoom).intValue();

            Rect rect = new Rect();
            rect.top = offsetY;
            rect.bottom = rect.top + scaledHeight;
            rect.left = offsetX;
            rect.right = rect.left + scaledWidth;

            if (rect.top < 0) {
                rect.top = 0;
            }
            if (rect.bottom > viewHeight) {
                rect.bottom = viewHeight;
            }
            if (rect.left < 0) {
                rect.left = 0;
            }
            if (rect.right > viewWidth) {
                rect.right = viewWidth;
            }

            if (touchGesture.isScale) {
                int touchX;
                int touchY;
                // The zoom pivot is the tap point for a double tap, and the midpoint of the two
                // starting fingers for a pinch.
                if (touchGesture.isDoubleClick) {
                    touchX = Float.valueOf(touchGesture.startX).intValue();
                    touchY = Float.valueOf(touchGesture.startY).intValue();
                } else {
                    touchX = Float.valueOf((touchGesture.startX + touchGesture.secondStartX) / 2).intValue();
                    touchY = Float.valueOf((touchGesture.startY + touchGesture.secondStartY) / 2).intValue();
                }

                if (rect.contains(touchX, touchY)) {
                    float ratio;
                    // A double tap toggles: at zoom 1 it zooms by 1.8, otherwise ratio 1/zoom
                    // returns to zoom 1; a pinch uses the end span divided by the start span.
                    if (touchGesture.isDoubleClick) {
                        if (zoom == 1.0f) {
                            ratio = 1.8f;
                        } else {
                            ratio = 1.0f / zoom;
                        }
                    } else {
                        double begin = Math.pow(Math.abs(touchGesture.secondStartX - touchGesture.startX) * Math.abs(touchGesture.secondStartX - touchGesture.startX)
                                + Math.abs(touchGesture.secondStartY - touchGesture.startY) * Math.abs(touchGesture.secondStartY - touchGesture.startY), 0.5);
                        double end = Math.pow(Math.abs(touchGesture.secondEndX - touchGesture.endX) * Math.abs(touchGesture.secondEndX - touchGesture.endX)
                                + Math.abs(touchGesture.secondEndY - touchGesture.endY) * Math.abs(touchGesture.secondEndY - touchGesture.endY), 0.5);
                        ratio = Double.valueOf(end).floatValue() / Double.valueOf(begin).floatValue();
                    }

                    // Ignored when already above 3x total and enlarging, or at or below zoom 1 and
                    // shrinking; otherwise the result is clamped, e.g. fitScale 0.5625, zoom 5 and
                    // ratio 1.2 give 3.375x, so zoom becomes 5.333 and ratio about 1.067.
                    if (!(zoom * fitScale > 3 && ratio >= 1)
                            && !(zoom <= 1 && ratio <= 1)) {
                        float prevZoom = zoom;
                        zoom = ratio * prevZoom;
                        if (zoom < 1) {
                            zoom = 1.0f;
                            ratio = 1.0f / prevZoom;
                        } else if (zoom * fitScale > 3) {
                            zoom = 3.0f / fitScale;
                            ratio = 3.0f / prevZoom / fitScale;
                        }

                        // Keeps the pivot fixed on screen: new offset = pivot - (pivot - old
                        // offset) * ratio, e.g. touchX 540, offsetX 0 and ratio 1.8 give -432.
                        int offX = touchX - Float.valueOf((touchX - offsetX) * ratio).intValue();
                        int offY = touchY - Float.valueOf((touchY - offsetY) * ratio).intValue();

                        scaledHeight = Float.valueOf(frameHeight * fitScale * zoom).intValue();
                        scaledWidth = Float.valueOf(frameWidth * fitScale * zoom).intValue();

                        offsetX = offX;
                        // A frame narrower than the view is centred; a wider one is clamped so no
                        // gap shows at either edge, e.g. width 1944 in a 1080 view allows offsets
                        // from -864 to 0, so -432 is kept.
                        if (scaledWidth <= viewWidth) {
                            offsetX = (viewWidth - scaledWidth) >> 1;
                        } else if (offX > 0) {
                            offsetX = 0;
                        } else if (offX + scaledWidth < viewWidth) {
                            offsetX = viewWidth - scaledWidth;
                        }

                        offsetY = offY;
                        if (scaledHeight <= viewHeight) {
                            offsetY = (viewHeight - scaledHeight) >> 1;
                        } else if (offY > 0) {
                            offsetY = 0;
                        } else if (offY + scaledHeight < viewHeight) {
                            offsetY = viewHeight - scaledHeight;
                        }
                    }
                }
            } else {
                if (rect.contains(Float.valueOf(touchGesture.startX).intValue(), Float.valueOf(touchGesture.startY).intValue())) {
                    // A pan moves only along axes where the scaled frame is larger than the view,
                    // by the finger movement times zoom * fitScale * 2, e.g. 20 px at zoom 1.8 and
                    // fitScale 0.5625 moves 40 px, clamped to between -(scaled - view) and 0.
                    if (scaledWidth > viewWidth) {
                        float moveX = (touchGesture.endX - touchGesture.startX) * zoom * fitScale * 2;
                        int nextOffX = offsetX + Float.valueOf(moveX).intValue();
                        if (nextOffX < -(scaledWidth - viewWidth)) {
                            nextOffX = -(scaledWidth - viewWidth);
                        } else if (nextOffX > 0) {
                            nextOffX = 0;
                        }
                        offsetX = nextOffX;
                    }

                    if (scaledHeight > viewHeight) {
                        float moveY = (touchGesture.endY - touchGesture.startY) * zoom * fitScale * 2;
                        int nextOffY = offsetY + Float.valueOf(moveY).intValue();
                        if (nextOffY < -(scaledHeight - viewHeight)) {
                            nextOffY = -(scaledHeight - viewHeight);
                        } else if (nextOffY > 0) {
                            nextOffY = 0;
                        }
                        offsetY = nextOffY;
                    }
                }
            }
        }

        private boolean renderFrame(byte[] payload) {
            if (null == scaler) {
                return false;
            }

            if (!videoView.isSurfaceReady()) {
                return false;
            }

            // The data is handed over before the view lock is taken; only the draw itself runs
            // under the lock.
            scaler.setData(payload);

            int ret = -1;
            ReentrantLock lock = videoView.getLock();
            if (null == lock) {
                return false;
            }
            lock.lock();
            try {
                if (videoView.isSurfaceReady()) {
                    // The total scale zoom * fitScale is passed, and a return value of 0 is taken
                    // as success; ret stays -1 if the surface went away.
                    ret = scaler.draw(offsetX, offsetY, zoom * fitScale);
                }
            } finally {
                lock.unlock();
            }

            return 0 == ret;
        }

        private void drawOverlays() {
            if (!textView.isSurfaceReady()) {
                return;
            }

            // Forces a full overlay repaint at least every 3000 ms, even with no changes.
            if (frameTime - lastOverlayTime > 3000) {
                markOverlayChanged();
            }

            // On entering the loading state without a loading image, the loading text is added,
            // replacing any overlay at its position; on leaving it, the text is removed by its
            // 2007 id.
            if (overlayShown != drawPending) {
                if (drawPending) {
                    if (null == loadingBitmap) {
                        addOverlay(getGlobalVideoLoadingTextAttr());
                    }
                } else {
                    removeOverlaysById(2007);
                }
                overlayShown = drawPending;
            }

            // A resized text surface has lost its content, so its change flag becomes an overlay
            // repaint.
            if (isTextChanged()) {
                markOverlayChanged();
                setTextViewChange(false);
            }

            if (!consumeOverlayChanged()) {
                return;
            }

            overlays.clear();
            lockOverlay.lock();
            try {
                overlays.addAll(overlayTexts);
            } finally {
                lockOverlay.unlock();
            }

            if (paint == null) {
                paint = new Paint();
            }

            if (!textView.isSurfaceReady()) {
                return;
            }

            ReentrantLock textLock = textView.getLock();
            if (null == textLock) {
                return;
            }
            textLock.lock();
            try {
                SurfaceHolder sh = textView.getHolder();
                if (null == sh) {
                    return;
                }
                Canvas canvas = sh.lockCanvas();
                try {
                    if (null == canvas) {
                        return;
                    }
                    // The whole text surface is cleared first, so removed overlays disappear and
                    // the rest are redrawn from the snapshot.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    Iterator<OverlayText> iterator = overlays.iterator();
                    while (iterator.hasNext()) {
                        OverlayText overlayText = iterator.next();
                        if (TextUtils.isEmpty(overlayText.text)) {
                            continue;
                        }

                        paint.reset();
                        paint.setColor(overlayText.textColor);
                        paint.setTextSize(overlayText.textSize);
                        paint.setAntiAlias(true);
                        textViewWidth = textView.getWidth();
                        textViewHeight = textView.getHeight();
                        fontMetrics = paint.getFontMetrics();
                        // The line height comes from the font metrics (bottom - top) and is used
                        // for baselines at the top and in the centre.
                        textHeight = fontMetrics.bottom - fontMetrics.top;
                        textWidth = paint.measureText(overlayText.text);

                        switch (overlayText.position) {
                            case 0: {
                                // 左上;
                                textX = overlayText.offsetX;
                                textY = textHeight + overlayText.offsetY;
                            }
                            break;
                            case 1: {
                                // 左下;
                                textX = overlayText.offsetX;
                                textY = textViewHeight - overlayText.offsetBottom;
                            }
                            break;
                            case 2: {
                                // 右上;
                                textX = textViewWidth - overlayText.offsetRight - textWidth;
                                textY = textHeight + overlayText.offsetY;
                            }
                            break;
                            case 3: {
                                // 右下;
                                textX = textViewWidth - overlayText.offsetRight - textWidth;
                                textY = textViewHeight - overlayText.offsetBottom;
                            }
                            break;
                            case 4: {
                                // 居中;
                                textX = (textViewWidth - textWidth) / 2;
                                // Centre baseline is (H + textHeight) / 2, e.g. H 1920 with
                                // textHeight 44 gives 982, and width 1080 with textWidth 120 gives
                                // x 480.
                                textY = textViewHeight - (textViewHeight - textHeight) / 2;
                            }
                            break;
                            default:
                                textX = 0;
                                textY = 0;
                                break;
                        }

                        // A position that comes out exactly at (0,0), including any unknown
                        // position value, is not drawn.
                        if (textX == 0 && textY == 0) {
                            continue;
                        }

                        // A text view with zero size stops drawing the remaining overlays; the
                        // finally block still posts the canvas.
                        if (textViewWidth == 0 && textViewHeight == 0) {
                            return;
                        }
                        if (!textView.isSurfaceReady()) {
                            return;
                        }
                        canvas.drawText(overlayText.text, textX, textY, paint);
                    }
                } finally {
                    if (null != canvas) {
                        sh.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                textLock.unlock();
            }

            // Reached only after a repaint, so early returns leave the 3000 ms timer running and
            // the forced repaint is tried again next pass.
            lastOverlayTime = frameTime;
        }
    }
}
