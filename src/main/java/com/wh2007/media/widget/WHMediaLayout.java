/*
 * A RelativeLayout that stacks a 5-pixel volume strip above a video WHSurfaceView and an overlay
 * RelativeLayout. The strip is a ProgressBar when an audio progress drawable was configured,
 * otherwise a WHSurfaceView painted by hand. The overlay holds the cover, forbidden and loading
 * visuals and up to five text labels. Each instance registers a DrawThread task with
 * DrawScheduler. On every pass that is not paused, that task drains queued reset messages, reads
 * the current render or audio adapter through weak references, draws the volume and hands the
 * latest Packet to GLDraw, or shows a state instead. Static fields hold defaults shared by every
 * layout, and per-instance flags are guarded by ReentrantLocks because run() reads what callers
 * and surface callbacks write.
 */
package com.wh2007.media.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.draw.DrawScheduler;
import com.wh2007.base.log.Logger;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.packet.Packet;
import com.wh2007.include.store.SettingsStore;
import com.wh2007.include.store.StringStore;
import com.wh2007.media.stream.GLDraw;
import com.wh2007.open.AppContext;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.ThreadUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class WHMediaLayout extends RelativeLayout implements ISurfaceCallback {
    /**
     * Passed as the key argument to every adapter call this layout makes (setString, erase,
     * remove, getInt, getPacket, setInt).
     */
    public final String logTag = this.toString();

    /**
     * Shared counter for view ids. Each constructor advances it by two under the class lock.
     */
    private static int idCounter = 0;

    /**
     * Both ids serve as view ids and as the id argument of the ISurfaceCallback methods. That
     * argument is how the callbacks tell the volume surface from the video surface.
     */
    protected final int audioId;          // 音频/音量图像ID
    protected final int videoId;          // 视频图像ID

    protected static volatile int globalCoverSize = 32;                                         // 全局封面图片默认大小（像素）
    protected static volatile int globalCoverType = 0;                                          // 全局封面状态类型
    protected static volatile int globalCoverImage;                                           // 全局封面状态图片ID
    protected ImageView coverImage;                                                           // 封面图片控件
    protected int coverImgSize = -1;                                                            // 内部封面图片大小，-1为默认

    protected static volatile int globalForbidSize = 32;                                        // 全局禁止状态图片默认大小（像素）
    protected static volatile int globalForbidType = 0;                                         // 全局禁止状态类型
    protected static int globalForbidImage;                                                   // 全局禁止状态图片ID
    protected static TextAttr globalForbidTextAttr;                                             // 全局禁止状态文字
    protected int forbidImgSize = -1;                                                           // 内部禁止图片大小，-1为默认

    protected static volatile int globalLoadingSize = 32;                                       // 全局Loading默认大小（像素）
    protected static volatile int globalLoadingType = 0;                                        // 全局Loading状态类型
    protected static volatile int globalLoadingLayout;                                        // 全局Loading布局ID
    protected View loadingView;                                                                 // loading布局控件
    protected static int globalLoadingImage;                                                  // 全局Loading状态图片ID
    protected static TextAttr globalLoadingTextAttr;                                            // 全局Loading状态文字
    protected int loadingSize = -1;                                                             // 内部loading图片大小，-1为默认

    /**
     * Applied to the overlay whenever a state image or black background is shown. A change takes
     * effect the next time one of those is set.
     */
    protected static volatile int videoBackgroundColor = Color.BLACK;                           // 画面背景颜色

    protected static volatile int audioProgressDrawable = 0;                                    // 音量水平进度条图片资源ID
    /**
     * drawVolume compares elapsed time with <=, so with 200 the next redraw needs more than 200 ms
     * since the last one.
     */
    protected static long drawVolumeDelay = 200L;                                         // 音量绘制间隔时间，默认200ms

    /**
     * The static locks guard the static settings named after them. The cover settings and
     * videoBackgroundColor are written without a lock and are declared volatile instead.
     */
    protected static ReentrantLock globalLoadingLock = new ReentrantLock();
    protected static ReentrantLock globalForbidLock = new ReentrantLock();
    protected static ReentrantLock volumeDelayLock = new ReentrantLock();
    protected static ReentrantLock globalDrawTypeLock = new ReentrantLock();
    protected static ReentrantLock loadingLayoutLock = new ReentrantLock();

    /**
     * Used by drawFrame for every layout that has not switched on a custom draw type.
     */
    protected static int globalDrawType;                                               // 普通视频绘制模式

    /**
     * setState does not post a new state message while the requested type equals this value.
     * reset() does not clear it.
     */
    protected int currentState = -1;                                                            // 当前状态，-1，未知，0，封面图片，1，禁止状态图片，2，Loading状态图片

    /**
     * Per-instance handler; every view change requested from the draw path is posted to it as
     * message 1, 2 or 3. release() quits it.
     */
    protected MediaHandler handler = new MediaHandler(this);

    /**
     * Sent to the render adapter through setInt when an adapter is attached. drawFrame reads it
     * directly to choose its log tags.
     */
    protected volatile int renderMode = 0;                                            // 渲染模式，0，大，1，小

    /**
     * videoLock guards videoBlack, videoPaused, videoViewChanged and videoViewDestroyed. audioLock
     * guards audioViewChanged, videoDrawLock guards videoDrawCustom and videoDrawType, adapterLock
     * guards the two adapters and drawThread, and textLock guards textAttrs.
     */
    protected ReentrantLock pauseLock = new ReentrantLock();                          // 是否暂停锁
    protected ReentrantLock audioLock = new ReentrantLock();
    protected ReentrantLock videoLock = new ReentrantLock();
    protected ReentrantLock adapterLock = new ReentrantLock();
    protected ReentrantLock renderModeLock = new ReentrantLock();
    protected ReentrantLock videoDrawLock = new ReentrantLock();
    protected ReentrantLock textLock = new ReentrantLock();

    protected boolean audioViewChanged = false;                                                 // 音量视图是否改变
    protected boolean paused = false;                                                           // 全局暂停绘制标志
    protected boolean videoBlack = false;                                                       // 视频全黑绘制标志
    protected boolean videoPaused = false;                                                      // 视频画面暂停
    protected boolean videoViewChanged = false;                                                 // 视频视图是否改变
    protected boolean videoViewDestroyed = false;                                               // 视频视图是否已销毁

    protected boolean videoDrawCustom = false;                                                  // 自定义视频绘制标志
    protected int videoDrawType = 0;                                            // 视频绘制模式

    /**
     * Strong references to the attached adapters; the draw thread only holds weak ones.
     * setAdapters, release and clearAll leave at most one of the two non-null.
     */
    protected StringStore audioAdapter;
    protected SettingsStore renderAdapter;

    /**
     * drawKey is the key DrawScheduler.addTask returned for drawThread, and release() needs it to
     * remove the task.
     */
    protected DrawThread drawThread;
    protected String drawKey;

    protected WHSurfaceView audioSurface;
    protected WHSurfaceView videoSurface;
    protected ProgressBar volumeBar;
    protected RelativeLayout overlayLayout;
    /**
     * Created in initDrawThread and guarded by textLock.
     */
    protected List<TextAttr> textAttrs;
    protected TextView topLeftText;
    protected TextView bottomText;
    protected TextView rightText;
    protected TextView rightBottomText;
    protected TextView centerText;

    /**
     * Each constructor claims the next two ids under the class lock, so the first layout gets
     * audioId 2 and videoId 3 and the second gets 4 and 5. initViews runs before initDrawThread so
     * the surfaces exist by the time the draw task is registered.
     */
    public WHMediaLayout(Context context) {
        super(context);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            audioId = idCounter;
            videoId = audioId + 1;
        }
        initViews(context);
        initDrawThread();
    }

    /**
     * Read under volumeDelayLock because setDrawVolumeDelay may be called from another thread than
     * the draw task.
     */
    private static long getDrawVolumeDelay() {
        long value;
        WHMediaLayout.volumeDelayLock.lock();
        try {
            value = WHMediaLayout.drawVolumeDelay;
        } finally {
            WHMediaLayout.volumeDelayLock.unlock();
        }
        return value;
    }

    public static int getGlobalCoverImage() {
        return globalCoverImage;
    }

    /**
     * Returns the per-instance size when one was set. For example, setCoverImgSize(48) gives 48,
     * while the default -1 falls back to globalCoverSize (32 unless changed).
     */
    private int getGlobalCoverSize() {
        int value;
        if (coverImgSize != -1) {
            value = coverImgSize;
        } else {
            value = globalCoverSize;
        }
        return value;
    }

    private static int getGlobalCoverType() {
        return globalCoverType;
    }

    public static int getGlobalDrawVideoType() {
        int value;
        WHMediaLayout.globalDrawTypeLock.lock();
        try {
            value = WHMediaLayout.globalDrawType;
        } finally {
            WHMediaLayout.globalDrawTypeLock.unlock();
        }

        return value;
    }

    /**
     * Same fallback rule as the cover size: forbidImgSize unless it is -1, else globalForbidSize.
     */
    private int getGlobalForbiddenSize() {
        int value;
        if (forbidImgSize != -1) {
            value = forbidImgSize;
        } else {
            value = globalForbidSize;
        }
        return value;
    }

    private static int getGlobalForbiddenType() {
        return globalForbidType;
    }

    /**
     * Same fallback rule: loadingSize unless it is -1, else globalLoadingSize.
     */
    private int getGlobalLoadingSize() {
        int value;
        if (loadingSize != -1) {
            value = loadingSize;
        } else {
            value = globalLoadingSize;
        }
        return value;
    }

    private static int getGlobalLoadingType() {
        return globalLoadingType;
    }

    /**
     * Returns 0 until an image has been set, and setState treats that 0 as "no image".
     */
    public static int getGlobalVideoForbidImage() {
        int value;
        WHMediaLayout.globalForbidLock.lock();
        try {
            value = WHMediaLayout.globalForbidImage;
        } finally {
            WHMediaLayout.globalForbidLock.unlock();
        }

        return value;
    }

    /**
     * Creates the centred "Forbidden" default on first use. It returns a copy, so a caller can
     * change the result without altering the shared default.
     */
    public static TextAttr getGlobalVideoForbidTextAttr() {
        TextAttr value;
        WHMediaLayout.globalForbidLock.lock();
        try {
            if (globalForbidTextAttr == null) {
                globalForbidTextAttr = new TextAttr("Forbidden", 4);
            }
            value = globalForbidTextAttr.copy();
        } finally {
            WHMediaLayout.globalForbidLock.unlock();
        }

        return value;
    }

    public static int getGlobalVideoLoadingImage() {
        int value;
        WHMediaLayout.globalLoadingLock.lock();
        try {
            value = WHMediaLayout.globalLoadingImage;
        } finally {
            WHMediaLayout.globalLoadingLock.unlock();
        }

        return value;
    }

    /**
     * Same pattern as the forbidden text: a centred "Loading" default is created lazily and a copy
     * is returned.
     */
    public static TextAttr getGlobalVideoLoadingTextAttr() {
        TextAttr value;
        WHMediaLayout.globalLoadingLock.lock();
        try {
            if (globalLoadingTextAttr == null) {
                globalLoadingTextAttr = new TextAttr("Loading", 4);
            }
            value = globalLoadingTextAttr.copy();
        } finally {
            WHMediaLayout.globalLoadingLock.unlock();
        }

        return value;
    }

    /**
     * The private getters below read each flag under the same lock its setter uses, because the
     * draw task and the surface callbacks run independently.
     */
    private boolean isAudioViewChanged() {
        boolean value;
        audioLock.lock();
        try {
            value = audioViewChanged;
        } finally {
            audioLock.unlock();
        }

        return value;
    }

    private boolean isVideoBlack() {
        boolean value;
        videoLock.lock();
        try {
            value = videoBlack;
        } finally {
            videoLock.unlock();
        }

        return value;
    }

    private boolean isVideoViewChanged() {
        boolean changed;
        videoLock.lock();
        try {
            changed = videoViewChanged;
        } finally {
            videoLock.unlock();
        }
        return changed;
    }

    private boolean isVideoViewDestroyed() {
        boolean destroyed;
        videoLock.lock();
        try {
            destroyed = videoViewDestroyed;
        } finally {
            videoLock.unlock();
        }
        return destroyed;
    }

    /**
     * 设置音量水平滚动条滚动图片资源ID
     *
     * @param resId 音量进度条图片资源ID
     */
    public static void setAudioProgressDrawable(int resId) {
        // 0 is ignored, so this setter cannot switch back to the surface strip. The value is only
        // read in initViews, so only layouts created after the call get a ProgressBar.
        if (resId == 0) {
            return;
        }

        audioProgressDrawable = resId;
    }

    private void setAudioViewChange(boolean changed) {
        audioLock.lock();
        try {
            this.audioViewChanged = changed;
        } finally {
            audioLock.unlock();
        }
    }

    /**
     * 设置音量更新绘制默认时间间隔
     *
     * @param drawVolumeDelay 时间间隔，单位ms
     */
    public static void setDrawVolumeDelay(long drawVolumeDelay) {
        // No range check is made. With 0, a redraw still needs at least one millisecond since the
        // previous one, because drawVolume uses <=.
        volumeDelayLock.lock();
        try {
            WHMediaLayout.drawVolumeDelay = drawVolumeDelay;
        } finally {
            volumeDelayLock.unlock();
        }
    }

    /**
     * 设置全局封面图片的资源ID
     *
     * @param resId 封面图片资源ID
     */
    public static void setGlobalCoverImage(int resId) {
        // 0 is ignored. The type goes back to 0 while the size set by an earlier WithSize call is
        // kept.
        if (resId == 0) {
            return;
        }

        globalCoverType = 0;
        globalCoverImage = resId;
    }

    /**
     * 变更全局渲染类型
     *
     * @param type 渲染类型
     */
    public static void setGlobalDrawVideoType(int type) {
        // A change alters drawType in drawFrame, which sets drawChanged, and the GLDraw instance
        // is recreated with the new type on the next frame.
        WHMediaLayout.globalDrawTypeLock.lock();
        try {
            WHMediaLayout.globalDrawType = type;
        } finally {
            WHMediaLayout.globalDrawTypeLock.unlock();
        }
    }

    /**
     * 设置全局窗口禁止状态的背景图片资源ID
     *
     * @param resId 窗口禁止状态背景图片资源ID
     */
    public static void setGlobalVideoForbidImage(int resId) {
        // 0 is ignored. Unlike setGlobalForbidImageWithSize, this leaves the forbidden size and
        // type as they are.
        if (resId == 0) {
            return;
        }

        WHMediaLayout.globalForbidLock.lock();
        try {
            globalForbidImage = resId;
        } finally {
            WHMediaLayout.globalForbidLock.unlock();
        }
    }

    /**
     * 设置窗口禁止状态的文字属性，Null时使用默认提示，恢复默认提示需要调用该方法并传入null
     *
     * @param attr 窗口禁止状态文字属性
     */
    public static void setGlobalVideoForbidTextAttr(TextAttr attr) {
        // The passed object is stored by reference, so later changes to it by the caller show up
        // in the copies handed out afterwards.
        if (attr == null) {
            attr = new TextAttr("Forbidden", 4);
        }
        WHMediaLayout.globalForbidLock.lock();
        try {
            globalForbidTextAttr = attr;
        } finally {
            WHMediaLayout.globalForbidLock.unlock();
        }
    }

    /**
     * 设置窗口Loading状态的背景图片资源ID
     *
     * @param resId 窗口Loading状态背景图片资源ID
     */
    public static void setGlobalVideoLoadingImage(int resId) {
        // 0 is ignored. The loading size and type are left as they are.
        if (resId == 0) {
            return;
        }

        WHMediaLayout.globalLoadingLock.lock();
        try {
            globalLoadingImage = resId;
        } finally {
            WHMediaLayout.globalLoadingLock.unlock();
        }
    }

    /**
     * 设置窗口Loading状态的文字属性，Null时使用默认提示，恢复默认提示需要调用该方法并传入null
     *
     * @param attr 窗口Loading状态文字属性
     */
    public static void setGlobalVideoLoadingTextAttr(TextAttr attr) {
        // The same null rule as the forbidden text: null restores a new centred "Loading" default,
        // and a non-null object is stored by reference.
        if (attr == null) {
            attr = new TextAttr("Loading", 4);
        }
        WHMediaLayout.globalLoadingLock.lock();
        try {
            globalLoadingTextAttr = attr;
        } finally {
            WHMediaLayout.globalLoadingLock.unlock();
        }
    }

    /**
     * 设置画面背景颜色（默认颜色：黑色）
     *
     * @param color 视频背景颜色
     */
    public static void setVideoBackgroundColor(int color) {
        // Only backgrounds set after this call use the new colour.
        videoBackgroundColor = color;
    }

    /**
     * The setters below write each flag under the lock its getter reads with.
     */
    private void setVideoViewChange(boolean changed) {
        videoLock.lock();
        try {
            this.videoViewChanged = changed;
        } finally {
            videoLock.unlock();
        }
    }

    private void setVideoViewDestroy(boolean destroyed) {
        videoLock.lock();
        try {
            this.videoViewDestroyed = destroyed;
        } finally {
            videoLock.unlock();
        }
    }

    public boolean isVideoDrawCustom() {
        boolean value;
        videoDrawLock.lock();
        try {
            value = videoDrawCustom;
        } finally {
            videoDrawLock.unlock();
        }
        return value;
    }

    public boolean isVideoPaused() {
        boolean paused;
        videoLock.lock();
        try {
            paused = videoPaused;
        } finally {
            videoLock.unlock();
        }
        return paused;
    }

    /**
     * The render adapter is detached and the draw task removed from DrawScheduler under
     * adapterLock, then the handler is quit, then the flags are cleared. After this drawThread is
     * null, so a later setRenderAdapter with a different adapter registers a fresh task. The audio
     * adapter reference is not touched.
     */
    public void release() {
        adapterLock.lock();
        try {
            if (renderAdapter != null) {
                renderAdapter.setString(logTag);
                renderAdapter = null;
            }
            if (drawThread != null) {
                DrawScheduler.getInstance().removeTask(drawKey, drawThread);
                drawThread = null;
            }
        } finally {
            adapterLock.unlock();
        }

        if (handler != null) {
            handler.quit();
        }
        reset();
    }

    public int getRenderMode() {
        int value;
        renderModeLock.lock();
        try {
            value = renderMode;
        } finally {
            renderModeLock.unlock();
        }
        return value;
    }

    public int getVideoDrawType() {
        int value;
        videoDrawLock.lock();
        try {
            value = videoDrawType;
        } finally {
            videoDrawLock.unlock();
        }
        return value;
    }

    /**
     * Clears the black, pause and view-changed flags and the text list. Adapters, currentState,
     * videoViewDestroyed and the custom draw type are kept.
     */
    public void reset() {
        setVideoBlack(false);
        setVideoPause(false);
        setPause(false);
        setAudioViewChange(false);
        setVideoViewChange(false);
        clearTextAttrs();
    }

    /**
     * 设置音频音量适配器
     *
     * @param adapter 音频音量适配器
     */
    public void setAudioAdapter(StringStore adapter) {
        // Switches to audio-only mode: setAdapters drops any render adapter and always ends with
        // reset() on this path.
        if (adapter == null) {
            throw new NullPointerException("AudioAdapter can't be null !");
        }

        setAdapters(adapter, null, true);
    }

    /**
     * -1 restores the static default. The value is read by getStateSize when the next state image
     * is laid out.
     */
    public void setCoverImgSize(int coverImgSize) {
        this.coverImgSize = coverImgSize;
    }

    public void setForbidImgSize(int forbidImgSize) {
        this.forbidImgSize = forbidImgSize;
    }

    public void setLoadingSize(int loadingSize) {
        this.loadingSize = loadingSize;
    }

    /**
     * While paused, run() returns before draining messages, so queued resets wait and the last
     * drawn content stays on screen.
     */
    public void setPause(boolean pause) {
        pauseLock.lock();
        try {
            this.paused = pause;
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * The video surface rounds itself. The overlay is clipped by an outline only on Lollipop and
     * above, and the outline is rebuilt from the overlay's size each time it is requested.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setRadius(final int radius) {
        if (videoSurface != null) {
            videoSurface.setRadius(radius);
        }

        if (overlayLayout != null) {
            if (!AndroidVersion.isLollipopOrAbove()) return;
            overlayLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline has the view's whole size, with its origin at the view's own
                    // top-left corner.
                    Rect selfRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    // The same radius is used for every corner, matching the value given to
                    // videoSurface.
                    outline.setRoundRect(selfRect, radius);
                }
            });
            // Without clipToOutline the outline would only shape shadows, and the overlay's
            // children would not be clipped.
            overlayLayout.setClipToOutline(true);
        }
    }

    /**
     * 设置视频渲染适配器
     *
     * @param adapter 视频渲染适配器
     */
    public void setRenderAdapter(SettingsStore adapter) {
        // Passing the adapter that is already attached changes nothing and skips the reset.
        if (adapter == null) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        setAdapters(null, adapter, true);
    }

    /**
     * 设置渲染模式
     *
     * @param renderMode 0，大窗口，1，小窗口
     */
    public void setRenderMode(int renderMode) {
        // The new mode reaches a render adapter only when one is next attached in setAdapters.
        // drawFrame reads it on every frame for its log tags.
        renderModeLock.lock();
        try {
            this.renderMode = renderMode;
        } finally {
            renderModeLock.unlock();
        }
    }

    /**
     * While true, drawFrame draws nothing, posts a black background on each pass and recycles
     * incoming packets.
     */
    public void setVideoBlack(boolean black) {
        videoLock.lock();
        try {
            this.videoBlack = black;
        } finally {
            videoLock.unlock();
        }
    }

    /**
     * false makes drawFrame use the global draw type again.
     */
    public void setVideoDrawCustom(boolean custom) {
        videoDrawLock.lock();
        try {
            videoDrawCustom = custom;
        } finally {
            videoDrawLock.unlock();
        }
    }

    /**
     * Setting a type also turns custom mode on, so this layout's type wins over the global one
     * until setVideoDrawCustom(false).
     */
    public void setVideoDrawType(int videoDrawType) {
        videoDrawLock.lock();
        try {
            this.videoDrawType = videoDrawType;
            videoDrawCustom = true;
        } finally {
            videoDrawLock.unlock();
        }
    }

    /**
     * While paused and the surface has not changed, new packets are recycled and the last picture
     * stays. A surface change makes drawFrame redraw the held frame once.
     */
    public void setVideoPause(boolean videoPaused) {
        videoLock.lock();
        try {
            this.videoPaused = videoPaused;
        } finally {
            videoLock.unlock();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        videoSurface.setVisibility(visibility);
        if (audioSurface != null) {
            audioSurface.setVisibility(visibility);
        }
        if (volumeBar != null) {
            volumeBar.setVisibility(visibility);
        }
        overlayLayout.setVisibility(visibility);
    }

    public boolean isPaused() {
        pauseLock.lock();
        try {
            return paused;
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * 隐藏音量条
     */
    public void hideAudioViews() {
        // GONE removes the strip from layout, not only from view.
        if (audioSurface != null) {
            audioSurface.setVisibility(GONE);
        }
        if (volumeBar != null) {
            volumeBar.setVisibility(GONE);
        }
    }

    /**
     * Same id allocation and setup as the single-argument constructor.
     */
    public WHMediaLayout(Context context, AttributeSet attr) {
        super(context, attr);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            audioId = idCounter;
            videoId = audioId + 1;
        }
        initViews(context);
        initDrawThread();
    }

    /**
     * The first DrawThread has no adapter, so until one is attached its passes only reach
     * showCover.
     */
    protected void initDrawThread() {
        textAttrs = new LinkedList<>();
        adapterLock.lock();
        try {
            drawThread = new DrawThread(null);
            drawKey = DrawScheduler.getInstance().addTask(drawThread);
        } finally {
            adapterLock.unlock();
        }
    }

    /**
     * 设置全局Loading状态的背景图片资源ID
     *
     * @param resId 窗口Loading状态背景图片资源ID
     */
    public static void setGlobalLoadingImageWithSize(int resId, int size) {
        // Size, type 2 and image are written together under one lock.
        if (resId == 0) {
            return;
        }

        WHMediaLayout.globalLoadingLock.lock();
        try {
            globalLoadingSize = size;
            globalLoadingType = 2;
            globalLoadingImage = resId;
        } finally {
            WHMediaLayout.globalLoadingLock.unlock();
        }
    }

    /**
     * 设置全局Loading状态的背景布局
     *
     * @param resId 窗口Loading状态布局资源ID
     */
    public static void setGlobalLoadingLayoutWithSize(int resId, int size) {
        // Once a layout is set, the loading state inflates it instead of showing an image. This
        // holds even when no loading image exists, because setState only lets an imgId of 0
        // through for type 2 when globalLoadingLayout is non-zero.
        if (resId == 0) {
            return;
        }

        loadingLayoutLock.lock();
        try {
            globalLoadingLayout = resId;
            globalLoadingSize = size;
        } finally {
            loadingLayoutLock.unlock();
        }
    }

    /**
     * 设置全局禁止状态的背景图片资源ID
     *
     * @param resId 背景图片资源ID
     */
    public static void setGlobalForbidImageWithSize(int resId, int size) {
        // Size, type 2 and image are written together under the forbid lock.
        if (resId == 0) {
            return;
        }

        globalForbidLock.lock();
        try {
            globalForbidSize = size;
            globalForbidType = 2;
            WHMediaLayout.globalForbidImage = resId;
        } finally {
            globalForbidLock.unlock();
        }
    }

    /**
     * The static drawable decides, at construction, which of the two strip views exists; the other
     * stays null for the life of the layout.
     */
    protected void initViews(Context context) {
        if (audioProgressDrawable != 0) {
            volumeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            volumeBar.setId(audioId);
            // The max equals the Short.MAX_VALUE scale drawVolume uses on the surface variant, so
            // a volume value goes straight into setProgress.
            volumeBar.setMax(Short.MAX_VALUE);
            volumeBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            volumeBar.setProgressDrawable(getResources().getDrawable(audioProgressDrawable));

            // The strip is 5 pixels tall, not 5 dp, and spans the full width.
            LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
            volumeBar.setLayoutParams(lp1);
            addView(volumeBar);
        } else {
            audioSurface = new WHSurfaceView(context);
            audioSurface.setId(audioId);
            LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
            audioSurface.setLayoutParams(lp1);
            // Only the surface variant registers for callbacks, so with a ProgressBar no
            // audio-surface events arrive and audioViewChanged stays false.
            audioSurface.addCallback(this); //音量条
            addView(audioSurface);
        }

        videoSurface = new WHSurfaceView(context);
        overlayLayout = new RelativeLayout(context);

        videoSurface.setId(videoId);
        LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The video surface and the overlay both sit below the strip by its id. The overlay is
        // added after the video surface, so it is later in child order and covers it when its
        // background is opaque.
        lp2.addRule(BELOW, audioId);
        videoSurface.setLayoutParams(lp2);

        videoSurface.addCallback(this);

        LayoutParams lp3 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp3.addRule(BELOW, audioId);
        overlayLayout.setLayoutParams(lp3);

        addView(videoSurface);
        addView(overlayLayout);
    }

    /**
     * Same id allocation and setup as the single-argument constructor.
     */
    public WHMediaLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            audioId = idCounter;
            videoId = audioId + 1;
        }
        initViews(context);
        initDrawThread();
    }

    /**
     * Detaches the render adapter and empties and hides all five labels. It then points the draw
     * thread at the current audio adapter with a fresh reset message, and clears flags only when
     * reset is true.
     */
    public void clearAll(boolean reset) {
        adapterLock.lock();
        try {
            if (renderAdapter != null) {
                renderAdapter.setString(logTag);
                renderAdapter = null;
            }
            if (bottomText != null) {
                bottomText.setText("");
                bottomText.setVisibility(GONE);
            }
            if (topLeftText != null) {
                topLeftText.setText("");
                topLeftText.setVisibility(GONE);
            }
            if (rightText != null) {
                rightText.setText("");
                rightText.setVisibility(GONE);
            }
            if (rightBottomText != null) {
                rightBottomText.setText("");
                rightBottomText.setVisibility(GONE);
            }
            if (centerText != null) {
                centerText.setText("");
                centerText.setVisibility(GONE);
            }
            if (drawThread != null) {
                // This is null when no audio adapter is attached. Either way it also drops the
                // thread's render reference.
                drawThread.setAudioAdapter3(audioAdapter);
                Message message = drawThread.obtainMessage();
                message.what = 0;
                // Pending messages are cleared first, so only this reset is queued from here.
                drawThread.clearMessages();
                drawThread.addMessage(message);
            }
        } finally {
            adapterLock.unlock();
        }
        if (reset) {
            reset();
        }
    }

    /**
     * 设置全局封面图片资源ID
     *
     * @param resId 封面图片资源ID
     * @param size  封面图片大小（像素）
     */
    public static void setGlobalCoverImageWithSize(int resId, int size) {
        // 0 is ignored. Size, type 2 and image are written without a lock, relying on the fields
        // being volatile.
        if (resId == 0) {
            return;
        }

        globalCoverSize = size;
        globalCoverType = 2;
        globalCoverImage = resId;
    }

    /**
     * Both surfaces report here, and the id tells them apart. drawVolume clears the audio flag
     * after rebuilding its paint objects, and drawFrame clears the video flag only after a
     * successful draw.
     */
    @Override
    public void onSurfaceChanged(int id, SurfaceHolder holder, int format, int width, int height) {
        if (id == audioId) {
            setAudioViewChange(true);
        } else if (id == videoId) {
            setVideoViewChange(true);
        }
    }

    /**
     * Cleared when the video surface is created again, so drawFrame resumes drawing.
     */
    @Override
    public void onSurfaceCreated(int id, SurfaceHolder holder) {
        if (id == videoId) {
            setVideoViewDestroy(false);
        }
    }

    /**
     * While set, drawFrame releases GLDraw and draws nothing.
     */
    @Override
    public void onSurfaceDestroyed(int id, SurfaceHolder holder) {
        if (id == videoId) {
            setVideoViewDestroy(true);
        }
    }

    public void clearTextAttrs() {
        textLock.lock();
        try {
            textAttrs.clear();
        } finally {
            textLock.unlock();
        }
    }

    /**
     * Positions 0 to 4 map to the five label fields; any other value yields null.
     */
    private TextView getTextView(int position) {
        switch (position) {
            case 0:
                return topLeftText;
            case 1:
                return bottomText;
            case 2:
                return rightText;
            case 3:
                return rightBottomText;
            case 4:
                return centerText;
        }
        return null;
    }

    /**
     * 设置文字属性
     *
     * @param attr 需要设置的文字属性
     */
    public void setTextAttr(TextAttr attr) {
        // Empty text hides the label for that position, or does nothing if none exists yet.
        // Non-empty text makes it visible. The layout params are rebuilt on every call, and a
        // label is created on first use as a single-line TextView in the overlay. For example, new
        // TextAttr("CAM 1", 0) creates a top-left label, and a later TextAttr("", 0) hides it and
        // clears its text.
        if (attr == null) return;

        int pos = attr.position;

        TextView view = getTextView(pos);

        if (TextUtils.isEmpty(attr.text)) {
            if (view == null) return;

            view.setVisibility(GONE);
        } else {
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Position 0 gets no rule and so sits at the overlay's top-left. 2 goes top-right, 1
        // bottom-left, 3 bottom-right and 4 centre.
        switch (pos) {
            case 2:
                lp.addRule(ALIGN_PARENT_RIGHT);
                break;

            case 1:
                lp.addRule(ALIGN_PARENT_BOTTOM);
                break;

            case 3:
                lp.addRule(ALIGN_PARENT_RIGHT);
                lp.addRule(ALIGN_PARENT_BOTTOM);
                break;

            case 4:
                lp.addRule(CENTER_IN_PARENT);
                break;
        }
        if (view == null) {
            view = new TextView(getContext());
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            view.setLayoutParams(lp);
            view.setMaxLines(1);
            overlayLayout.addView(view);
        } else {
            view.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            view.setLayoutParams(lp);
            // The existing view gets new params, so its old rules are dropped in favour of those
            // for the current position.
            overlayLayout.invalidate();
        }

        view.setText(attr.text);
        view.setTextColor(attr.textColor);
        view.setTextSize(attr.textSize);

        // Stores a newly created label so the next call for the same position reuses it.
        setTextView(pos, view);
    }

    private void setTextView(int position, TextView view) {
        switch (position) {
            case 0:
                topLeftText = view;
                break;
            case 1:
                bottomText = view;
                break;
            case 2:
                rightText = view;
                break;
            case 3:
                rightBottomText = view;
                break;
            case 4:
                centerText = view;
                break;
        }
    }

    /**
     * Decides whether a state image is worth posting. An imgId of 0 hides the cover and stops,
     * except for loading (type 2) when a loading layout exists. Otherwise a hidden cover first
     * gets a black message. A repeated type stops there, and a new type posts black plus message
     * 2. For example, with no forbidden image set, setState(1, 0) only hides the cover and leaves
     * currentState unchanged.
     */
    private void setState(int type, int imgId) {
        if (imgId == 0) {
            if (type != 2 || globalLoadingLayout == 0) {
                if (coverImage != null) {
                    coverImage.setVisibility(GONE);
                }

                return;
            } else {
                if (coverImage != null && coverImage.getVisibility() == GONE) {
                    sendBlackMessage(true);
                }
            }
        } else {
            if (coverImage != null && coverImage.getVisibility() == GONE) {
                sendBlackMessage(true);
            }
        }

        // Repeated calls on every draw pass end here, so message 2 is posted only when the state
        // type changes.
        if (currentState == type) {
            return;
        }

        sendBlackMessage(true);
        currentState = type;

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("imgId", imgId);

        sendMessage(2, bundle);
    }

    /**
     * 设置流事件适配器
     *
     * @param adapter       音频事件适配器
     * @param renderAdapter 视频事件适配器
     * @param needReset     是否在设置后重置状态
     */
    private void setAdapters(StringStore adapter, SettingsStore renderAdapter, boolean needReset) {
        // Three paths. With a new audio adapter, it drops the render adapter and the old audio
        // adapter, retargets the draw thread and queues a reset. With neither adapter, it clears
        // the draw thread's references. With a different render adapter, it drops both old
        // adapters, posts black, creates or retargets the draw thread, and pushes the current
        // render mode. The same render adapter skips everything, including the reset.
        adapterLock.lock();
        try {
            if (renderAdapter == null) {
                if (this.renderAdapter != null) {
                    this.renderAdapter.setString(logTag);
                    this.renderAdapter = null;
                }

                if (adapter != null) {
                    if (audioAdapter != null) {
                        audioAdapter.remove(logTag);
                        audioAdapter = null;
                    }

                    if (drawThread != null) {
                        drawThread.setAudioAdapter3(adapter);
                        Message message = drawThread.obtainMessage();
                        message.what = 0;
                        // Pending messages are cleared before the reset is added, so at most one
                        // reset from this path waits in the queue.
                        drawThread.clearMessages();
                        drawThread.addMessage(message);
                    }

                    audioAdapter = adapter;
                    // The new adapter is stored before erase(logTag) is called on it, and the draw
                    // thread was already pointed at it above.
                    audioAdapter.erase(logTag);
                } else {
                    if (drawThread != null) {
                        drawThread.setRenderAdapter(null);
                        drawThread.setAudioAdapter3(null);
                        Message message = drawThread.obtainMessage();
                        message.what = 0;
                        drawThread.clearMessages();
                        drawThread.addMessage(message);
                    }
                }
            } else {
                if (this.renderAdapter != renderAdapter) {
                    if (audioAdapter != null) {
                        audioAdapter.remove(logTag);
                        audioAdapter = null;
                    }

                    if (this.renderAdapter != null) {
                        this.renderAdapter.setString(logTag);
                        this.renderAdapter = null;
                    }

                    // Blackens the overlay so the previous source's last picture is covered until
                    // the new one draws.
                    sendBlackMessage(true);

                    // drawThread is null only after release(), so this re-registers the task with
                    // DrawScheduler.
                    if (drawThread == null) {
                        drawThread = new DrawThread(renderAdapter);
                        drawKey = DrawScheduler.getInstance().addTask(drawThread);
                    } else {
                        drawThread.setRenderAdapter(renderAdapter);
                        Message message = drawThread.obtainMessage();
                        message.what = 0;
                        drawThread.clearMessages();
                        drawThread.addMessage(message);
                    }
                    this.renderAdapter = renderAdapter;
                    this.renderAdapter.setInt(logTag, getRenderMode());
                } else {
                    needReset = false;
                }
            }
        } finally {
            adapterLock.unlock();
        }

        if (needReset) {
            reset();
        }
    }

    /**
     * Type 0 is the cover, 1 forbidden, and any other value uses the loading size.
     */
    protected int getStateSize(int type) {
        int size;
        switch (type) {
            case 0:
                size = getGlobalCoverSize();
                break;
            case 1:
                size = getGlobalForbiddenSize();
                break;
            default:
                size = getGlobalLoadingSize();
                break;
        }

        return size;
    }

    /**
     * Runs from message 2. For loading with a layout set, it inflates the layout once, centres it
     * and hides the cover. Otherwise it shows the ImageView square sized for the type, hides the
     * loading view and blackens the overlay.
     */
    protected void showStateImage(int imgId, int type) {
        if (type == 2 && globalLoadingLayout != 0) {
            if (loadingView == null) {
                loadingView = new ProgressBar(getContext());
                // The layout is inflated without a parent, and its params are replaced by a
                // centred square of getStateSize(2).
                loadingView = LayoutInflater.from(getContext()).inflate(globalLoadingLayout, null);

                final LayoutParams loadingLp = new LayoutParams(getStateSize(type), getStateSize(type));
                loadingLp.addRule(CENTER_IN_PARENT);
                loadingView.setLayoutParams(loadingLp);
                overlayLayout.addView(loadingView);
            } else {
                final LayoutParams loadingLp = (LayoutParams) loadingView.getLayoutParams();
                loadingLp.addRule(CENTER_IN_PARENT);
                loadingView.setLayoutParams(loadingLp);
            }

            loadingView.setVisibility(VISIBLE);

            if (coverImage != null) {
                coverImage.setVisibility(View.GONE);
            }
        } else {
            if (coverImage == null) {
                coverImage = new ImageView(getContext());

                final LayoutParams coverLp = new LayoutParams(getStateSize(type), getStateSize(type));
                coverLp.addRule(CENTER_IN_PARENT);
                coverImage.setLayoutParams(coverLp);
                overlayLayout.addView(coverImage);
            } else {
                final LayoutParams coverLp = (LayoutParams) coverImage.getLayoutParams();
                // An existing cover is resized because cover, forbidden and loading can have
                // different sizes.
                coverLp.width = getStateSize(type);
                coverLp.height = getStateSize(type);
                coverLp.addRule(CENTER_IN_PARENT);
                coverImage.setLayoutParams(coverLp);
            }

            if (loadingView != null) {
                loadingView.setVisibility(GONE);
            }
            coverImage.setVisibility(VISIBLE);
            // CENTER_CROP fills the square, cropping whatever part of the image does not fit.
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            overlayLayout.setBackgroundColor(videoBackgroundColor);
            coverImage.setImageResource(imgId);
        }
    }

    /**
     * Runs from message 3; it does nothing on the surface variant.
     */
    protected void setVolumeProgress(int progress) {
        if (volumeBar == null) {
            return;
        }
        volumeBar.setProgress(progress);
    }

    /**
     * Removes every entry at the position, dropping null entries too while walking. The iterator's
     * remove keeps the loop valid.
     */
    private void removeTextAttrAt(int position) {
        for (Iterator<TextAttr> ite = textAttrs.iterator(); ite.hasNext(); ) {
            TextAttr temp = ite.next();
            if (temp == null) {
                ite.remove();
                continue;
            }
            if (temp.position == position) {
                ite.remove();
            }
        }
    }

    /**
     * Posted as message 1; true paints the overlay, false makes it transparent.
     */
    private void sendBlackMessage(boolean black) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBlack", black);
        sendMessage(1, bundle);
    }

    /**
     * The bundle is attached only when given. handleMessage ignores messages without one.
     */
    private void sendMessage(int what, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    public void removeTextAttr(int position) {
        textLock.lock();
        try {
            removeTextAttrAt(position);
        } finally {
            textLock.unlock();
        }
    }

    /**
     * BaseHandler hands each message to handleMessage together with the widget and the message's
     * bundle.
     */
    static class MediaHandler extends BaseHandler<WHMediaLayout> implements Serializable {
        MediaHandler(WHMediaLayout widget) {
            super(widget);
        }

        @Override
        protected void handleMessage(WHMediaLayout widget, Message msg, Bundle bundle) {
            // 1 sets the black background, 2 shows a state image and 3 sets the volume progress.
            // Other codes are ignored.
            switch (msg.what) {
                case 1:
                    if (bundle != null) {
                        widget.setBlackBackground(bundle.getBoolean("isBlack"));
                    }
                    break;

                case 2:
                    if (bundle != null) {
                        widget.showStateImage(bundle.getInt("imgId"), bundle.getInt("type"));
                    }
                    break;

                case 3:
                    if (bundle != null) {
                        widget.setVolumeProgress(bundle.getInt("volume"));
                    }
                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(WHMediaLayout widget) {
        }
    }

    /**
     * true paints the overlay and shows a hidden cover, then for the loading state swaps the cover
     * for the loading view. false makes the overlay transparent, so the video surface under it
     * shows, and hides both cover and loading view.
     */
    protected void setBlackBackground(boolean isBlack) {
        if (isBlack) {
            overlayLayout.setBackgroundColor(videoBackgroundColor);

            if (coverImage != null && coverImage.getVisibility() == GONE) {
                coverImage.setVisibility(VISIBLE);
            }

            if (currentState == 2) {
                if (loadingView != null && loadingView.getVisibility() == GONE) {
                    loadingView.setVisibility(VISIBLE);
                }

                if (coverImage != null) {
                    coverImage.setVisibility(View.GONE);
                }
            }
        } else {
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            if (coverImage != null && coverImage.getVisibility() == VISIBLE) {
                coverImage.setVisibility(GONE);
            }

            if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
                loadingView.setVisibility(GONE);
            }
        }
    }

    /**
     * Runnable registered with DrawScheduler. Its frame, volume and GL fields are touched only by
     * run() and the methods it calls. The message queue and adapter references are shared with
     * callers under the locks declared here.
     */
    private final class DrawThread implements Runnable {
        /**
         * -1 until the first packet arrives, then counts packets between log lines.
         */
        private int drawCount = -1;
        private long drawId = 0;                                                         // 绘制数据的Id
        private long lastRunTime = 0;                                                    // 上次运行时间
        private int lastVolume = 0;                                                      // 上次绘制的音量大小
        private int volumeWidth = 0;                                                     // 音量控件宽度
        private int lastVolumeWidth = 0;                                                 // 上次绘制音量控件宽度
        private long lastVolumeDrawTime = 0;                                             // 上次绘制音量时间
        private float volumeRatio = 0;                                                   // 上次绘制音量比例
        private float volumeX = 0;                                                       // 音量实际宽度
        private Path volumePath = null;                                                  // 音量线
        private Paint volumePaint = null;                                                // 音量线笔
        private PathEffect dashEffect = null;                                            // 音量虚线
        private LinearGradient volumeGradient = null;                                    // 音量渐变

        private Packet currentFrame = null;                                              // 当前绘制的帧
        private long lastFrameTime = 0L;                                                 // 上次显示封面时间
        /**
         * Set again by resetDrawState. Cleared by showCover, or once a packet or held frame
         * exists.
         */
        private boolean needsReset = true;                                               // 尚未收到画面数据，显示Loading状态
        private int frameWidth = 0;                                                      // 帧宽
        private int frameHeight = 0;                                                     // 帧高
        private int prevFrameWidth = 0;                                                  // 上一帧宽
        private int prevFrameHeight = 0;                                                 // 上一帧高

        private int surfaceWidth = 0;                                                    // 视频控件宽度
        private int surfaceHeight = 0;                                                   // 视频控件高度
        private int drawnSurfaceWidth = 0;                                               // 上次绘制视频控件宽度
        private int drawnSurfaceHeight = 0;                                              // 上次绘制视频控件高度

        private int drawType = 0;                                                     // 当前视频绘制模式
        private int drawnType = 0;                                                    // 上次视频绘制模式

        private boolean drawChanged = false;                                             // 绘制状态是否已改变
        private boolean forbidden = false;                                               // 播放禁止标志

        /**
         * A single reusable Message: obtainMessage hands it out, and run() stores back the last
         * one it processed.
         */
        private Message pendingMessage = new Message();                                   // 待处理消息
        private LinkedList<Message> messageQueue = new LinkedList<>();                   // 消息队列
        private LinkedList<Message> pendingQueue = new LinkedList<>();                   // 待处理消息队列

        private ReentrantLock queueLock = new ReentrantLock();                           // 消息队列锁
        private ReentrantLock pendingLock = new ReentrantLock();                         // 待处理消息锁
        /**
         * This lock shadows the layout's adapterLock; inside DrawThread the name refers to this
         * one, which guards only the two weak references.
         */
        private ReentrantLock adapterLock = new ReentrantLock();                         // 适配器锁

        /**
         * Weak references, so once the layout drops its strong reference the draw task can no
         * longer reach the adapter.
         */
        private WeakReference<SettingsStore> renderAdapterRef;     // 视频适配器
        private WeakReference<StringStore> audioAdapterRef;        // 音频适配器

        private GLDraw glDraw;                                                           // OpenGL绘图类

        DrawThread(SettingsStore adapter) {
            renderAdapterRef = new WeakReference<>(adapter);
            audioAdapterRef = new WeakReference<>(null);
        }

        /**
         * The next prepareGLDraw creates a new GLDraw for the current sizes and type.
         */
        private void releaseDraw() {
            if (glDraw != null) {
                glDraw.destroy();
                glDraw = null;
            }
        }

        /**
         * Throttled to one cover every 300 ms unless the video surface changed. For example, with
         * lastFrameTime 1000 a pass at 1200 returns (200 < 300) and a pass at 1300 shows the
         * cover. The first pass always proceeds because lastFrameTime starts at 0.
         */
        private void showCover() {
            needsReset = false;

            if (videoSurface == null || !videoSurface.isSurfaceReady()) {
                return;
            }
            if (lastRunTime - lastFrameTime < 300L && !isVideoViewChanged()) {
                return;
            }

            lastFrameTime = lastRunTime;

            releaseDraw();
            setState(0, globalCoverImage);
        }

        /**
         * Zeroing the drawn sizes and type forces drawChanged on the next frame. needsReset brings
         * back the loading state until data arrives.
         */
        private void resetDrawState() {
            releaseDraw();

            recycleFrame(currentFrame);
            currentFrame = null;

            drawnSurfaceWidth = 0;
            drawnSurfaceHeight = 0;
            prevFrameWidth = 0;
            prevFrameHeight = 0;
            drawnType = 0;

            needsReset = true;
        }

        /**
         * Zeroing the last volume and draw time lets the next value draw at once instead of
         * waiting for the delay.
         */
        private void resetVolumeState() {
            clearSurface(audioSurface);
            lastVolume = 0;
            lastVolumeWidth = 0;
            lastVolumeDrawTime = 0;
        }

        /**
         * 设置渲染适配器
         *
         * @param adapter 视频渲染适配器
         */
        void setRenderAdapter(SettingsStore adapter) {
            // Also clears the audio reference, so the thread follows one adapter at a time.
            adapterLock.lock();
            try {
                renderAdapterRef = new WeakReference<>(adapter);
                audioAdapterRef = new WeakReference<>(null);
            } finally {
                adapterLock.unlock();
            }
        }

        /**
         * 获取消息体，优先复用已处理的消息
         *
         * @return Message消息体
         */
        Message obtainMessage() {
            // Pool of one: the first call returns the preallocated message, and a second call
            // before run() has processed one gets a new Message.
            Message result;
            pendingLock.lock();
            try {
                if (pendingMessage == null) {
                    result = new Message();
                } else {
                    result = pendingMessage;
                    pendingMessage = null;
                }
            } finally {
                pendingLock.unlock();
            }
            return result;
        }

        /**
         * Each pass does the following in order: drain queued messages, read the adapters, then
         * draw volume and either a frame or the cover.
         */
        @Override
        public void run() {
            try {
                // Returning before the drain keeps queued reset messages until drawing resumes.
                if (isPaused()) {
                    return;
                }

                // Messages are copied out under queueLock so addMessage callers are not held while
                // a pass draws. A what == 0 message clears the volume and draw state before this
                // pass draws anything.
                drainMessages(pendingQueue);
                for (Message message : pendingQueue) {
                    if (message.what == 0) {
                        resetVolumeState();
                        resetDrawState();
                    }
                    setPendingMessage(message);
                }
                pendingQueue.clear();

                SettingsStore renderAdapter = null;
                StringStore audioAdapter = null;
                adapterLock.lock();
                try {
                    renderAdapter = renderAdapterRef.get();
                    audioAdapter = audioAdapterRef.get();
                } finally {
                    adapterLock.unlock();
                }

                // One timestamp per pass, shared by the cover and volume throttles.
                lastRunTime = System.currentTimeMillis();

                // Without a render adapter the pass is audio-only: it draws volume from the audio
                // adapter if any, then shows the cover.
                if (renderAdapter == null) {
                    if (audioAdapter != null) {
                        drawVolume(audioAdapter.getInt(logTag));
                    }

                    showCover();
                    return;
                }

                // drawId also keys recycled payloads in ByteCache and appears in the draw logs.
                drawId = renderAdapter.getTimestamp();
                // forbidden takes isReady(); when that is false, it takes isDirty() instead.
                forbidden = renderAdapter.isReady();
                if (!forbidden) {
                    forbidden = renderAdapter.isDirty();
                }

                int volume = renderAdapter.getInt(logTag);
                drawVolume(volume);

                Packet packet = renderAdapter.getPacket(logTag);

                if (packet != null && packet.header != null) {
                    int mode = renderMode;
                }

                // Null packets are passed on too, because drawFrame still updates state and may
                // redraw the held frame.
                drawFrame(packet);
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so a failing pass does not propagate out
                // of run().
                e.printStackTrace();
            }
        }

        /**
         * Mirror of setRenderAdapter: it clears the render reference so only the audio adapter is
         * followed.
         */
        void setAudioAdapter3(StringStore adapter) {
            adapterLock.lock();
            try {
                renderAdapterRef = new WeakReference<>(null);
                audioAdapterRef = new WeakReference<>(adapter);
            } finally {
                adapterLock.unlock();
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

        /**
         * 添加消息到队列
         *
         * @param message 消息
         */
        void addMessage(Message message) {
            // Null messages are ignored.
            if (message == null) return;

            queueLock.lock();
            try {
                messageQueue.add(message);
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * Returns the payload to ByteCache under a key built from the current drawId. Packets
         * without a payload are skipped, and callers drop their own references afterwards.
         */
        private void recycleFrame(Packet packet) {
            if (packet != null && packet.payload != null) {
                ByteCache.getInstance().putBytes("pool_key_data_draw_" + drawId, packet.payload);
            }
        }

        void clearMessages() {
            queueLock.lock();
            try {
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * 排空消息
         *
         * @param queue 需要填充的消息队列引用
         */
        private void drainMessages(LinkedList<Message> queue) {
            // The target is cleared first, so it holds exactly the messages queued since the
            // previous drain.
            if (queue == null) return;

            queue.clear();
            queueLock.lock();
            try {
                queue.addAll(messageQueue);
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * The progress-bar reset goes through the handler even when there is no surface. The
         * surface is cleared under its own lock, and readiness is checked again after lockCanvas
         * because it can change in between. The canvas is posted in finally even when a check
         * returns early.
         */
        private void clearSurface(final WHSurfaceView view) {
            if (volumeBar != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("volume", 0);
                sendMessage(3, bundle);
            }

            if (view == null) return;

            if (!view.isSurfaceReady()) return;

            ReentrantLock lock = view.getLock();
            if (lock == null) return;

            lock.lock();
            try {
                SurfaceHolder holder = view.getHolder();
                if (holder == null) return;

                Canvas canvas = holder.lockCanvas();
                try {
                    if (!view.isSurfaceReady()) return;

                    if (canvas == null) return;

                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } finally {
                    if (canvas != null) {
                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        /**
         * 绘制音量
         *
         * @param volume 音量值
         */
        private void drawVolume(int volume) {
            // The ProgressBar variant posts message 3, skipping negative or unchanged values and
            // throttling by drawVolumeDelay. The surface variant draws a dashed gradient line
            // whose length is proportional to the volume.
            if (volumeBar != null) {
                if (volume == lastVolume || volume < 0) {
                    return;
                }

                // For example, with the last draw at 1000 and delay 200, a pass at 1150 returns
                // (150 <= 200) and one at 1201 posts the value.
                if (lastRunTime - lastVolumeDrawTime <= WHMediaLayout.getDrawVolumeDelay()) {
                    return;
                }

                lastVolume = volume;
                lastVolumeDrawTime = System.currentTimeMillis();

                Bundle bundle = new Bundle();
                bundle.putInt("volume", volume);
                sendMessage(3, bundle);
            }

            // On the ProgressBar variant audioSurface is null, so that variant always ends here.
            if (audioSurface == null || !audioSurface.isSurfaceReady()) {
                return;
            }

            // A changed surface size invalidates the cached gradient, path, dash and paint, and
            // zeroing the draw time lets the new size draw at once.
            if (isAudioViewChanged()) {
                volumeGradient = null;
                volumePath = null;
                dashEffect = null;
                volumePaint = null;
                lastVolumeDrawTime = 0;
                setAudioViewChange(false);
            }

            volumeWidth = audioSurface.getWidth();
            if (volume == lastVolume || volume < 0) {
                return;
            }
            if (lastRunTime - lastVolumeDrawTime <= getDrawVolumeDelay()) {
                return;
            }

            // Volume is scaled against 32767. For example, 16384 on a 300-pixel surface gives a
            // ratio of about 0.5 and volumeX of about 150.0, which rounds to a 150-pixel line.
            volumeRatio = (volume) / (float) Short.MAX_VALUE;
            volumeX = volumeWidth * volumeRatio;

            // The gradient spans the surface width, so it is rebuilt only when missing or when the
            // width differs from the last drawn one.
            if (volumeGradient == null || lastVolumeWidth != volumeWidth) {
                volumeGradient = new LinearGradient(0, 0, 5, volumeWidth,
                        new int[]{Color.GREEN, Color.YELLOW, Color.RED}, null, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setRotate(270F);
                volumeGradient.setLocalMatrix(matrix);
            }

            if (volumePath == null) {
                volumePath = new Path();
            }
            volumePath.reset();
            // A horizontal path at y = 1 from the left edge to the rounded volumeX.
            volumePath.moveTo(0F, 1F);
            volumePath.lineTo(Math.round(volumeX), 1F);

            if (dashEffect == null) {
                // Dashes of 10 pixels with 3-pixel gaps.
                dashEffect = new DashPathEffect(new float[]{10F, 3F}, 0F);
            }

            if (volumePaint == null) {
                volumePaint = new Paint();
            }
            volumePaint.reset();
            volumePaint.setStyle(Paint.Style.STROKE);
            volumePaint.setStrokeWidth(5F);
            volumePaint.setPathEffect(dashEffect);
            volumePaint.setAntiAlias(true);
            volumePaint.setShader(volumeGradient);
            // Last values are updated only after a successful draw, so a failed draw is retried on
            // the next pass.
            if (drawVolumePath(volume, volumePath, volumePaint)) {
                lastVolume = volume;
                lastVolumeDrawTime = System.currentTimeMillis();
                lastVolumeWidth = volumeWidth;
            }
        }

        /**
         * Fills the strip black and draws the path under the surface's lock. It returns true only
         * when a canvas was obtained and drawn on.
         */
        private boolean drawVolumePath(int volume, Path volumePath, Paint volumePaint) {
            if (!audioSurface.isSurfaceReady()) {
                return false;
            }

            if (volumePaint == null || volumePath == null || volume < 0) {
                return false;
            }

            ReentrantLock lock = audioSurface.getLock();
            if (lock == null) {
                return false;
            }

            lock.lock();
            try {
                SurfaceHolder holder = audioSurface.getHolder();
                if (holder == null) {
                    return false;
                }

                Canvas canvas = holder.lockCanvas();
                try {
                    if (!audioSurface.isSurfaceReady()) {
                        return false;
                    }

                    if (canvas == null) {
                        return false;
                    }

                    canvas.drawColor(Color.BLACK);
                    canvas.drawPath(volumePath, volumePaint);
                } finally {
                    if (canvas != null) {
                        try {
                            holder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                lock.unlock();
            }

            return true;
        }

        /**
         * 绘制视频帧
         *
         * @param packet 当前视频帧数据
         */
        private void drawFrame(Packet packet) {
            // Chooses in order: forbidden, black, loading, paused, destroyed, then GL drawing of
            // the new packet or the held frame. Every packet that is not kept as currentFrame is
            // recycled on the way out.
            if (packet != null) {
                // The first packet is logged, then one line after every 201 further packets
                // (++drawCount must exceed 200).
                if (drawCount == -1) {
                    LogUtil.error("ML", "draw the first piece of data");
                    Logger.logInfo("draw", "draw the first piece of data of " + DeviceIds.describe(drawId));
                    drawCount = 0;
                } else if (++drawCount > 200) {
                    LogUtil.error("ML", "draw 200 piece of data");
                    Logger.logInfo("draw", "draw 200 piece of data of " + DeviceIds.describe(drawId));
                    drawCount = 0;
                }
            }

            surfaceWidth = videoSurface.getWidth();
            surfaceHeight = videoSurface.getHeight();
            // A size change releases the GL drawer early, before any state branch runs.
            if (surfaceWidth != drawnSurfaceWidth || surfaceHeight != drawnSurfaceHeight) {
                releaseDraw();
            }

            // Any data, new or held, ends the loading state.
            if (packet != null || this.currentFrame != null) {
                needsReset = false;
            }

            // The held frame is kept, so it can be redrawn once the surface is ready.
            if (videoSurface == null || !videoSurface.isSurfaceReady()) {
                releaseDraw();
                recycleFrame(packet);
                return;
            }

            // Forbidden takes precedence over black and loading, and it also drops the held frame.
            if (forbidden) {
                releaseDraw();
                setState(1, globalForbidImage);

                if (this.currentFrame != null) {
                    recycleFrame(this.currentFrame);
                    this.currentFrame = null;
                }
                recycleFrame(packet);
                return;
            }

            if (isVideoBlack()) {
                releaseDraw();
                sendBlackMessage(true);
                recycleFrame(packet);
                return;
            }

            // Reached only when neither a packet nor a held frame has been seen since the last
            // reset.
            if (needsReset) {
                releaseDraw();
                setState(2, globalLoadingImage);
                recycleFrame(packet);
                return;
            }

            // Posted on every pass that gets this far, making the overlay transparent over the
            // video.
            sendBlackMessage(false);

            if (!isVideoViewChanged() && isVideoPaused()) {
                recycleFrame(packet);
                return;
            }

            // After a surface change with no new packet, the held frame is drawn again.
            if ((isVideoViewChanged() && packet == null)) {
                packet = currentFrame;
            }

            // A new packet replaces the held frame, and the old payload goes back to the cache.
            if (packet != null && this.currentFrame != null && packet != this.currentFrame) {
                recycleFrame(this.currentFrame);
                this.currentFrame = null;
            }

            if (isVideoViewDestroyed()) {
                releaseDraw();
                // The held frame is not recycled, because it may be redrawn once the surface is
                // created again.
                if (packet != this.currentFrame) {
                    recycleFrame(packet);
                }
                return;
            }

            if (packet == null) {
                return;
            }

            this.currentFrame = packet;

            surfaceWidth = videoSurface.getWidth();
            surfaceHeight = videoSurface.getHeight();
            // The frame's width and height come from header.channel and header.layer.
            frameWidth = packet.header.channel;
            frameHeight = packet.header.layer;

            // A per-layout type applies only in custom mode; otherwise the global type is used.
            drawType = isVideoDrawCustom() ? getVideoDrawType() : getGlobalDrawVideoType();
            // A change in any of the five values makes prepareGLDraw rebuild the drawer.
            drawChanged = surfaceWidth != drawnSurfaceWidth ||
                    surfaceHeight != drawnSurfaceHeight ||
                    drawType != drawnType ||
                    frameWidth != prevFrameWidth ||
                    frameHeight != prevFrameHeight;

            // Counts frames drawn in windows of just over 5 seconds and logs the count under a tag
            // chosen by renderMode.
            if (countStartTime == 0) {
                countStartTime = System.currentTimeMillis();
            }

            renderCount++;
            if (System.currentTimeMillis() - countStartTime > 5000) {
                if (renderMode == 0) {
                    LogUtil.error("gldrawcountlarge", "count:" + renderCount);
                } else {
                    LogUtil.error("gldrawcountsmall", "count:" + renderCount);
                }
                countStartTime = 0;
                renderCount = 0;
            }

            long start = System.currentTimeMillis();

            // Drawn values are recorded only after both steps succeed. The view-changed flag is
            // cleared at the same point, so the held frame keeps being redrawn until one draw
            // succeeds.
            if (prepareGLDraw(frameWidth, frameHeight, surfaceWidth, surfaceHeight, drawType, drawChanged)
                    && drawFrameData(packet.payload)) {
                drawnSurfaceWidth = surfaceWidth;
                drawnSurfaceHeight = surfaceHeight;
                prevFrameWidth = frameWidth;
                prevFrameHeight = frameHeight;
                drawnType = drawType;
                if (renderMode == 0) {
                    LogUtil.error("gldrawtimelarge", "drawtime:" + (System.currentTimeMillis() - start));
                } else {
                    LogUtil.error("gldrawtimesmall", "drawtime:" + (System.currentTimeMillis() - start));
                }
                if (isVideoViewChanged()) {
                    setVideoViewChange(false);
                }
            } else {
                LogUtil.error("");
                // After a failure the drawer is dropped, and the video surface's visibility is
                // toggled on the UI thread.
                releaseDraw();
                // 绘制失败时在主线程重新切换视频控件可见性
                ThreadUtil.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        videoSurface.setVisibility(View.INVISIBLE);
                        videoSurface.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Start of the current 5-second window (0 when none is open) and the frames drawn in it.
         */
        long countStartTime = 0;
        int renderCount = 0;

        /**
         * 准备绘图单元
         *
         * @param frameWidth    帧宽
         * @param frameHeight   帧高
         * @param surfaceWidth  视频控件宽度
         * @param surfaceHeight 视频控件高度
         * @param drawType         绘制类型
         * @param drawChanged   需要重置视频绘制
         */
        private boolean prepareGLDraw(int frameWidth, int frameHeight, int surfaceWidth,
                                      int surfaceHeight, int drawType, boolean drawChanged) {
            // Returns create()'s result only when a new drawer is built. An existing drawer
            // returns true without further checks.
            if (!videoSurface.isSurfaceReady()) return false;

            if (drawChanged) {
                releaseDraw();
            }

            if (glDraw == null) {
                glDraw = new GLDraw();
                return glDraw.create(videoSurface, frameWidth, frameHeight,
                        surfaceWidth, surfaceHeight, drawType);
            }

            return true;
        }

        /**
         * 绘制帧数据
         *
         * @param buffer 需要绘制的帧数据
         */
        private boolean drawFrameData(byte[] buffer) {
            // Draws under the surface's lock and checks readiness again inside it. Success means
            // glDraw.draw returned 0.
            if (glDraw == null) return false;
            if (buffer == null) return false;

            if (!videoSurface.isSurfaceReady()) return false;

            long start = System.currentTimeMillis();

            int result = -1;
            ReentrantLock lock = videoSurface.getLock();
            if (lock == null) return false;

            lock.lock();
            try {
                if (!videoSurface.isSurfaceReady()) return false;

                //记录开始渲染的时间
                start = System.currentTimeMillis();
                result = glDraw.draw(buffer);
            } finally {
                lock.unlock();
            }

            return result == 0;
        }
    }


    /**
     * Text, placement, size, colour and padding for one overlay label.
     */
    public static class TextAttr {
        /**
         * Position 0 is top-left, 1 bottom, 2 top-right, 3 bottom-right and 4 centre, per
         * getTextView and setTextAttr.
         */
        int position = 4;
        String text;
        int textSize = 16;
        int textColor = Color.parseColor("#FFFFFF");
        int backgroundColor = 0;
        /**
         * Paddings are converted from dp with the context from AppContext when the object is
         * built, even when a constructor then overwrites them.
         */
        int paddingLeft = dpToPx(10);
        int paddingTop = dpToPx(0);
        int paddingRight = dpToPx(10);
        int paddingBottom = dpToPx(10);

        public TextAttr(String text, int position) {
            this.text = text;
            this.position = position;
        }

        public TextAttr setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Returns an independent object with every field copied, used by the global text getters.
         */
        TextAttr copy() {
            TextAttr attr = new TextAttr(text, position, textSize, textColor, backgroundColor, paddingLeft, paddingTop, paddingRight, paddingBottom);
            return attr;
        }

        private int dpToPx(int dp) {
            return DensityUtils.dpToPx(AppContext.getContext(), dp);
        }

        public TextAttr(String text, int position, int textSize) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
        }

        /**
         * backgroundColor keeps its default of 0.
         */
        public TextAttr(String text, int position, int textSize, int textColor,
                        int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
            this.textColor = textColor;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        /**
         * Sets every field, which is what copy() relies on.
         */
        public TextAttr(String text, int position, int textSize, int textColor, int backgroundColor,
                        int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.position = position;
            this.textSize = textSize;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }
    }
}
