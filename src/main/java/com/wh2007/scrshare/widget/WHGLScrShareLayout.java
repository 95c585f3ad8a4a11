/*
 * Shows a shared screen: a GL surface view draws frames pulled from a ScrShareAdapter, and an
 * overlay RelativeLayout stacked above it holds text labels, a cover image and a placeholder view.
 * A RenderTask handed to DrawScheduler does the per-tick work: it drains reset messages, takes the
 * frame the adapter returns, applies any pending touch gesture to zoom and pan, draws through
 * GLDrawScale and reports the scale back to the adapter. Overlay changes the task decides on are
 * posted as messages to ScrShareHandler, whose handleMessage applies them to this layout. Touch
 * handling turns drags, pinches and double taps into TouchGesture objects held in a single slot
 * that the task consumes, while surface callbacks set the changed and destroyed flags it reads.
 * Frames appear only after bindAdapter or setScrShareAdapter, and release unregisters the task and
 * quits the handler.
 */
package com.wh2007.scrshare.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.draw.DrawScheduler;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.stream.GLDrawScale;
import com.wh2007.open.AppContext;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.ThreadUtil;
import com.wh2007.scrshare.adapter.ScrShareAdapter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Surface callbacks arrive through ISurfaceCallback and only flip the changed and destroyed flags;
 * the render task reads those flags on its next tick and acts on them.
 */
public class WHGLScrShareLayout extends RelativeLayout implements ISurfaceCallback {
    /**
     * The identity string of this instance is the key passed to the adapter's bind, unbind and
     * getFrame, so each layout is known to the adapter by it.
     */
    public final String tag = toString();
    /**
     * Both ids are reserved in the constructors from instanceCounter and set on the two child
     * views in initViews.
     */
    private final int surfaceViewId;
    private final int overlayViewId;

    /**
     * Each constructor adds 3 and takes the next two values: the first instance gets counter 3 and
     * ids 4 and 5, the second gets counter 6 and ids 7 and 8, so ids of different instances never
     * overlap.
     */
    private static int instanceCounter = 0;
    private static int globalVideoLoadingImage;
    private static TextAttr globalVideoLoadingTextAttr;

    /**
     * Used as both width and height, in pixels, of the centred cover image created or resized in
     * updateCover.
     */
    protected static volatile int globalCoverSize = 96;
    /**
     * Set to 0 by setGlobalCoverImage and returned by getGlobalCoverType.
     */
    protected static volatile int globalCoverType;
    protected static volatile int globalCoverImage;
    /**
     * Backdrop colour the overlay takes whenever a cover is shown; setCoverShown(false) swaps it
     * for transparent.
     */
    protected static volatile int videoBackgroundColor = Color.BLACK;
    /**
     * When non-zero, a loading cover that has no image still turns on the backdrop (see
     * sendCoverType).
     */
    protected static volatile int globalCoverEnabled;

    /**
     * Guards globalVideoLoadingImage and globalVideoLoadingTextAttr; the other static settings are
     * volatile and written without it.
     */
    protected static ReentrantLock globalLock = new ReentrantLock();

    //---------
    //视频画面容器
    private WHSurfaceView surfaceView;

    //覆盖层容器
    protected RelativeLayout overlayLayout;

    //---------
    //视图资源
    protected TextView bottomText;
    /**
     * These text views start null and are created on demand by applyTextAttr, one per POSITION
     * value.
     */
    protected TextView bottomRightText;
    protected TextView topLeftText;
    protected TextView rightText;
    protected TextView centerText;

    /**
     * Created lazily by updateCover the first time a cover with an image is requested.
     */
    protected ImageView coverImageView;
    protected View placeholderView;
    //---------

    private ScrShareAdapter scrShareAdapter;
    /**
     * Key returned by DrawScheduler.addTask; release needs it again to remove the task.
     */
    private String renderTaskKey;

    private RenderTask renderTask;
    /**
     * TextAttr entries filtered by position in removeMatchingMessages; every access goes through
     * messageLock.
     */
    private List<TextAttr> messageList;
    private ClickRunnable clickRunnable;

    /**
     * Single-slot mailbox: touch handling writes it through setPendingGesture and the render task
     * takes and clears it through getScale.
     */
    private TouchGesture pendingGesture;

    /**
     * Set by onSurfaceChanged and cleared after the next successful draw or by clearDisplay; while
     * set, the render task redraws the retained frame even without a new one.
     */
    private boolean videoViewChanged = false;
    /**
     * Set and cleared by the surface callbacks; while true the render task drops its GL renderer
     * instead of drawing.
     */
    protected boolean videoViewDestroyed = false;

    /**
     * A pair at 0,0 marks a pointer that has been lifted; onTouchEvent checks for that case on
     * single-finger moves.
     */
    private float touchDownX, secondTouchX;
    private float touchDownY, secondTouchY;
    // 按下时间，用于单击判断
    private long touchDownTime;

    /**
     * Together these describe the open single-tap window: lastClickTime is when the tap ended and
     * clickDelayTime how long a second tap may follow; both at 0 means no window.
     */
    private long lastClickTime;
    private long clickDelayTime;

    public WHGLScrShareLayout(Context context) {
        super(context);

        // The class lock makes the counter update and both id reads one step, so layouts built on
        // different threads still get distinct ids.
        synchronized (WHGLScrShareLayout.class) {
            instanceCounter += 3;
            surfaceViewId = instanceCounter + 1;
            overlayViewId = surfaceViewId + 1;
        }

        // Views must exist before initialize, because the render task it registers reads
        // surfaceView on its ticks.
        initViews(context);
        initialize();
    }

    /**
     * adapterLock orders bind, release and task replacement; clickLock guards the tap window,
     * gestureLock the gesture slot, stateLock the surface flags and messageLock messageList.
     */
    private ReentrantLock adapterLock = new ReentrantLock();
    private ReentrantLock clickLock = new ReentrantLock();
    private ReentrantLock gestureLock = new ReentrantLock();
    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock messageLock = new ReentrantLock();

    /**
     * Starts at -1, which matches no CoverType value, so the first sendCoverType call always posts
     * a cover change.
     */
    protected int currentCoverType = -1;

    //初始化视图
    protected void initViews(Context context) {
        surfaceView = new WHSurfaceView(context);
        overlayLayout = new RelativeLayout(context);
        {// init SurfaceView
            // The id set here is the one the surface callbacks compare against, so callbacks for
            // other surfaces are filtered out.
            surfaceView.setId(surfaceViewId);
            RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            surfaceView.setLayoutParams(surfaceLayoutParams);
            // Registers this layout for the surface created, changed and destroyed callbacks
            // below.
            surfaceView.addCallback(this);
        }

        {// init OverlayLayout
            RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlayLayout.setId(overlayViewId);
            overlayLayout.setLayoutParams(overlayLayoutParams);
        }

        // Children are added surface first and overlay second, so the overlay with its texts and
        // cover lies on top of the video.
        addView(surfaceView);
        addView(overlayLayout);
    }

    /**
     * Every overlay change decided in the render task is sent through this handler instead of
     * touching views directly.
     */
    protected ScrShareHandler handler = new ScrShareHandler(this);

    /**
     * One tick of rendering per run call. Its state is the fit and zoom parameters, the last
     * successful sizes, the retained frame and a queue of control messages fed by bindAdapter and
     * releaseAdapter.
     */
    private final class RenderTask implements Runnable {
        /**
         * Created lazily by ensureDrawScale for the current video and view sizes and destroyed
         * whenever sizes change, the surface goes away or a draw fails.
         */
        private GLDrawScale drawScale;

        /**
         * Copied from the adapter each tick; recycleFrame uses it to pick the ByteCache pool.
         */
        private long sessionId = 0;
        /**
         * Updated only by stopDrawing, to rate-limit its cover updates.
         */
        private long lastDrawTime;
        private boolean needsRedraw; // 尚未出帧时为 true

        // 视频尺寸（未缩放），sizeChanged = surface 或 视频尺寸变化时为 true
        private int videoWidth, videoHeight;
        /**
         * Sizes of the last successful draw; renderFrame compares the new sizes with them to set
         * sizeChanged, and resetRenderState zeroes them so the next frame counts as changed.
         */
        private int lastVideoWidth, lastVideoHeight;
        private int lastViewWidth, lastViewHeight;

        private int viewWidth, viewHeight;
        private boolean sizeChanged;

        // GL 裁剪参数：zoom 控制显示比例，panX/panY 控制中心偏移
        private float zoom;
        // 适配视图的基础缩放比例
        private float baseScale;

        // 画面左上角在视图中的位置
        private int initialX, initialY;
        // 传给 GL 的偏移量
        private float panX, panY;

        /**
         * The last frame accepted for drawing, kept so a resize or gesture can redraw it when no
         * new frame arrives; its buffer goes back to ByteCache only when replaced or on reset.
         */
        private Packet pendingFrame = null;
        /**
         * A Message kept for reuse: obtainPendingMessage hands it out once, and run stores each
         * processed message back here.
         */
        private Message pendingMessage = new Message();

        private ReentrantLock queueLock = new ReentrantLock();
        private ReentrantLock pendingLock = new ReentrantLock();
        private ReentrantLock adapterRefLock = new ReentrantLock();

        /**
         * Reused on every tick so draining the queue allocates no new list.
         */
        private LinkedList<Message> drainedMessages;
        private LinkedList<Message> messageQueue;
        private int fitPadX, fitPadY;

        /**
         * Held weakly, so the task itself does not keep the adapter reachable; a cleared reference
         * is handled like no adapter.
         */
        private WeakReference<ScrShareAdapter> adapterRef;
        private long frameTime;

        /**
         * The adapter may be null, as in initialize; run then only calls stopDrawing until one is
         * set.
         */
        RenderTask(ScrShareAdapter adapter) {
            zoom = 1f;
            baseScale = 1f;
            initialX = 0;
            initialY = 0;
            fitPadX = 0;
            fitPadY = 0;
            panX = 0;
            panY = 0;

            lastDrawTime = 0;
            needsRedraw = true;

            videoWidth = 0;
            videoHeight = 0;
            lastVideoWidth = 0;
            lastVideoHeight = 0;
            viewWidth = 0;
            viewHeight = 0;
            lastViewWidth = 0;
            lastViewHeight = 0;
            sizeChanged = false;

            messageQueue = new LinkedList<>();
            drainedMessages = new LinkedList<>();
            adapterRef = new WeakReference<>(adapter);
        }

        // GL 资源释放
        private void releaseDrawScale() {
            if (drawScale != null) {
                drawScale.destroy();
                drawScale = null;
            }
        }

        /**
         * Runs when there is no adapter. Because needsRedraw is cleared first, the threshold below
         * is 300 ms: with frameTime 1000 and lastDrawTime 800 the gap of 200 is recent, so unless
         * the surface changed nothing is sent.
         */
        private void stopDrawing() {
            needsRedraw = false;

            // Without a ready surface there is nothing to cover, and lastDrawTime is left as it
            // is.
            if (surfaceView == null || !surfaceView.isSurfaceReady()) {
                return;
            }

            long interval = frameTime - lastDrawTime;
            boolean drawnRecently = interval < (needsRedraw ? 0 : 300);
            boolean isChanged = isVideoViewChanged();

            if (drawnRecently && !isChanged) {
                return;
            }

            // sendCoverType posts the mode change only when the cover type differs from the last
            // one sent, so repeated calls here mostly refresh the backdrop.
            sendCoverType(CoverType.TYPE_COVER, globalCoverImage);
            lastDrawTime = frameTime;
        }

        /**
         * Clears the centre (loading) text: getGlobalVideoLoadingTextAttr always stamps code 2007, so
         * queued centre messages are dropped and the centre text is cleared. The other texts are
         * the binder's to clear (bindAdapter's clear, releaseAdapter's foreverAction): clearing all
         * here, after the bind, wiped the label set right after it (the sharer's name).
         */
        private void resetLoadingState() {
            if (getGlobalVideoLoadingTextAttr().code == 2007) {
                removeMessagesAt(POSITION.VIEW_CENTER);
                sendPosition(POSITION.VIEW_CENTER);
            }
        }

        /**
         * Handles the reset message: zoom and pan return to defaults, the retained frame is drawn
         * once more with those defaults and then returned to the cache, and the last sizes are
         * zeroed so the next frame recomputes the fit.
         */
        private void resetRenderState() {
            zoom = 1f;
            baseScale = 1f;
            initialX = 0;
            initialY = 0;
            fitPadX = 0;
            fitPadY = 0;
            panX = 0;
            panY = 0;

            // This draw happens before releaseDrawScale below, while a renderer may still exist;
            // drawBytes returns false harmlessly if there is none.
            if (pendingFrame != null && pendingFrame.payload != null) {
                drawBytes(pendingFrame.payload);
            }

            recycleFrame(pendingFrame);
            pendingFrame = null;

            lastVideoWidth = 0;
            lastVideoHeight = 0;
            lastViewWidth = 0;
            lastViewHeight = 0;

            // Set back to true so the loading cover shows until a new frame arrives.
            needsRedraw = true;
            releaseDrawScale();
        }

        /**
         * Returns true only with a ready surface and a renderer built for the current sizes. When
         * create fails the object stays in drawScale; renderFrame's else branch then releases it.
         */
        private boolean ensureDrawScale() {
            if (!surfaceView.isSurfaceReady()) {
                return false;
            }

            // A renderer built for old sizes is dropped so it is rebuilt below with the new ones.
            if (sizeChanged) {
                releaseDrawScale();
            }

            if (drawScale == null) {
                drawScale = new GLDrawScale();
                if (!drawScale.create(surfaceView, videoWidth, videoHeight, viewWidth, viewHeight)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Passing null gives a reference whose get returns null, which run treats as having no
         * adapter.
         */
        void setAdapter(ScrShareAdapter adapter) {
            adapterRefLock.lock();
            try {
                adapterRef = new WeakReference<>(adapter);
            } finally {
                adapterRefLock.unlock();
            }
        }

        /**
         * Hands out the stored message at most once; until run stores another, callers get a fresh
         * Message.
         */
        Message obtainPendingMessage() {
            pendingLock.lock();
            try {
                Message m = pendingMessage;
                if (null == m) {
                    return new Message();
                }

                pendingMessage = null;
                return m;
            } finally {
                pendingLock.unlock();
            }
        }

        // 处理消息，取帧绘制并同步缩放参数
        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();
                frameTime = now;

                checkClickTimeout(now);
                drainQueue(drainedMessages);
                for (Message m : drainedMessages) {
                    // what 0 is the reset request that bindAdapter and releaseAdapter enqueue
                    // after clearing the queue.
                    if (m.what == 0) {
                        resetRenderState();
                        resetLoadingState();
                    }

                    // Each message is stored in turn, so only the last one drained stays available
                    // for reuse.
                    storePendingMessage(m);
                }
                drainedMessages.clear();

                adapterRefLock.lock();
                ScrShareAdapter currentAdapter;
                try {
                    currentAdapter = adapterRef.get();
                } finally {
                    adapterRefLock.unlock();
                }

                // Adapter 无效，停止绘制
                if (currentAdapter == null) {
                    stopDrawing();
                    return;
                }

                // Read before renderFrame so any frame recycled during this tick goes to the
                // current session's pool.
                sessionId = currentAdapter.getSessionId();

                // getFrame may return null when there is no new frame; renderFrame then falls back
                // to the retained frame if a redraw is needed.
                renderFrame(currentAdapter.getFrame(tag));

                // Reports the top-left offset, zoom and fit scale, so the adapter sees the same
                // mapping that was just drawn.
                currentAdapter.updateScale(initialX, initialY, zoom, baseScale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 添加消息到队列尾部
        void enqueue(Message message) {
            // A null message is ignored rather than queued.
            if (message == null) {
                return;
            }

            queueLock.lock();
            try {
                messageQueue.add(message);
            } finally {
                queueLock.unlock();
            }
        }

        // 保存消息，供下次复用
        private void storePendingMessage(Message msg) {
            pendingLock.lock();
            try {
                pendingMessage = msg;
            } finally {
                pendingLock.unlock();
            }
        }

        // 清空所有待处理消息
        void clearQueue() {
            queueLock.lock();
            try {
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        // 取出所有待处理消息
        private void drainQueue(LinkedList<Message> tempList) {
            // Copies under queueLock and clears the queue, so run processes messages without
            // holding the lock and enqueue is never blocked for long.
            if (tempList == null) {
                return;
            }

            tempList.clear();
            queueLock.lock();
            try {
                tempList.addAll(messageQueue);
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        // 归还帧缓冲区到 ByteCache
        private void recycleFrame(Packet frame) {
            // Only the payload goes back to the pool; a null frame or payload is ignored. With
            // sessionId 5 the key ends in "_5", so buffers from different sessions stay in
            // separate pools.
            if (frame != null && frame.payload != null) {
                String key = "pool_key_data_draw_" + sessionId;
                ByteCache.getInstance().putBytes(key, frame.payload);
            }
        }

        /**
         * true turns the backdrop and cover on, false makes the overlay transparent and hides the
         * centre text, cover and placeholder (see setCoverShown).
         */
        private void sendBlackCover(boolean isBlack) {
            Bundle data = new Bundle();
            data.putBoolean("isBlack", isBlack);
            sendToHandler(ScrShareMsgType.CHANGE_COVER_BACKGROUND, data);
        }

        // 渲染布局 + GL 绘制
        private void renderFrame(Packet frame) {
            // Any frame, new or retained, means video exists, so the backdrop is removed and
            // needsRedraw is cleared before the checks below.
            if (frame != null || pendingFrame != null) {
                sendBlackCover(false);
                needsRedraw = false;
            }

            // Surface 不可用，释放资源
            if (surfaceView == null || !surfaceView.isSurfaceReady()) {
                // A frame that cannot be drawn is returned to the pool at once.
                recycleFrame(frame);
                releaseDrawScale();
                return;
            }

            // 尚未出帧，显示加载封面
            if (needsRedraw) {
                // Still no frame since the last reset, so the loading cover is requested and no GL
                // renderer is kept.
                sendCoverType(CoverType.TYPE_LOADING, globalVideoLoadingImage);
                recycleFrame(frame);
                releaseDrawScale();
                return;
            }

            boolean videoChanged = isVideoViewChanged();
            // After a surface change with no new frame, the retained frame is drawn again at the
            // new size.
            if (videoChanged && frame == null) {
                frame = pendingFrame;
            }

            // getScale empties the slot, so each gesture is applied at most once; a pending
            // gesture with no new frame likewise forces a redraw of the retained frame.
            TouchGesture gesture = getScale();
            if (gesture != null && frame == null) {
                frame = pendingFrame;
            }

            // The retained frame is recycled only when a different frame replaces it; when frame
            // is the retained frame itself it must not be recycled.
            if (frame != null && pendingFrame != null && frame != pendingFrame) {
                recycleFrame(pendingFrame);
                pendingFrame = null;
            }

            // Surface 已销毁，释放 GL 资源
            if (isVideoViewDestroyed()) {
                releaseDrawScale();
                return;
            }

            if (frame == null) {
                return;
            }

            // 同步视图与视频尺寸
            viewWidth = surfaceView.getWidth();
            viewHeight = surfaceView.getHeight();
            // The header's channel and layer fields serve as the video width and height in pixels.
            videoWidth = frame.header.channel;
            videoHeight = frame.header.layer;

            // 尺寸无效，等待下一帧
            if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
                releaseDrawScale();
                return;
            }

            // From here the frame is retained; it is not recycled until a later frame replaces it
            // or a reset clears it.
            pendingFrame = frame;
            // True when any dimension differs from the last successful draw; after a reset the
            // last values are 0, so the first frame always counts as changed.
            sizeChanged = (viewWidth != lastViewWidth)
                    || (viewHeight != lastViewHeight)
                    || (videoWidth != lastVideoWidth)
                    || (videoHeight != lastVideoHeight);

            // 应用手势缩放/平移
            applyTouchGesture(gesture);

            // The last sizes are stored only when the draw succeeds, so a failed draw leaves
            // sizeChanged true on the next tick and the renderer is rebuilt.
            if (ensureDrawScale() && drawBytes(frame.payload)) {
                lastViewWidth = viewWidth;
                lastViewHeight = viewHeight;
                lastVideoWidth = videoWidth;
                lastVideoHeight = videoHeight;

                // The changed flag is cleared only after the resized surface has really been
                // drawn.
                if (isVideoViewChanged()) {
                    setVideoViewChange(false);
                }
            } else {
                releaseDrawScale();
            }
        }

        // 发送封面类型到 UI 线程
        private void sendCoverType(int coverType, int imageRes) {
            if (imageRes == 0) {
                if (coverType == CoverType.TYPE_LOADING && globalCoverEnabled != 0) {
                    if (coverImageView != null && coverImageView.getVisibility() == View.GONE) {
                        sendBlackCover(true);
                    }
                } else if (coverImageView != null) {
                    final ImageView cover = coverImageView;
                    // The view change is posted to the UI thread instead of being made here on the
                    // render task's thread.
                    ThreadUtil.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            cover.setVisibility(View.GONE);
                        }
                    });
                }
            } else if (coverImageView != null && coverImageView.getVisibility() == View.GONE) {
                sendBlackCover(true);
            }

            if (currentCoverType == coverType) {
                return;
            }

            sendBlackCover(true);
            // Recorded before posting, so later ticks with the same type return early above;
            // setCoverShown reads this value on the UI thread.
            currentCoverType = coverType;

            Bundle data = new Bundle();
            data.putInt("type", coverType);
            data.putInt("imgId", imageRes);
            sendToHandler(ScrShareMsgType.CHANGE_COVER_MODE, data);
        }

        // 发送位置到 UI 线程
        private void sendPosition(int position) {
            Bundle data = new Bundle();
            data.putInt("position", position);
            sendToHandler(ScrShareMsgType.CHANGE_USE_POS, data);
        }

        // 手势计算：单指拖拽平移 / 双指捏合缩放 / 双击缩放
        private void applyTouchGesture(TouchGesture gesture) {
            if (sizeChanged) {
                // 尺寸变化时重置为适配全屏
                int alignedWidth = ((viewWidth + 3) >> 2) << 2;
                int alignedHeight = ((viewHeight + 3) >> 2) << 2;
                float scaleFactorW = (float) alignedWidth / videoWidth;
                float scaleFactorH = (float) alignedHeight / videoHeight;

                // The smaller factor is chosen so the whole video fits. View 1080x1920 with video
                // 1280x720: factors 0.84375 and 2.667, so baseScale is 0.84375, the fitted size
                // 1080x607, fitPadX 0 and fitPadY (1920 - 607) >> 1 = 656.
                if (scaleFactorW >= scaleFactorH) {
                    baseScale = scaleFactorH;
                    float rangeW = Float.valueOf(videoWidth * scaleFactorH).intValue();
                    float rangeH = Float.valueOf(videoHeight * scaleFactorH).intValue();
                    fitPadX = (alignedWidth - Float.valueOf(rangeW).intValue()) >> 1;
                    fitPadY = (alignedHeight - Float.valueOf(rangeH).intValue()) >> 1;
                } else {
                    baseScale = scaleFactorW;
                    float rangeW = Float.valueOf(videoWidth * scaleFactorW).intValue();
                    float rangeH = Float.valueOf(videoHeight * scaleFactorW).intValue();
                    fitPadX = (alignedWidth - Float.valueOf(rangeW).intValue()) >> 1;
                    fitPadY = (alignedHeight - Float.valueOf(rangeH).intValue()) >> 1;
                }

                // Zoom returns to 1 with the video centred by the padding; getScale empties the
                // slot so a gesture made for the old size is not applied later.
                zoom = 1f;
                initialX = fitPadX;
                initialY = fitPadY;
                panX = 0f;
                panY = 0f;
                getScale();
                gesture = null;
            }

            if (gesture == null) {
                return;
            }

            // Current on-screen size of the video; with baseScale 0.84375 and zoom 1.8 a 1280 px
            // wide video becomes 1944 px.
            int scaledW = Float.valueOf(videoWidth * baseScale * zoom).intValue();
            int scaledH = Float.valueOf(videoHeight * baseScale * zoom).intValue();

            Rect videoRect = new Rect();
            videoRect.top = initialY;
            videoRect.bottom = videoRect.top + scaledH;
            videoRect.left = initialX;
            videoRect.right = videoRect.left + scaledW;

            // The video rectangle is clipped to the view, so only touches on the visible part of
            // the video start a zoom or drag.
            if (videoRect.top < 0) {
                videoRect.top = 0;
            }

            if (videoRect.bottom > viewHeight) {
                videoRect.bottom = viewHeight;
            }

            if (videoRect.left < 0) {
                videoRect.left = 0;
            }

            if (videoRect.right > viewWidth) {
                videoRect.right = viewWidth;
            }

            if (gesture.isScale) {
                // 缩放处理
                int anchorX;
                int anchorY;

                // A double tap zooms about the tap point, a pinch about the midpoint of the two
                // starting fingers.
                if (gesture.isDoubleClick) {
                    anchorX = Float.valueOf(gesture.startX).intValue();
                    anchorY = Float.valueOf(gesture.startY).intValue();
                } else {
                    anchorX = Float.valueOf((gesture.startX + gesture.secondStartX) / 2).intValue();
                    anchorY = Float.valueOf((gesture.startY + gesture.secondStartY) / 2).intValue();
                }

                // Touches whose anchor lies outside the visible video are ignored.
                if (videoRect.contains(anchorX, anchorY)) {
                    float scaleDelta = 1f;

                    if (gesture.isDoubleClick) {
                        // At zoom 1 a double tap zooms to 1.8; at any other zoom the factor 1 /
                        // zoom returns to 1, for example 1 / 1.8 = 0.556.
                        scaleDelta = zoom == 1 ? 1.8f : 1 / zoom;
                    } else {
                        // The factor is the ratio of finger distances: spreading from 200 px apart
                        // to 300 px apart gives 1.5.
                        float touchDx1 = Math.abs(gesture.secondStartX - gesture.startX);
                        float touchDy1 = Math.abs(gesture.secondStartY - gesture.startY);
                        double touchDist1 = Math.pow(touchDx1 * touchDx1 + touchDy1 * touchDy1, 0.5);

                        float touchDx2 = Math.abs(gesture.secondEndX - gesture.endX);
                        float touchDy2 = Math.abs(gesture.secondEndY - gesture.endY);
                        double touchDist2 = Math.pow(touchDx2 * touchDx2 + touchDy2 * touchDy2, 0.5);

                        float scaleRatio = Double.valueOf(touchDist2).floatValue()
                                / Double.valueOf(touchDist1).floatValue();
                        scaleDelta = scaleRatio;
                    }

                    // Further zooming in stops once the total scale baseScale * zoom exceeds 3.
                    if (zoom * baseScale > 3.0f && scaleDelta >= 1.0f) {
                        return;
                    }

                    // At zoom 1 or below, shrinking is refused, so the video never gets smaller
                    // than its fitted size.
                    if (zoom <= 1.0f && scaleDelta <= 1.0f) {
                        return;
                    }

                    float previousZoom = zoom;
                    zoom *= scaleDelta;
                    float finalScale = scaleDelta;

                    // Zoom is clamped to [1, 3 / baseScale] and finalScale becomes the ratio
                    // actually applied. With baseScale 0.84375, zoom 3.0 and factor 1.5, zoom
                    // would reach 4.5; it is clamped to 3.556 and finalScale becomes 1.185.
                    if (zoom < 1.0f) {
                        zoom = 1.0f;
                        finalScale = 1.0f / previousZoom;
                    } else if (zoom * baseScale > 3.0f) {
                        zoom = 3.0f / baseScale;
                        finalScale = 3.0f / previousZoom / baseScale;
                    }

                    // Keeps the anchor fixed on screen: with anchor 540, initialX 0 and finalScale
                    // 1.8, the new left edge is 540 - 972 = -432.
                    int offsetX = anchorX - Float.valueOf((anchorX - initialX) * finalScale).intValue();
                    int offsetY = anchorY - Float.valueOf((anchorY - initialY) * finalScale).intValue();

                    int newScaledH = Float.valueOf(videoHeight * baseScale * zoom).intValue();
                    int newScaledW = Float.valueOf(videoWidth * baseScale * zoom).intValue();

                    initialX = offsetX;
                    // A video narrower than the view is centred; a wider one is clamped so no gap
                    // opens at either edge.
                    if (newScaledW <= viewWidth) {
                        initialX = (viewWidth - newScaledW) >> 1;
                    } else if (initialX > 0) {
                        initialX = 0;
                    } else if ((initialX + newScaledW) < viewWidth) {
                        initialX = viewWidth - newScaledW;
                    }

                    initialY = offsetY;
                    // The same centring or edge clamping applied vertically.
                    if (newScaledH <= viewHeight) {
                        initialY = (viewHeight - newScaledH) >> 1;
                    } else if (initialY > 0) {
                        initialY = 0;
                    } else if ((initialY + newScaledH) < viewHeight) {
                        initialY = viewHeight - newScaledH;
                    }

                    // pan is twice the distance of the top-left corner from where a centred video
                    // would sit, with the opposite sign on Y. Width 1944 in a 1080 view gives
                    // originX -432, so initialX -432 yields panX 0.
                    float originX = (viewWidth - newScaledW) >> 1;
                    float originY = (viewHeight - newScaledH) >> 1;
                    panX = (initialX - originX) * 2;
                    panY = (originY - initialY) * 2;
                }
            } else {
                // 单指拖拽处理
                if (videoRect.contains(Float.valueOf(gesture.startX).intValue(), Float.valueOf(gesture.startY).intValue())) {
                    // Horizontal drag applies only when the video is wider than the view. The left
                    // edge is clamped to [-(scaledW - viewWidth), 0], which is [-864, 0] for 1944
                    // px in 1080 px.
                    if (scaledW > viewWidth) {
                        float deltaX = gesture.endX - gesture.startX;
                        int tempOffsetX = initialX + Float.valueOf(deltaX).intValue();

                        if (tempOffsetX < -(scaledW - viewWidth)) {
                            tempOffsetX = -(scaledW - viewWidth);
                        } else if (tempOffsetX > 0) {
                            tempOffsetX = 0;
                        }

                        initialX = tempOffsetX;
                    }

                    // The same vertical clamping, applied only when the video is taller than the
                    // view.
                    if (scaledH > viewHeight) {
                        float deltaY = gesture.endY - gesture.startY;
                        int tempOffsetY = initialY + Float.valueOf(deltaY).intValue();

                        if (tempOffsetY < -(scaledH - viewHeight)) {
                            tempOffsetY = -(scaledH - viewHeight);
                        } else if (tempOffsetY > 0) {
                            tempOffsetY = 0;
                        }

                        initialY = tempOffsetY;
                    }

                    float originX = (viewWidth - scaledW) >> 1;
                    float originY = (viewHeight - scaledH) >> 1;
                    panX = (initialX - originX) * 2;
                    panY = (originY - initialY) * 2;
                }
            }
        }

        // 调用 GL 渲染画面到 Surface
        private boolean drawBytes(byte[] data) {
            if (drawScale == null) {
                return false;
            }

            if (!surfaceView.isSurfaceReady()) {
                return false;
            }

            int result = -1;
            // The surface view's own lock is held during drawing so the GL draw does not overlap
            // other work on the surface that takes the same lock.
            ReentrantLock renderLock = surfaceView.getLock();
            if (renderLock == null) {
                return false;
            }

            renderLock.lock();
            try {
                if (surfaceView.isSurfaceReady()) {
                    result = drawScale.draw(panX, panY, zoom, data);
                }
            } finally {
                renderLock.unlock();
            }

            return result == 0;
        }
    }

    /**
     * 获取封面图片
     * @return 封面图片资源 ID
     */
    public static int getGlobalCoverImage() {
        return globalCoverImage;
    }

    /**
     * 获取封面尺寸（像素）
     * @return 封面尺寸
     */
    private static int getGlobalCoverSize() {
        return globalCoverSize;
    }

    private static int getGlobalCoverType() {
        return globalCoverType;
    }

    /**
     * 获取全局视频加载图片
     * @return 加载图片资源 ID
     */
    public static int getGlobalVideoLoadingImage() {
        globalLock.lock();
        try {
            return globalVideoLoadingImage;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 获取全局视频加载文本属性
     * @return 加载提示文本属性
     */
    public static TextAttr getGlobalVideoLoadingTextAttr() {
        globalLock.lock();
        try {
            if (globalVideoLoadingTextAttr == null) {
                globalVideoLoadingTextAttr = new TextAttr("Loading", POSITION.VIEW_CENTER);
            }

            return globalVideoLoadingTextAttr.withCode(2007);
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * Runs performClick, delivering a single tap to the view's click listener.
     */
    private class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    /**
     * Posts the click to the UI thread. It is called from checkClickTimeout when a tap window
     * expires without a second tap, so it delivers the single tap rather than cancelling it.
     */
    private void cancelClickTimer() {
        ThreadUtil.runInUIThread(clickRunnable);
    }

    /**
     * Take-and-clear under gestureLock, so a gesture is handed to exactly one render tick.
     */
    private TouchGesture getScale() {
        gestureLock.lock();
        try {
            TouchGesture gesture = pendingGesture;
            pendingGesture = null;
            return gesture;
        } finally {
            gestureLock.unlock();
        }
    }

    /**
     * Runs overlay changes posted by the render task: CHANGE_USE_POS clears a text position,
     * CHANGE_COVER_MODE sets the cover image and type, and CHANGE_COVER_BACKGROUND shows or hides
     * the backdrop. Messages without data are ignored.
     */
    static class ScrShareHandler extends BaseHandler<WHGLScrShareLayout> implements Serializable {

        ScrShareHandler(WHGLScrShareLayout layout) {
            super(layout);
        }

        @Override
        protected void handleMessage(WHGLScrShareLayout layout, Message msg, Bundle data) {
            switch (msg.what) {
                case ScrShareMsgType.CHANGE_USE_POS: {
                    if (data != null) {
                        int position = data.getInt("position");
                        layout.clearText(position);
                    }
                }
                break;

                case ScrShareMsgType.CHANGE_COVER_MODE: {
                    if (data != null) {
                        int type = data.getInt("type");
                        int iconResId = data.getInt("imgId");
                        layout.updateCover(iconResId, type);
                    }
                }
                break;

                case ScrShareMsgType.CHANGE_COVER_BACKGROUND: {
                    if (data != null) {
                        boolean isBlack = data.getBoolean("isBlack");
                        layout.setCoverShown(isBlack);
                    }
                }
                break;
            }
        }

        @Override
        protected void beforeQuitLooper(WHGLScrShareLayout layout) {

        }
    }

    /**
     * These flags are written from the surface callbacks and read by the render task, so both
     * sides go through stateLock.
     */
    private boolean isVideoViewChanged() {
        stateLock.lock();
        try {
            return videoViewChanged;
        } finally {
            stateLock.unlock();
        }
    }

    private boolean isVideoViewDestroyed() {
        stateLock.lock();
        try {
            return videoViewDestroyed;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Read during ACTION_UP on the touch thread while checkClickTimeout may reset it on the render
     * thread, hence clickLock.
     */
    private long getClickDelayTime() {
        clickLock.lock();
        try {
            return clickDelayTime;
        } finally {
            clickLock.unlock();
        }
    }

    private long getLastClickTime() {
        clickLock.lock();
        try {
            return lastClickTime;
        } finally {
            clickLock.unlock();
        }
    }

    /**
     * A resource id of 0 is ignored, so an image once set cannot be cleared through this call. The
     * volatile fields are written without globalLock.
     */
    public static void setGlobalCoverImage(int coverImageRes) {
        if (coverImageRes == 0) {
            return;
        }

        globalCoverType = 0;
        globalCoverImage = coverImageRes;
    }

    /**
     * A 0 id is ignored and the previous image stays.
     */
    public static void setGlobalVideoLoadingImage(int globalVideoLoadingImageRes) {
        if (globalVideoLoadingImageRes == 0) {
            return;
        }

        globalLock.lock();
        try {
            globalVideoLoadingImage = globalVideoLoadingImageRes;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * null falls back to a centred "Loading" text instead of removing the loading text.
     */
    public static void setGlobalVideoLoadingTextAttr(TextAttr textAttr) {
        if (textAttr == null) {
            textAttr = new TextAttr("Loading", POSITION.VIEW_CENTER);
        }

        globalLock.lock();
        try {
            globalVideoLoadingTextAttr = textAttr;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * Applied the next time a cover or backdrop is shown; overlays already on screen keep the
     * colour they had.
     */
    public static void setVideoBackgroundColor(int color) {
        videoBackgroundColor = color;
    }

    private void setVideoViewChange(boolean changed) {
        stateLock.lock();
        try {
            videoViewChanged = changed;
        } finally {
            stateLock.unlock();
        }
    }

    private void setVideoViewDestroy(boolean isDestroyed) {
        stateLock.lock();
        try {
            videoViewDestroyed = isDestroyed;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Text, position and style for one overlay label. Sizes are in sp and paddings in pixels; the
     * default paddings are converted from dp when the instance is built. code marks special
     * entries, and the loading copy carries 2007.
     */
    public static class TextAttr {
        int position = POSITION.VIEW_CENTER;
        String text;
        int textSize = 16; // sp
        int textColor = Color.parseColor("#FFFFFF");
        int gravity = 0;
        /**
         * Converted per instance through AppContext, so building a TextAttr needs the application
         * context to be available.
         */
        int paddingLeft = toPx(10);
        int paddingTop = toPx(0);
        int paddingRight = toPx(10);
        int paddingBottom = toPx(10);
        int code;

        public TextAttr(String text, int position) {
            this.text = text;
            this.position = position;
        }

        public TextAttr(String text, int position, int textSize, int textColor, int gravity
                , int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
            this.textColor = textColor;
            this.gravity = gravity;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }


        public TextAttr(String text, int position, int textSize, int textColor, int gravity
                , int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int code) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
            this.textColor = textColor;
            this.gravity = gravity;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
            this.code = code;
        }

        private int toPx(int dp) {
            return DensityUtils.dpToPx(AppContext.getContext(), dp);
        }

        /**
         * Changes this instance and returns it, unlike withCode, which makes a copy.
         */
        public TextAttr withText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Copies every styling field into a new instance, so the caller's object is left
         * unchanged.
         */
        TextAttr withCode(int code) {
            return new TextAttr(text, position, textSize, textColor, gravity
                    , paddingLeft, paddingTop, paddingRight, paddingBottom, code);
        }
    }

    /**
     * Registers a task with no adapter at construction, so the scheduler may run it at once; it
     * only calls stopDrawing until an adapter is bound. The task is swapped under adapterLock, as
     * in bindAdapter and release.
     */
    protected void initialize() {
        messageList = new LinkedList<>();
        clickRunnable = new ClickRunnable();

        adapterLock.lock();
        try {
            renderTask = new RenderTask(null);
            renderTaskKey = DrawScheduler.getInstance().addTask(renderTask);
        } finally {
            adapterLock.unlock();
        }
    }

    /**
     * 解绑当前 adapter 并重置绘制，重新绑定 adapter 后可恢复
     */
    public void releaseAdapter(boolean foreverAction) {
        adapterLock.lock();
        try {
            if (scrShareAdapter != null) {
                // The adapter's scale is reset to the defaults (offset 0, zoom 1, scale 1) before
                // unbinding, so it does not keep the last zoom.
                scrShareAdapter.updateScale(0, 0, 1, 1);
                scrShareAdapter.unbind(tag);
                scrShareAdapter = null;
            }

            if (renderTask != null) {
                renderTask.setAdapter(null);
                Message msg = renderTask.obtainPendingMessage();
                msg.what = 0;
                // Clearing first makes the reset the only queued message.
                renderTask.clearQueue();
                renderTask.enqueue(msg);
            }
        } finally {
            adapterLock.unlock();
        }

        if (foreverAction) {
            clearDisplay();
        }
    }

    /**
     * 绑定一个处理器
     */
    public void bindAdapter(ScrShareAdapter scrShareAdapter, boolean clear) {
        if (scrShareAdapter == null) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        adapterLock.lock();
        try {
            if (this.scrShareAdapter == scrShareAdapter) {
                return;
            }

            if (this.scrShareAdapter != null) {
                this.scrShareAdapter.unbind(tag);
                this.scrShareAdapter = null;
            }

            // The task is null only after release, in which case a new one is built and registered
            // with the scheduler.
            if (renderTask == null) {
                renderTask = new RenderTask(scrShareAdapter);
                renderTaskKey = DrawScheduler.getInstance().addTask(renderTask);
            } else {
                renderTask.setAdapter(scrShareAdapter);
                Message msg = renderTask.obtainPendingMessage();
                msg.what = 0;
                renderTask.clearQueue();
                renderTask.enqueue(msg);
            }

            // Stored and bound only after the task has been switched, all under adapterLock.
            this.scrShareAdapter = scrShareAdapter;
            this.scrShareAdapter.bind(tag);
        } finally {
            adapterLock.unlock();
        }

        if (clear) {
            clearDisplay();
        }
    }

    /**
     * Same as bindAdapter with clear set, so the display is always cleared, except when this
     * adapter is already bound.
     */
    public void setScrShareAdapter(ScrShareAdapter scrShareAdapter) {
        if (scrShareAdapter == null) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        bindAdapter(scrShareAdapter, true);
    }

    /**
     * Unlike releaseAdapter, this removes the task from the scheduler and quits the handler before
     * clearing the display.
     */
    public void release() {
        adapterLock.lock();
        try {
            if (scrShareAdapter != null) {
                scrShareAdapter.unbind(tag);
                scrShareAdapter = null;
            }

            if (renderTask != null) {
                DrawScheduler.getInstance().removeTask(renderTaskKey, renderTask);
                renderTask = null;
            }
        } finally {
            adapterLock.unlock();
        }

        if (handler != null) {
            handler.quit();
        }

        clearDisplay();
    }

    /**
     * 视频视图可视状态改变
     *
     * @param visibility 可视状态
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        surfaceView.setVisibility(visibility);
        overlayLayout.setVisibility(visibility);
    }

    /**
     * 清屏
     */
    public void clearDisplay() {
        clearText(POSITION.ALL);
        setVideoViewChange(false);
        clearMessages();
    }

    /**
     * ALL and unknown positions give null, so applyTextAttr treats them as having no view yet.
     */
    private TextView getTextViewAt(int position) {
        switch (position) {
            case POSITION.ALL:
                break;
            case POSITION.VIEW_TOP:
                return topLeftText;

            case POSITION.VIEW_BOTTOM:
                return bottomText;

            case POSITION.VIEW_RIGHT:
                return rightText;

            case POSITION.RIGHT_BOTTOM:
                return bottomRightText;

            case POSITION.VIEW_CENTER:
                return centerText;
        }

        return null;
    }

    /**
     * Stores the view in the field for its position; ALL and unknown positions are ignored.
     */
    private void bindTextView(int position, TextView textView) {
        switch (position) {
            case POSITION.VIEW_TOP:
                topLeftText = textView;
                break;
            case POSITION.VIEW_BOTTOM:
                bottomText = textView;
                break;
            case POSITION.VIEW_RIGHT:
                rightText = textView;
                break;
            case POSITION.RIGHT_BOTTOM:
                bottomRightText = textView;
                break;
            case POSITION.VIEW_CENTER:
                centerText = textView;
                break;
        }
    }

    /**
     * 按文字属性显示文字，对应位置的文字视图不存在时自动创建
     *
     * @param attr 文字属性
     */
    public void applyTextAttr(TextAttr attr) {
        if (attr == null) {
            return;
        }

        int position = attr.position;
        TextView textView = getTextViewAt(position);

        if (TextUtils.isEmpty(attr.text)) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            } else {
                return;
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Layout params are rebuilt on each call: VIEW_TOP adds no rule and so sits at the
        // overlay's top-left, while the others align to the bottom, right, bottom-right or centre.
        switch (position) {
            case POSITION.VIEW_TOP: {

            }
            break;
            case POSITION.VIEW_BOTTOM: {
                params.addRule(ALIGN_PARENT_BOTTOM);
            }
            break;
            case POSITION.VIEW_RIGHT:
                params.addRule(ALIGN_PARENT_RIGHT);
                break;
            case POSITION.RIGHT_BOTTOM:
                params.addRule(ALIGN_PARENT_RIGHT);
                params.addRule(ALIGN_PARENT_BOTTOM);
                break;
            case POSITION.VIEW_CENTER:
                params.addRule(CENTER_IN_PARENT);
                break;
        }

        if (textView == null) {
            textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            textView.setLayoutParams(params);
            textView.setMaxLines(1);
            overlayLayout.addView(textView);
        } else {
            textView.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            textView.setLayoutParams(params);
            overlayLayout.invalidate();//刷新
        }

        textView.setText(attr.text);
        textView.setTextColor(attr.textColor);
        textView.setTextSize(attr.textSize);

        // Storing the view means the next call for this position updates it instead of adding
        // another.
        bindTextView(position, textView);
    }

    public void removeMessagesAt(int position) {
        messageLock.lock();
        try {
            removeMatchingMessages(position);
        } finally {
            messageLock.unlock();
        }
    }

    /**
     * ALL blanks and hides all five labels; any other position handles only its own label, and an
     * unknown position does nothing.
     */
    public void clearText(int position) {
        TextView textView;
        if (position == POSITION.ALL) {
            if (bottomText != null) {
                bottomText.setText("");
                bottomText.setVisibility(View.GONE);
            }

            if (topLeftText != null) {
                topLeftText.setText("");
                topLeftText.setVisibility(View.GONE);
            }

            if (rightText != null) {
                rightText.setText("");
                rightText.setVisibility(View.GONE);
            }

            if (bottomRightText != null) {
                bottomRightText.setText("");
                bottomRightText.setVisibility(View.GONE);
            }

            if (centerText != null) {
                centerText.setText("");
                centerText.setVisibility(View.GONE);
            }
        } else {
            switch (position) {
                case POSITION.VIEW_TOP:
                    textView = topLeftText;
                    break;
                case POSITION.VIEW_BOTTOM:
                    textView = bottomText;
                    break;
                case POSITION.VIEW_RIGHT:
                    textView = rightText;
                    break;
                case POSITION.RIGHT_BOTTOM:
                    textView = bottomRightText;
                    break;
                case POSITION.VIEW_CENTER:
                    textView = centerText;
                    break;
                default:
                    textView = null;
                    break;
            }

            if (textView != null) {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
        }
    }

    public void clearMessages() {
        messageLock.lock();
        try {
            messageList.clear();
        } finally {
            messageLock.unlock();
        }
    }

    /**
     * Showing sets the backdrop colour and reveals a hidden cover image, but a loading cover shows
     * the placeholder and hides the image. Hiding makes the overlay transparent and hides the
     * centre text, cover image and placeholder, which removes the loading label once video
     * appears.
     */
    protected void setCoverShown(boolean isShow) {
        if (isShow) {
            overlayLayout.setBackgroundColor(videoBackgroundColor);
            if (coverImageView != null && coverImageView.getVisibility() == View.GONE) {
                coverImageView.setVisibility(View.VISIBLE);
            }

            if (currentCoverType == CoverType.TYPE_LOADING) {
                if (placeholderView != null && placeholderView.getVisibility() == View.GONE) {
                    placeholderView.setVisibility(View.VISIBLE);
                }

                if (coverImageView != null) {
                    coverImageView.setVisibility(View.GONE);
                }
            }
        } else {
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            if (centerText != null && centerText.getVisibility() == View.VISIBLE) {
                centerText.setVisibility(View.GONE);
            }

            if (coverImageView != null && coverImageView.getVisibility() == View.VISIBLE) {
                coverImageView.setVisibility(View.GONE);
            }

            if (placeholderView != null && placeholderView.getVisibility() == View.VISIBLE) {
                placeholderView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Id 0 means no image: the loading text is shown at its position instead. Otherwise the cover
     * image is created or resized to globalCoverSize square and centred, the placeholder is hidden
     * and the image is shown over the backdrop colour.
     */
    protected void updateCover(int iconResId, int coverType) {
        if (iconResId == 0) {
            // 无图片时显示加载文字
            applyTextAttr(getGlobalVideoLoadingTextAttr());
            return;
        }

        if (coverImageView == null) {
            coverImageView = new ImageView(getContext());
            RelativeLayout.LayoutParams attr = new RelativeLayout.LayoutParams(
                    getGlobalCoverSize(), getGlobalCoverSize());
            attr.addRule(CENTER_IN_PARENT);
            coverImageView.setLayoutParams(attr);
            overlayLayout.addView(coverImageView);
        } else {
            RelativeLayout.LayoutParams pa = (RelativeLayout.LayoutParams) coverImageView.getLayoutParams();
            pa.width = getGlobalCoverSize();
            pa.height = getGlobalCoverSize();
            pa.addRule(CENTER_IN_PARENT);
            coverImageView.setLayoutParams(pa);
        }

        if(placeholderView!= null){
            placeholderView.setVisibility(View.GONE);
        }

        coverImageView.setVisibility(View.VISIBLE);
        coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        overlayLayout.setBackgroundColor(videoBackgroundColor);
        coverImageView.setImageResource(iconResId);
    }

    /**
     * Holds only the latest gesture until the render tick takes it; a pending pan is joined with
     * the next step of the same drag, so no step is lost. A pending double tap is not
     * overwritten by later moves.
     */
    private void setPendingGesture(TouchGesture gesture) {
        gestureLock.lock();
        try {
            if (pendingGesture != null && pendingGesture.isDoubleClick) {
                return;
            }
            // Joined pan example: a pending drag (10,10)->(30,10) and a new one (30,10)->(50,10)
            // become one drag (10,10)->(50,10).
            if (pendingGesture != null && !pendingGesture.isScale && !gesture.isScale
                    && pendingGesture.endX == gesture.startX && pendingGesture.endY == gesture.startY) {
                gesture.startX = pendingGesture.startX;
                gesture.startY = pendingGesture.startY;
            }

            pendingGesture = gesture;
        } finally {
            gestureLock.unlock();
        }
    }

    /**
     * (0, 0) closes any open tap window.
     */
    private void setClickTiming(long clickTime, long delay) {
        clickLock.lock();
        try {
            lastClickTime = clickTime;
            clickDelayTime = delay;
        } finally {
            clickLock.unlock();
        }
    }

    /**
     * Called on each render tick. With lastClickTime 1000, delay 120 and now 1130, the 130 ms gap
     * exceeds the window, so the window is closed and the single-tap click is posted. The post
     * happens after clickLock is released.
     */
    private void checkClickTimeout(long now) {
        boolean shouldCancel = false;

        clickLock.lock();
        try {
            if (0 != lastClickTime && 0 != clickDelayTime) {
                if ((now - lastClickTime) > clickDelayTime) {
                    shouldCancel = true;
                    lastClickTime = 0;
                    clickDelayTime = 0;
                }
            }
        } finally {
            clickLock.unlock();
        }

        if (shouldCancel) {
            cancelClickTimer();
        }
    }

    /**
     * Attaches the bundle only when present; the handler ignores messages without data.
     */
    private void sendToHandler(int what, Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    /**
     * Returning true routes every touch in this layout to onTouchEvent below, so child views never
     * receive touch events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Same id reservation as the single-argument constructor; every constructor must take ids
     * before initViews uses them.
     */
    public WHGLScrShareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        synchronized (WHGLScrShareLayout.class) {
            instanceCounter += 3;
            surfaceViewId = instanceCounter + 1;
            overlayViewId = surfaceViewId + 1;
        }

        initViews(context);
        initialize();
    }

    public WHGLScrShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        synchronized (WHGLScrShareLayout.class) {
            instanceCounter += 3;
            surfaceViewId = instanceCounter + 1;
            overlayViewId = surfaceViewId + 1;
        }

        initViews(context);
        initialize();
    }

    @Override
    public void onSurfaceCreated(int viewId, SurfaceHolder holder) {
        // Callbacks for other surfaces are ignored. Only this layout's surface view carries
        // surfaceViewId.
        if (viewId != surfaceViewId) {
            return;
        }
        setVideoViewDestroy(false);
    }

    @Override
    public void onSurfaceDestroyed(int viewId, SurfaceHolder holder) {
        // The render task sees the flag on its next tick and releases its GL renderer instead of
        // drawing.
        if (viewId != surfaceViewId) {
            return;
        }
        setVideoViewDestroy(true);
    }

    @Override
    public void onSurfaceChanged(int viewId, SurfaceHolder holder, int format, int width, int height) {
        // Setting the flag makes the next tick redraw the retained frame at the new surface size.
        if (viewId != surfaceViewId) {
            return;
        }

        setVideoViewChange(true);
    }

    /**
     * Until the surface is ready, touches go to the default handling. Otherwise drags of 10 px or
     * more become pan gestures, pinch changes of 18 px or more become zoom gestures, and short
     * taps either open a single-tap window or, inside an open one, become a double-tap zoom. Every
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!surfaceView.isSurfaceReady()) {
            return super.onTouchEvent(event);
        }

        int touchPoints = event.getPointerCount();
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchPoints == 2) {
                    touchDownX = event.getX(0);
                    touchDownY = event.getY(0);
                    secondTouchX = event.getX(1);
                    secondTouchY = event.getY(1);
                }

                // A second finger cancels any open single-tap window.
                setClickTiming(0L, 0L);
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchPoints == 1) {
                    // A pair at 0,0 means pointer 0 was lifted; the finger left down then has the
                    // coordinates stored as the second pointer, so those become the baseline.
                    if (touchDownX == 0 && touchDownY == 0) {
                        touchDownX = secondTouchX;
                        touchDownY = secondTouchY;
                    }

                    float moveX = Math.abs(event.getX(0) - touchDownX);
                    float moveY = Math.abs(event.getY(0) - touchDownY);
                    double moveDistance = Math.pow(moveX * moveX + moveY * moveY, 0.5);

                    // Below 10 px no gesture is made. Otherwise the baseline moves to the current
                    // point, so each gesture carries only the movement since the previous one.
                    if (Math.abs(moveDistance) >= 10) {
                        TouchGesture gesture = new TouchGesture();
                        gesture.isScale = false;
                        gesture.startX = touchDownX;
                        gesture.startY = touchDownY;
                        gesture.endX = event.getX(0);
                        gesture.endY = event.getY(0);

                        setPendingGesture(gesture);

                        touchDownX = gesture.endX;
                        touchDownY = gesture.endY;

                        setClickTiming(0L, 0L);
                    }
                } else if (touchPoints == 2) {
                    // 双指缩放
                    float moveX = Math.abs(secondTouchX - touchDownX);
                    float moveY = Math.abs(secondTouchY - touchDownY);
                    double moveDistance = Math.pow(moveX * moveX + moveY * moveY, 0.5);

                    float newMoveX = Math.abs(event.getX(1) - event.getX(0));
                    float newMoveY = Math.abs(event.getY(1) - event.getY(0));
                    double newMoveDistance = Math.pow(newMoveX * newMoveX + newMoveY * newMoveY, 0.5);

                    // Fires when the finger distance changes by 18 px or more since the last pinch
                    // step; both baselines then move to the current points.
                    if (Math.abs(newMoveDistance - moveDistance) >= 18) {
                        TouchGesture gesture = new TouchGesture();
                        gesture.isScale = true;
                        gesture.startX = touchDownX;
                        gesture.startY = touchDownY;
                        gesture.secondStartX = secondTouchX;
                        gesture.secondStartY = secondTouchY;
                        gesture.endX = event.getX(0);
                        gesture.endY = event.getY(0);
                        gesture.secondEndX = event.getX(1);
                        gesture.secondEndY = event.getY(1);

                        touchDownX = gesture.endX;
                        touchDownY = gesture.endY;
                        secondTouchX = gesture.secondEndX;
                        secondTouchY = gesture.secondEndY;

                        setPendingGesture(gesture);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Zeroes the lifted pointer's stored position, which the single-finger move branch
                // checks for.
                if (touchPoints == 2) {
                    int pointerIndex = event.getActionIndex();

                    if (pointerIndex == 0) {
                        touchDownX = 0;
                        touchDownY = 0;
                    } else if (pointerIndex == 1) {
                        secondTouchX = 0;
                        secondTouchY = 0;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchPoints == 1) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    float pointMoveX = Math.abs(currentX - touchDownX);
                    float pointMoveY = Math.abs(currentY - touchDownY);
                    double pointMoveDistance = Math.pow(pointMoveX * pointMoveX + pointMoveY * pointMoveY, 0.5);
                    long currentTime = System.currentTimeMillis();
                    long touchDuration = currentTime - touchDownTime;
                    // A tap needs under 10 px of movement and pressDuration above 150, which means
                    // the press lasted under 150 ms. Down at 1000 and up at 1100 gives 100 ms, so
                    // pressDuration is 200.
                    long pressDuration = 300 - touchDuration;

                    if (pointMoveDistance < 10 && pressDuration > 150) {
                        // A second tap inside the open window becomes a double-tap zoom at the
                        // first pointer's stored position and closes the window.
                        if (currentTime - getLastClickTime() < getClickDelayTime()) {
                            TouchGesture gesture = new TouchGesture();
                            gesture.isScale = true;
                            gesture.isDoubleClick = true;
                            gesture.startX = touchDownX;
                            gesture.startY = touchDownY;

                            setPendingGesture(gesture);

                            setClickTiming(0L, 0L);
                        } else {
                            // The window length is pressDuration, so a 100 ms press leaves 200 ms
                            // for a second tap before checkClickTimeout fires the single click.
                            long clickDelay = pressDuration;
                            setClickTiming(currentTime, clickDelay);
                        }
                    }
                }

                // All touch state is zeroed after the last finger lifts, so the next gesture
                // starts fresh.
                touchDownTime = 0L;
                touchDownX = 0;
                touchDownY = 0;
                secondTouchX = 0;
                secondTouchY = 0;
                break;
        }

        return true;
    }

    /**
     * Removes null entries and every entry for the given position. Callers must hold messageLock,
     * as removeMessagesAt does.
     */
    private void removeMatchingMessages(int position) {
        Iterator<TextAttr> iterator = messageList.iterator();

        while (iterator.hasNext()) {
            TextAttr attr = iterator.next();

            if (attr == null) {
                iterator.remove();
                continue;
            }

            if (attr.position == position) {
                iterator.remove();
            }
        }
    }

    /**
     * what codes sent by the render task and handled by ScrShareHandler.
     */
    private static class ScrShareMsgType {
        public static final int CHANGE_COVER_BACKGROUND = 1;
        public static final int CHANGE_COVER_MODE = 2;
        public static final int CHANGE_USE_POS = 3;
    }

    /**
     * ALL is accepted only by clearText; getTextViewAt and bindTextView ignore it.
     */
    private static class POSITION {
        public static final int VIEW_TOP = 0;
        public static final int VIEW_BOTTOM = 1;
        public static final int VIEW_RIGHT = 2;
        public static final int RIGHT_BOTTOM = 3;
        public static final int VIEW_CENTER = 4;
        public static final int ALL = -1;
    }

    /**
     * The type posted with a cover change; setCoverShown shows the placeholder instead of the
     * image for TYPE_LOADING.
     */
    protected static class CoverType {
        public static final int TYPE_COVER = 0; // 显示封面图片
        public static final int TYPE_LOADING = 2; // 显示加载图片
    }
}
