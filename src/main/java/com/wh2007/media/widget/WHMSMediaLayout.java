/*
 * Renders video frames and an audio volume meter pulled from shared stores, and lays cover,
 * forbidden and loading images over the picture. Each layout builds a thin volume strip (a
 * progress bar or a surface) above a video surface and a container for status images, then
 * registers an inner Runnable with DrawScheduler. Each run of that task reads the current store
 * through a weak reference, draws the volume level and the newest packet through MSDraw, and sends
 * view changes back through MediaHandler or the UI thread rather than touching views itself. An
 * adapter swap queues a reset message that the task consumes on its next run. Class-wide static
 * settings supply default images, text and sizes.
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
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.log.Logger;
import com.wh2007.base.draw.DrawScheduler;
import com.wh2007.base.widget.ISurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.packet.Packet;
import com.wh2007.include.store.SettingsStore;
import com.wh2007.include.store.StringStore;
import com.wh2007.media.stream.MSDraw;
import com.wh2007.open.AppContext;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;
import com.wh2007.open.util.ThreadUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements ISurfaceCallback so both child surfaces report creation, size changes and destruction
 * back here, told apart by view id.
 */
public class WHMSMediaLayout extends RelativeLayout implements ISurfaceCallback {

	/**
	 * Identity string used as this layout's key in the audio and render stores; getInt, getPacket,
	 * setInt and remove all pass it, so it must stay the same for the object's lifetime.
	 */
	public final String tag = this.toString();

	/**
	 * Static defaults shared by every layout. Sizes default to 32 pixels and apply while a
	 * layout's own size field is still -1. A loading layout id of 0 means there is no custom
	 * loading view, so loading falls back to the cover image path.
	 */
	protected volatile static int loadingLayoutId = 0;
	protected volatile static int defaultCoverSize = 32;
	protected volatile static int globalCoverType = 0;
	protected volatile static int globalCoverImage = 0;
	protected volatile static int defaultForbiddenSize = 32;
	protected volatile static int globalForbiddenType = 0;
	protected static int globalVideoForbidImage = 0;
	protected static TextAttr globalVideoForbidTextAttr = null;
	protected volatile static int defaultLoadingSize = 32;
	protected volatile static int globalLoadingType = 0;
	protected static int globalDrawVideoType = 0;
	protected static int globalVideoLoadingImage = 0;
	protected static TextAttr globalVideoLoadingTextAttr = null;
	protected volatile static int videoBackgroundColor = Color.BLACK;
	protected volatile static int audioProgressDrawableRes = 0;

	
	/**
	 * Guard the static forbid, loading and draw-type settings; the volatile statics above are
	 * written without a lock.
	 */
	protected static ReentrantLock globalLoadingLock = new ReentrantLock();
	protected static ReentrantLock globalForbidLock = new ReentrantLock();
	protected static ReentrantLock globalDrawTypeLock = new ReentrantLock();

	static {
		new ReentrantLock();
	}
	
	protected View     loadingView;
	protected ImageView coverView;
	
	/**
	 * Sent to the render store with setInt when a render adapter is attached, and picks which log
	 * tags the draw task uses (0 versus any other value).
	 */
	protected volatile int renderMode = 0; 
	protected StringStore     audioAdapter;
	protected SettingsStore     renderAdapter;
	protected List<TextAttr> textAttrs;
	/**
	 * The draw task makes every view change through this handler, as WHAT_BLACK, WHAT_SHOW or
	 * WHAT_VOLUME messages.
	 */
	protected MediaHandler handler = new MediaHandler(this);
	protected DrawTask drawTask;
	/**
	 * The layout's key from DrawScheduler, null while detached. DrawTask has its own long field
	 * with the same name, so inside the task that name means the store timestamp.
	 */
	private String drawKey;
	protected ProgressBar audioProgressBar;
	protected WHSurfaceView videoSurface;
	protected WHSurfaceView volumeSurface;
	protected RelativeLayout videoContainer;
	
	/**
	 * Fixed in the constructor from idSeed. The video surface is placed below whichever view holds
	 * audioViewId, and the surface callbacks compare against both ids.
	 */
	protected final int audioViewId;
	protected final int videoViewId;

	/**
	 * Set by onSurfaceChanged and consumed by the draw task; each group of flags here is guarded
	 * by the lock declared after it.
	 */
	protected boolean audioViewChanged = false;
	protected ReentrantLock audioLock = new ReentrantLock();
	
	protected boolean pause = false;
	protected ReentrantLock pauseLock = new ReentrantLock();
	
	protected boolean videoBlack = false;
	protected boolean videoPause = false;
	/**
	 * While true, the draw task redraws the held packet even without new data and even when
	 * paused; it is cleared only after a successful draw.
	 */
	protected boolean videoViewChanged = false;
	/**
	 * Set by onSurfaceDestroyed. While true, drawFrame releases the MSDraw instance instead of
	 * drawing.
	 */
	protected boolean videoViewDestroyed = false;
	protected boolean videoDrawCustom = false;
	/**
	 * Used only while videoDrawCustom is true; otherwise the global draw type applies.
	 */
	protected int videoDrawType = 0;
	protected ReentrantLock videoLock = new ReentrantLock();
	protected ReentrantLock taskLock = new ReentrantLock();
	
	/**
	 * -1 means unset, so getSizeForType falls back to the static default.
	 */
	protected int coverImageSize = -1;
	protected int forbidImageSize = -1;
	protected int loadingSize = -1;
	/**
	 * Last status type posted with WHAT_SHOW (0 cover, 1 forbidden, 2 loading). It is -1 until the
	 * first post, and showState skips repeats of the same type.
	 */
	protected int showType = -1;
	
	protected ReentrantLock renderLock = new ReentrantLock();
	protected ReentrantLock videoDrawTypeLock = new ReentrantLock();
	protected ReentrantLock textAttrsLock = new ReentrantLock();
	protected static ReentrantLock globalVolumeLock = new ReentrantLock();
	/**
	 * Minimum milliseconds between two volume redraws, shared by all layouts.
	 */
	protected static long drawVolumeDelay = 200l;
	
	/**
	 * Raised by 2 per layout under the class lock. The first layout gets ids 2 and 3, the second 4
	 * and 5, so audio and video ids never collide across layouts.
	 */
	private static int idSeed = 0;
	
	/**
	 * The ids are assigned before initViews because the child views take them as their ids and in
	 * their layout rules.
	 */
	public WHMSMediaLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		synchronized (WHMSMediaLayout.class) {
			idSeed += 2;
			audioViewId = idSeed;
			videoViewId = audioViewId + 1;
		}
		initViews(context);
		initDrawTask();
	}
	
	public WHMSMediaLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		synchronized (WHMSMediaLayout.class) {
			idSeed += 2;
			audioViewId = idSeed;
			videoViewId = audioViewId + 1;
		}
		initViews(context);
		initDrawTask();
	}
	
	public WHMSMediaLayout(Context context) {
		super(context);
		synchronized (WHMSMediaLayout.class) {
			idSeed += 2;
			audioViewId = idSeed;
			videoViewId = audioViewId + 1;
		}
		initViews(context);
		initDrawTask();
	}

	/**
	 * Applies to all layouts; drawVolume reads it on every call, so a change takes effect on the
	 * next tick.
	 */
	public static void setDrawVolumeDelay(long delay) {
		globalVolumeLock.lock();
		try {
			drawVolumeDelay = delay;
		} finally {
			globalVolumeLock.unlock();
		}
	}

	private static long getDrawVolumeDelay() {
		globalVolumeLock.lock();
		try {
			return drawVolumeDelay;
		} finally {
			globalVolumeLock.unlock();
		}
	}
	
	/**
	 * Zero is ignored, so this setter cannot clear the image back to 0. When forbidden, drawFrame
	 * reads the field directly.
	 */
	public static void setGlobalVideoForbidImage(int image) {
		if (image == 0) {
			return;
		}
		globalForbidLock.lock();
		try {
			globalVideoForbidImage = image;
		} finally {
			globalForbidLock.unlock();
		}
	}

	public static int getGlobalVideoForbidImage() {
		globalForbidLock.lock();
		try {
			return globalVideoForbidImage;
		} finally {
			globalForbidLock.unlock();
		}
	}
	
	/**
	 * Null is replaced with a default "Forbidden" attribute rather than stored.
	 */
	public static void setGlobalVideoForbidTextAttr(TextAttr textAttr) {
		if (textAttr == null) {
			textAttr = new TextAttr("Forbidden", 4);
		}
		globalForbidLock.lock();
		try {
			globalVideoForbidTextAttr = textAttr;
		} finally {
			globalForbidLock.unlock();
		}
	}

	/**
	 * Returns a copy, so callers can edit the result without changing the shared default.
	 */
	public static TextAttr getGlobalVideoForbidTextAttr() {
		globalForbidLock.lock();
		try {
			if (globalVideoForbidTextAttr == null) {
				globalVideoForbidTextAttr = new TextAttr("Forbidden", 4);
			}
			return globalVideoForbidTextAttr.copy();
		} finally {
			globalForbidLock.unlock();
		}
	}
	
	/**
	 * Zero ids are ignored. drawFrame reads the field directly for the loading state.
	 */
	public static void setGlobalVideoLoadingImage(int image) {
		if (image == 0) {
			return;
		}
		globalLoadingLock.lock();
		try {
			globalVideoLoadingImage = image;
		} finally {
			globalLoadingLock.unlock();
		}
	}

	public static int getGlobalVideoLoadingImage() {
		globalLoadingLock.lock();
		try {
			return globalVideoLoadingImage;
		} finally {
			globalLoadingLock.unlock();
		}
	}
	
	/**
	 * Null is replaced with a default "Loading" attribute; the getter below also returns a copy.
	 */
	public static void setGlobalVideoLoadingTextAttr(TextAttr textAttr) {
		if (textAttr == null) {
			textAttr = new TextAttr("Loading", 4);
		}
		globalLoadingLock.lock();
		try {
			globalVideoLoadingTextAttr = textAttr;
		} finally {
			globalLoadingLock.unlock();
		}
	}

	public static TextAttr getGlobalVideoLoadingTextAttr() {
		globalLoadingLock.lock();
		try {
			if (globalVideoLoadingTextAttr == null) {
				globalVideoLoadingTextAttr = new TextAttr("Loading", 4);
			}
			return globalVideoLoadingTextAttr.copy();
		} finally {
			globalLoadingLock.unlock();
		}
	}
	
	/**
	 * drawFrame uses this type for layouts where setVideoDrawType has not been called.
	 */
	public static void setGlobalDrawVideoType(int videoType) {
		globalDrawTypeLock.lock();
		try {
			globalDrawVideoType = videoType;
		} finally {
			globalDrawTypeLock.unlock();
		}
	}
	
	public static int getGlobalDrawVideoType() {
		globalDrawTypeLock.lock();
		try {
			return globalDrawVideoType;
		} finally {
			globalDrawTypeLock.unlock();
		}
	}
	
	/**
	 * Also resets the cover type to 0, and zero ids are ignored. checkStatus shows this image when
	 * no render store is attached.
	 */
	public static void setGlobalCoverImage(int imgId) {
		if (imgId == 0) {
			return;
		}
		globalCoverType = 0;
		globalCoverImage = imgId;
	}
	
	public static void setVideoBackgroundColor(int color) {
		videoBackgroundColor = color;
	}
	
	/**
	 * The per-layout size wins; -1 falls back to the static default. For example, coverImageSize
	 * -1 gives 32.
	 */
	private int getGlobalCoverSize() {
		return this.coverImageSize != -1 ? this.coverImageSize : defaultCoverSize;
	}
	
	private static int getGlobalCoverType() {
		return globalCoverType;
	}

	public static int getGlobalCoverImage() {
		return globalCoverImage;
	}
	
	private int getGlobalForbiddenSize() {
		return this.forbidImageSize != -1 ? this.forbidImageSize : defaultForbiddenSize;
	}
	
	private static int getGlobalForbiddenType() {
		return globalForbiddenType;
	}
	
	private int getGlobalLoadingSize() {
		return this.loadingSize != -1 ? this.loadingSize : defaultLoadingSize;
	}
	
	private static int getGlobalLoadingType() {
		return globalLoadingType;
	}
	
	private boolean isAudioViewChanged() {
		audioLock.lock();
		try {
			return audioViewChanged;
		} finally {
			audioLock.unlock();
		}
	}
	
	private void setAudioViewChange(boolean changed) {
		audioLock.lock();
		try {
			audioViewChanged = changed;
		} finally {
			audioLock.unlock();
		}
	}
	
	/**
	 * While true, each scheduler run returns at once, so no volume, frame or queued reset is
	 * handled.
	 */
	public boolean isPause() {
		pauseLock.lock();
		try {
			return pause;
		} finally {
			pauseLock.unlock();
		}
	}

	public void setPause(boolean pause) {
		pauseLock.lock();
		try {
			this.pause = pause;
		} finally {
			pauseLock.unlock();
		}
	}
	
	private boolean isVideoBlack() {
		videoLock.lock();
		try {
			return videoBlack;
		} finally {
			videoLock.unlock();
		}
	}
	
	public boolean isVideoPause() {
		videoLock.lock();
		try {
			return videoPause;
		} finally {
			videoLock.unlock();
		}
	}
	
	private boolean isVideoViewChanged() {
		videoLock.lock();
		try {
			return videoViewChanged;
		} finally {
			videoLock.unlock();
		}
	}
	
	private boolean isVideoViewDestroyed() {
		videoLock.lock();
		try {
			return videoViewDestroyed;
		} finally {
			videoLock.unlock();
		}
	}
	
	/**
	 * While true, drawFrame drops incoming packets and keeps the cover background showing.
	 */
	public void setVideoBlack(boolean videoBlack) {
		videoLock.lock();
		try {
			this.videoBlack = videoBlack;
		} finally {
			videoLock.unlock();
		}
	}
	
	/**
	 * A paused video keeps its last frame, and drawFrame still redraws that frame after a surface
	 * change.
	 */
	public void setVideoPause(boolean videoPause) {
		videoLock.lock();
		try {
			this.videoPause = videoPause;
		} finally {
			videoLock.unlock();
		}
	}
	
	public void setVideoDrawCustom(boolean videoDrawCustom) {
		videoDrawTypeLock.lock();
		try {
			this.videoDrawCustom = videoDrawCustom;
		} finally {
			videoDrawTypeLock.unlock();
		}
	}

	public boolean isVideoDrawCustom() {
		videoDrawTypeLock.lock();
		try {
			return videoDrawCustom;
		} finally {
			videoDrawTypeLock.unlock();
		}
	}
	
	public int getVideoDrawType() {
		videoDrawTypeLock.lock();
		try {
			return videoDrawType;
		} finally {
			videoDrawTypeLock.unlock();
		}
	}
	
	/**
	 * Setting a type also switches the layout to its own type instead of the global one.
	 */
	public void setVideoDrawType(int videoDrawType) {
		videoDrawTypeLock.lock();
		try {
			this.videoDrawType = videoDrawType;
			this.videoDrawCustom = true;
		} finally {
			videoDrawTypeLock.unlock();
		}
	}
	
	private void setVideoViewChange(boolean changed) {
		videoLock.lock();
		try {
			videoViewChanged = changed;
		} finally {
			videoLock.unlock();
		}
	}
	
	private void setVideoViewDestroy(boolean destroyed) {
		videoLock.lock();
		try {
			videoViewDestroyed = destroyed;
		} finally {
			videoLock.unlock();
		}
	}
	
	public int getRenderMode() {
		renderLock.lock();
		try {
			return renderMode;
		} finally {
			renderLock.unlock();
		}
	}
	
	/**
	 * Mirrors the visibility onto each child view built in initViews. volumeSurface and
	 * audioProgressBar are null-checked because only one of them exists.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		videoSurface.setVisibility(visibility);
		if (volumeSurface != null) {
			volumeSurface.setVisibility(visibility);
		}
		if (audioProgressBar != null) {
			audioProgressBar.setVisibility(visibility);
		}
		videoContainer.setVisibility(visibility);
	}

	/**
	 * Clears the runtime flags and text attributes but leaves the adapters, the draw task and the
	 * destroyed flag unchanged. setAdapters calls it after a new adapter is attached.
	 */
	public void reset() {
		setVideoBlack(false);
		setVideoPause(false);
		setPause(false);
		setAudioViewChange(false);
		setVideoViewChange(false);
		clearTextAttrs();
	}
	
	public void clearTextAttrs() {
		textAttrsLock.lock();
		try {
			textAttrs.clear();
		} finally {
			textAttrsLock.unlock();
		}
	}
	
	public void setRenderMode(int mode) {
		renderLock.lock();
		try {
			renderMode = mode;
		} finally {
			renderLock.unlock();
		}
	}
	
	public void setCoverImgSize(int coverImageSize) {
		this.coverImageSize = coverImageSize;
	}
	
	public void setForbidImgSize(int forbidImgSize) {
		this.forbidImageSize = forbidImgSize;
	}
	
	public void setLoadingSize(int loadingSize) {
		this.loadingSize = loadingSize;
	}
	
	/**
	 * Rounds the video surface and, from API 21, also clips the overlay container to a rounded
	 * outline sized to the container's current width and height on each outline query.
	 */
	@TargetApi(21)
	public void setRadius(final int radius) {
		if (videoSurface != null) {
			videoSurface.setRadius(radius);
		}
		
		if (videoContainer == null) return;
		if (! AndroidVersion.isLollipopOrAbove()) return;
		
		videoContainer.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				int leftMargin = 0;
				int topMargin = 0;
				Rect selfRect = new Rect(leftMargin, topMargin,
						view.getWidth() - leftMargin, view.getHeight() - topMargin);
				outline.setRoundRect(selfRect, radius);
			}
		});
		videoContainer.setClipToOutline(true);
	}
	
	/**
	 * Creates the text list and a task with no store. Until an adapter is set, each run only
	 * reaches checkStatus.
	 */
	protected void initDrawTask() {
		textAttrs = new LinkedList<WHMSMediaLayout.TextAttr>();
		
		taskLock.lock();
		try {
			drawTask = new DrawTask(null);
			drawKey = DrawScheduler.getInstance().addTask(drawTask);
		} finally {
			taskLock.unlock();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// initDrawTask already set drawKey, so the first attach adds nothing. Only a layout that
		// was detached is registered again.
		taskLock.lock();
		try {
			// A layout that comes back on screen draws again with its task.
			if (drawTask != null && drawKey == null) {
				drawKey = DrawScheduler.getInstance().addTask(drawTask);
			}
		} finally {
			taskLock.unlock();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		taskLock.lock();
		try {
			// Removing the task stops scheduled drawing while the layout is off screen. Clearing
			// drawKey lets onAttachedToWindow add the task back.
			DrawScheduler.getInstance().removeTask(drawKey, drawTask);
			drawKey = null;
		} finally {
			taskLock.unlock();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Builds either a 5-pixel progress bar or a 5-pixel volume surface, depending on whether
	 * setAudioProgressDrawable was called before construction. Both take audioViewId, so the BELOW
	 * rules work either way. The video surface and the overlay container fill the rest; the
	 * container is added last, so it sits above the surface.
	 */
	protected void initViews(Context context) {
		if (audioProgressDrawableRes != 0) {
			audioProgressBar = new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
			audioProgressBar.setId(audioViewId);
			// The maximum matches the divisor used in drawVolume, so raw 16-bit levels can be
			// passed straight to setProgress.
			audioProgressBar.setMax(Short.MAX_VALUE);
			audioProgressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			audioProgressBar.setProgressDrawable(getResources().getDrawable(audioProgressDrawableRes));
			audioProgressBar.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, 5));
			
			this.addView(audioProgressBar);
		} else {
			volumeSurface = new WHSurfaceView(context);
			volumeSurface.setId(audioViewId);
			volumeSurface.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, 5));
			volumeSurface.addCallback(this);
			
			this.addView(volumeSurface);
		}
		
		videoSurface = new WHSurfaceView(context);
		videoContainer = new RelativeLayout(context);
		videoSurface.setId(videoViewId);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, audioViewId);
		videoSurface.setLayoutParams(params);
		videoSurface.addCallback(this);
		
		LayoutParams containerParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		containerParams.addRule(RelativeLayout.BELOW, audioViewId);
		videoContainer.setLayoutParams(containerParams);
		
		this.addView(videoSurface);
		this.addView(videoContainer);
	}
	
	// type: 0 = cover, 1 = forbidden, 2 = loading
	protected void showStatus(int id, int type) {
		// Only the loading type with a custom loading layout uses the inflated view. Every other
		// case, including loading without such a layout, shows the image resource in coverView.
		// Runs from MediaHandler for WHAT_SHOW.
		if (type == 2 && loadingLayoutId != 0) {
			if (loadingView == null) {
				loadingView = new ProgressBar(getContext());
				loadingView = LayoutInflater.from(getContext()).inflate(loadingLayoutId, null);
				
				LayoutParams layoutParams = new LayoutParams(getSizeForType(type),
						getSizeForType(type));
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				loadingView.setLayoutParams(layoutParams);

				videoContainer.addView(loadingView);
			} else {
				// The existing loading view keeps the size it was created with; only the centering
				// rule is applied again.
				LayoutParams layoutParams = (LayoutParams) loadingView.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				loadingView.setLayoutParams(layoutParams);
			}
			loadingView.setVisibility(View.VISIBLE);
			
			if (coverView != null) {
				coverView.setVisibility(View.GONE);
			}
		} else {
			if (coverView == null) {
				coverView = new ImageView(getContext());
				
				LayoutParams layoutParams = new LayoutParams(getSizeForType(type),
						getSizeForType(type));
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				coverView.setLayoutParams(layoutParams);
				
				videoContainer.addView(coverView);
			}else {
				// The cover is resized on each call because cover and forbidden sizes can differ.
				LayoutParams layoutParams = (LayoutParams) coverView.getLayoutParams();
				layoutParams.width = getSizeForType(type);
				layoutParams.height = getSizeForType(type);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				coverView.setLayoutParams(layoutParams);
				
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			coverView.setVisibility(View.VISIBLE);

			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The solid background hides the video surface behind the image until
			// applyBlack(false) makes it transparent.
			videoContainer.setBackgroundColor(videoBackgroundColor);
			coverView.setImageResource(id);
		}
	}
	
	/**
	 * Maps a status type to its pixel size; unknown types use the loading size.
	 */
	protected int getSizeForType(int type) {
		switch (type) {
		case 0:
			
			return getGlobalCoverSize();
			
		case 1:
			
			return getGlobalForbiddenSize();
			
		case 2:
			
			return getGlobalLoadingSize();
			
		default:
			
			return getGlobalLoadingSize();
			
		} 
	}
	
	/**
	 * Runs from MediaHandler. Layouts built with a volume surface have no progress bar and ignore
	 * the level.
	 */
	protected void setVolumeProgress(int volume) {
		if (audioProgressBar == null) {
			return;
		}
		audioProgressBar.setProgress(volume);
	}
	
	private void sendBlackMessage(boolean isBlack) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isBlack", isBlack);
		sendMessage(MediaHandler.WHAT_BLACK, bundle);
	}
	
	/**
	 * Posts to the layout's handler. A null bundle leaves the message without data, and every
	 * handler case ignores such a message.
	 */
	private void sendMessage(int what, Bundle bundle) {
		Message message = handler.obtainMessage();
		message.what = what;
		if (bundle != null) {
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}

	/**
	 * With true, shows the background color and the hidden status view that fits showType: the
	 * loading view for type 2, otherwise the cover. With false, the container turns transparent
	 * and both status views are hidden, so the video shows through.
	 */
	protected void applyBlack(boolean isBlack) {
		if (isBlack) {
			videoContainer.setBackgroundColor(videoBackgroundColor);
			
			if (coverView != null && coverView.getVisibility() == View.GONE) {
				coverView.setVisibility(View.VISIBLE);
			}
			if (showType == 2) {
				if (loadingView != null && loadingView.getVisibility() == View.GONE) {
					loadingView.setVisibility(View.VISIBLE);
				}
				if (coverView != null) {
					coverView.setVisibility(View.GONE);
				}
			}
		} else {
			videoContainer.setBackgroundColor(Color.TRANSPARENT);
			if (coverView != null && coverView.getVisibility() == View.VISIBLE) {
				coverView.setVisibility(View.GONE);
			}
			if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Per-run drawing state is touched only from run(), except the message queue and the store
	 * references. The layout writes those under pendingLock, spareLock and dataLock.
	 */
	private final class DrawTask implements Runnable {
		private MSDraw draw;
		
		/**
		 * Weak references, so the task never keeps a store alive; the layout's own fields hold the
		 * stores. At most one of the two is set at any time.
		 */
		private WeakReference<SettingsStore> renderRef;
		private WeakReference<StringStore> audioRef;
		/**
		 * -1 until the first packet; after that it counts packets up to 200 for a periodic log
		 * line.
		 */
		private int dataPieceCount = -1;
		/**
		 * Store timestamp, copied on each run. It also ends the ByteCache key under which payloads
		 * are given back.
		 */
		private long drawKey = 0l;

		/**
		 * Time at the start of the current run; volume throttling and checkStatus compare against
		 * it.
		 */
		private long lastFrameTime = 0;
		private int lastVolume = 0;
		private int volumeWidth = 0;
		private int lastWidth = 0;
		private long lastVolumeTime = 0;
		private float volumeRatio = 0;
		private float volumeX = 0;
		private Path volumePath = null;
		private Paint volumePaint = null;
		private PathEffect dashEffect = null;
		private LinearGradient volumeGradient = null;
		private Packet currentData = null;
		private long lastDrawTime = 0;
		/**
		 * True after a reset until a packet arrives or checkStatus runs. While true, drawFrame
		 * shows the loading state.
		 */
		private boolean waitingForData = true;
		private int videoWidth = 0;
		private int videoHeight = 0;
		private int lastVideoWidth = 0;
		private int lastVideoHeight = 0;
		private int surfaceWidth = 0;
		private int surfaceHeight = 0;
		private int lastSurfaceWidth = 0;
		private int lastSurfaceHeight = 0;
		private int drawType = 0;
		private int lastDrawType = 0;
		private boolean needRebuild = false;
		private boolean forbidden = false;
		
		/**
		 * One reusable reset message. obtainMessage hands it out, and recycleMessage stores the
		 * last one processed.
		 */
		private Message spareMessage = new Message();
		/**
		 * The layout fills pendingMessages; drainingMessages is the task's own copy, processed on
		 * each run.
		 */
		private LinkedList<Message> pendingMessages = new LinkedList<Message>();
		private LinkedList<Message> drainingMessages = new LinkedList<Message>();
		private ReentrantLock pendingLock = new ReentrantLock();
		private ReentrantLock spareLock = new ReentrantLock();
		private ReentrantLock dataLock = new ReentrantLock();
		/**
		 * Counters for the draw-count log, taken over windows of about 5 seconds.
		 */
		long countStartTime = 0;
		int drawCount = 0;
		
		DrawTask(SettingsStore renderAdapter){
			renderRef = new WeakReference<SettingsStore>(renderAdapter);
			
			audioRef = new WeakReference<StringStore>(null);
		}
		
		/**
		 * Destroys the current MSDraw so the next prepareDraw builds a new one.
		 */
		private void releaseDraw() {
			if (draw != null) {
				draw.destroy();
				draw = null;
			}
		}
		
		/**
		 * Used when no render store is attached. Returns unless the surface is ready and either
		 * 300 ms have passed since the last cover update or the video view changed. For example,
		 * with lastDrawTime at 1000, a run at 1200 does nothing and a run at 1300 calls showState
		 * again.
		 */
		private void checkStatus() {
			waitingForData = false;
			if (videoSurface == null || !videoSurface.isSurfaceReady() || (lastFrameTime - lastDrawTime) < 300 && !isVideoViewChanged()) {
				return;
			}
			lastDrawTime = lastFrameTime;
			showState(0, globalCoverImage);
		}
		
		/**
		 * Zeroing the last sizes and type forces needRebuild on the next drawn packet. Setting
		 * waitingForData brings back the loading state until data comes.
		 */
		private void resetDraw() {
			releaseDraw();
			releaseData(currentData);
			currentData = null;
			lastSurfaceWidth = 0;
			lastSurfaceHeight= 0;
			lastVideoWidth   = 0;
			lastVideoHeight  = 0;
			lastDrawType     = 0;
			waitingForData   = true;
		}
		
		/**
		 * With lastVolume and lastVolumeTime at 0, the next non-zero level is drawn at once.
		 */
		private void resetVolume() {
			clearSurface(volumeSurface);
			lastVolume = 0;
			lastWidth  = 0;
			lastVolumeTime = 0;
		}
		
		/**
		 * Switching to one kind of store drops the other, so a task is fed either render data or
		 * audio data, never both.
		 */
		void setRenderAdapter2(SettingsStore settings) {
			dataLock.lock();
			try {
				renderRef = new WeakReference<SettingsStore>(settings);
				audioRef = new WeakReference<StringStore>(null);
			} finally {
				dataLock.unlock();
			}
		}

		void setAudioAdapter2(StringStore settings) {
			dataLock.lock();
			try {
				renderRef = new WeakReference<SettingsStore>(null);
				audioRef = new WeakReference<StringStore>(settings);
			} finally {
				dataLock.unlock();
			}
		}
		
		/**
		 * Hands out the cached message if there is one, otherwise a new one. Since only one spare
		 * is kept, only a single message is ever reused.
		 */
		Message obtainMessage() {
			spareLock.lock();
			try {
				Message message;
				if (spareMessage == null) {
					message = new Message();
				} else {
					message = spareMessage;
					spareMessage = null;
				}
				return message;
			} finally {
				spareLock.unlock();
			}
		}
		
		/**
		 * Overwrites the spare, so only the most recently processed message is kept.
		 */
		private void recycleMessage(Message message) {
			spareLock.lock();
			try {
				spareMessage = message;
			} finally {
				spareLock.unlock();
			}
		}
		
		void addMessage(Message message) {
			if (message == null) {
				return ;
			}
			pendingLock.lock();
			try {
				pendingMessages.add(message);
			} finally {
				pendingLock.unlock();
			}
		}

		/**
		 * Gives the payload back to ByteCache under a key built from the current store timestamp.
		 * Null packets or null payloads are skipped.
		 */
		private void releaseData(Packet data) {
			if (data == null || data.payload == null) {
				return;
			}
			ByteCache.getInstance().putBytes("pool_key_data_draw_" + drawKey, data.payload);
		}
		
		/**
		 * Called just before a new reset is queued, so only the reset from the latest adapter
		 * change is left in the queue.
		 */
		void clearMessages() {
			pendingLock.lock();
			try {
				pendingMessages.clear();
			} finally {
				pendingLock.unlock();
			}
		}
		
		/**
		 * Moves every pending message into the given list under the lock, so the run loop handles
		 * them without holding pendingLock.
		 */
		private void drainMessages(LinkedList<Message> drainedList) {
			if (drainedList == null) {
				return;
			}
			drainedList.clear();
			
			pendingLock.lock();
			try {
				drainedList.addAll(pendingMessages);
				pendingMessages.clear();
			} finally {
				pendingLock.unlock();
			}
		}
		
		/**
		 * Clears the surface to transparent under the surface's own lock. Readiness is checked
		 * again after lockCanvas because the surface can go away between the two checks. A
		 * progress bar, if present, is reset to 0 by message instead.
		 */
		private void clearSurface(WHSurfaceView surface) {
			if (audioProgressBar != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("volume", 0);
				sendMessage(MediaHandler.WHAT_VOLUME, bundle);
			}
			if (surface == null || !surface.isSurfaceReady()) {
				return;
			}
			
			ReentrantLock surfaceLock = surface.getLock();
			if (surfaceLock == null) {
				return;
			}
			surfaceLock.lock();
			try {
				SurfaceHolder holder = surface.getHolder();
				if (holder == null) {
					return;
				}
				
				Canvas cnv = null;
				try {
					cnv = holder.lockCanvas();
					if (!surface.isSurfaceReady()) {
						return;
					}
					if (cnv == null) {
						return;
					}
					cnv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				}finally {
					if (cnv != null) {
						try {
							holder.unlockCanvasAndPost(cnv);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				surfaceLock.unlock();
			}
		}
		
		/**
		 * Skips unchanged or negative levels, and levels that arrive within the delay after the
		 * last draw. With a progress bar, the level is posted as WHAT_VOLUME and the method then
		 * stops at the surface check, because no volume surface exists.
		 */
		private void drawVolume(int volume) {
			if (audioProgressBar != null) {
				if (volume == lastVolume || volume < 0) {
					return;
				}
				if ((lastFrameTime - lastVolumeTime) <= getDrawVolumeDelay()) {
					return;
				}
				lastVolume = volume;
				
				lastVolumeTime = System.currentTimeMillis();
				Bundle bundle = new Bundle();
				bundle.putInt("volume", volume);
				sendMessage(MediaHandler.WHAT_VOLUME, bundle);
			}
			
			WHSurfaceView surface = volumeSurface;
			if (surface == null || !surface.isSurfaceReady()) {
				return;
			}
			// A size change on the strip drops the cached gradient, path, effect and paint and
			// zeroes lastVolumeTime, so the next level is drawn at the new width.
			if (isAudioViewChanged()) {
				volumeGradient = null;
				volumePath = null; 
				dashEffect = null;
				volumePaint = null;
				lastVolumeTime = 0;
				setAudioViewChange(false);
			}
			
			volumeWidth = volumeSurface.getWidth();
			if (volume == lastVolume || volume < 0) {
				return;
			}
			if ((lastFrameTime - lastVolumeTime) <= getDrawVolumeDelay()) {
				return;
			}
		
			// The level over the 16-bit maximum gives the filled share of the width. For example,
			// 16383 on a 600-pixel strip gives about 0.5 and a line to x 300.
			volumeRatio = volume / (float) Short.MAX_VALUE;
			volumeX = volumeWidth * volumeRatio;

			// The green-yellow-red gradient is rebuilt only when there is none or the width
			// changed; the local matrix rotates it by 270 degrees.
			if (volumeGradient == null || lastWidth != volumeWidth) {
				volumeGradient = new LinearGradient(0, 0, 5, volumeWidth,
						new int[] { Color.GREEN, Color.YELLOW, Color.RED },
						null, Shader.TileMode.CLAMP);
				Matrix matrix = new Matrix();
				matrix.setRotate(270);
				volumeGradient.setLocalMatrix(matrix);
			}

			if (volumePath == null) {
				volumePath = new Path();
			}
			volumePath.reset();
			// A horizontal line at y 1, stroked 5 pixels wide, fills the 5-pixel strip, and the
			// dash of 10 on and 3 off splits it into segments.
			volumePath.moveTo(0, 1);
			volumePath.lineTo(Math.round(volumeX), 1);
			
			if (dashEffect == null) {
				dashEffect = new DashPathEffect(new float[] { 10, 3 }, 0);
			}
			if (volumePaint == null) {
				volumePaint = new Paint();
			}
			volumePaint.reset();
			volumePaint.setStyle(Paint.Style.STROKE);
			volumePaint.setStrokeWidth(5f);
			volumePaint.setPathEffect(dashEffect);
			volumePaint.setAntiAlias(true);
			volumePaint.setShader(volumeGradient);
			
			// The last values advance only after a successful post, so a failed draw is tried
			// again on the next run.
			if (drawVolumePath(volume, volumePath, volumePaint)) {
				lastVolume = volume;
				lastVolumeTime = System.currentTimeMillis();
				lastWidth = volumeWidth;
			}
		}

		/**
		 * Paints the strip black, then the dashed level line, under the surface lock.
		 * unlockCanvasAndPost runs whenever a canvas was obtained, even on an early return.
		 * Returns true only when a canvas was obtained and drawn on.
		 */
		private boolean drawVolumePath(int volume, Path volumePath, Paint volumePaint) {
			if (!volumeSurface.isSurfaceReady()) {
				return false;
			}
			if (volumePaint == null || volumePath == null || volume < 0) {
				return false;
			}

			ReentrantLock surfaceLock = volumeSurface.getLock();
			if (surfaceLock == null) {
				return false;
			}
			surfaceLock.lock();
			try {
				SurfaceHolder holder = volumeSurface.getHolder();
				if (holder == null) {
					return false;
				}
				
				Canvas cnv = null;
				try {
					cnv = holder.lockCanvas();
					if (!volumeSurface.isSurfaceReady()) {
						return false;
					}
					if (cnv == null) {
						return false;
					}
					cnv.drawColor(Color.BLACK);

					cnv.drawPath(volumePath, volumePaint);
				}finally {
					if (cnv != null) {
						try {
							holder.unlockCanvasAndPost(cnv);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				surfaceLock.unlock();
			}
			
			return false;
		}

		/**
		 * Decides what the video area shows for one tick. The checks run in a fixed order: surface
		 * readiness, forbidden, black, waiting for data, pause, surface change, then destruction.
		 * Each exit that holds a packet gives its payload back unless it is the held packet, and
		 * only a packet stored in currentData outlives the call.
		 */
		private void drawFrame(Packet data) {
			if (data != null) {
				// Logs the first packet, then one line about every 200 packets.
				if (dataPieceCount == -1) {
					LogUtil.error("ML", "draw the first piece of data");
					Logger.logInfo("draw", "draw the first piece of data of " + DeviceIds.describe(drawKey));
					dataPieceCount = 0;
				} else {
					dataPieceCount ++;
					if (dataPieceCount > 200) {
						LogUtil.error("ML", "draw 200 piece of data");
						Logger.logInfo("draw", "draw 200 piece of data of " + DeviceIds.describe(drawKey));
						dataPieceCount = 0;
					}
				}
			}
			
			surfaceWidth = videoSurface.getWidth();
			surfaceHeight = videoSurface.getHeight();
			
			if (surfaceWidth!=lastSurfaceWidth) {
				
			}
			
			// Either a new packet or a held one ends the loading state.
			if (data != null || currentData != null) {
				waitingForData = false;
			}
			
			if (videoSurface == null || !videoSurface.isSurfaceReady()) {
				// surface is not ready or released
				releaseData(data);
				return;
			}
			
			// The forbidden state drops the held frame too, so nothing old is redrawn when the
			// state clears.
			if (forbidden) {
				showState(1, globalVideoForbidImage);
				if (currentData != null) {
					releaseData(currentData);
					currentData = null;
				}
				releaseData(data);
				return;
			}

			// While black is set, WHAT_BLACK true is posted on every tick.
			if (isVideoBlack()) {
				sendBlackMessage(true);
				releaseData(data);
				return;
			}
			
			if (waitingForData) {
				// no data
				showState(2, globalVideoLoadingImage);
				releaseData(data);
				return;
			}
			
			// Reaching this point means a picture may be drawn, so the overlay is made
			// transparent.
			sendBlackMessage(false);
			
			// A surface change overrides pause, so the held frame is repainted at the new size.
			if (!isVideoViewChanged() && isVideoPause()) {
				// ignore
				releaseData(data);
				return;
			}
		
			// With no new packet after a surface change, the held packet is drawn again.
			if (isVideoViewChanged() && data == null) {
				data = currentData;
			}
			
			// A newer packet replaces the held one, whose payload goes back to the cache first.
			if (data != null && currentData != null && data != currentData) {
				releaseData(currentData);
				currentData = null;
			}
			
			if (isVideoViewDestroyed()) {
				// surface is destroyed
				releaseDraw();
				if (data != currentData) {
					releaseData(data);
				}
				return;
			}
			
			if (data == null) {
				return;
			}
			
		
			
			currentData = data;
			
			surfaceWidth  = videoSurface.getWidth();
			surfaceHeight = videoSurface.getHeight();
			// The header's channel and layer fields give the frame width and height passed to
			// MSDraw.
			videoWidth    = currentData.header.channel;
			videoHeight   = currentData.header.layer;
			drawType      = isVideoDrawCustom() ? getVideoDrawType() : getGlobalDrawVideoType();
			
			// Any change in surface size, draw type or frame size rebuilds MSDraw. After resetDraw
			// all last values are 0, so the first packet always rebuilds; for example, a 640x360
			// frame on a 1080x608 surface.
			needRebuild = surfaceWidth != lastSurfaceWidth
					|| surfaceHeight != lastSurfaceHeight
					|| drawType != lastDrawType
					|| videoWidth  != lastVideoWidth
					|| videoHeight != lastVideoHeight;
			
			// Counts draws over windows of about 5 seconds and logs the total under a tag chosen
			// by renderMode.
			if(countStartTime == 0){
				countStartTime = System.currentTimeMillis();
			}
			drawCount ++;
			if(System.currentTimeMillis() - countStartTime>5000){
				if(renderMode==0){
					LogUtil.error("gldrawcountlarge","count:"+drawCount);
				}else {
					LogUtil.error("gldrawcountsmall","count:"+drawCount);
				}
				
				countStartTime = 0;
				drawCount = 0;
			}
			// The last values are saved only after both steps succeed. Clearing the view-changed
			// flag here ends the pause override and the replay of the held packet.
			if (prepareDraw(videoWidth, videoHeight, surfaceWidth, surfaceHeight, drawType, needRebuild)
					&& convertAndDraw(currentData.payload)) {
				lastSurfaceWidth = surfaceWidth;
				lastSurfaceHeight= surfaceHeight;
				lastVideoWidth   = videoWidth;
				lastVideoHeight  = videoHeight;
				lastDrawType     = drawType;
				if (isVideoViewChanged()) {
					setVideoViewChange(false);
				}
			}else {

				LogUtil.error("");
				// On failure, the draw object is dropped and the surface visibility is toggled on
				// the UI thread, so the next run builds a new MSDraw.
				releaseDraw();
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
		 * Destroys the old MSDraw when needRebuild is set, then creates one for the current
		 * geometry if none exists. A failed create returns false, and the failure path in
		 * drawFrame then destroys that object.
		 */
		private boolean prepareDraw(int videoWidth,
				int videoHeight, 
				int surfaceWidth,
				int surfaceHeight,
				int drawType,
				boolean needRebuild) {
			if (!videoSurface.isSurfaceReady()) {
				return false;
			}
			if (needRebuild) {
				releaseDraw();
				
			}
			if (draw == null) {
				draw = new MSDraw();
				if (!draw.create(
						videoSurface,
						videoWidth,
						videoHeight,
						surfaceWidth,
						surfaceHeight,
						drawType)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Converts the payload outside the surface lock and draws inside it, logging the time of
		 * each step. A return of 0 from MSDraw.draw counts as success; res stays -1 if the surface
		 * stopped being ready before drawing.
		 */
		private boolean convertAndDraw(byte[] data) {
			if (draw == null) {
				return false;
			}
			if (data == null) {
				return false;
			}
			long l=0;
			if (!videoSurface.isSurfaceReady()) {
				return false;
			}
			l=System.currentTimeMillis();
			draw.convertData(data);
			if(renderMode==0) {
				LogUtil.error("msConvertDataLarge","ConvertData:"+(System.currentTimeMillis()-l));
			}else{
				LogUtil.error("msConvertDataSmall","ConvertData:"+(System.currentTimeMillis()-l));
			}

			int res = -1;
			ReentrantLock surfaceLock = videoSurface.getLock();
			if (surfaceLock == null) {
				return false;
			}
			surfaceLock.lock();
			try {
				l=System.currentTimeMillis();
				if (videoSurface.isSurfaceReady()) {
					res = draw.draw();
					if(renderMode==0) {
						LogUtil.error("msDrawTimeLarge","ConvertData:"+(System.currentTimeMillis()-l));
					}else{
						LogUtil.error("msDrawTimeSmall","ConvertData:"+(System.currentTimeMillis()-l));
					}
				}
			} finally {
				surfaceLock.unlock();
			}
			return res == 0;
		}

		/**
		 * One scheduler tick. It skips while paused, applies queued resets, reads the stores under
		 * dataLock and stamps lastFrameTime, then draws the volume and the frame. Exceptions are
		 * printed and go no further than this method.
		 */
		@Override
		public void run() {
			try {
				if (isPause()) {
					return;
				}
				
				drainMessages(drainingMessages);
				for (Message item : drainingMessages) {
					// what 0 is the reset queued by setAdapters: it clears the strip and drops the
					// draw object and the held frame.
					if (item.what == 0) {
						resetVolume();
						resetDraw();
					}
					recycleMessage(item);
				}
				drainingMessages.clear();
				
				dataLock.lock();
				SettingsStore render;
				StringStore audio;
				try {
					render = renderRef.get();
					audio = audioRef.get();
				} finally {
					dataLock.unlock();
				}
				
				lastFrameTime = System.currentTimeMillis();
				
				// No render store: draw only the audio level if there is an audio store, then let
				// checkStatus manage the cover.
				if (render == null) {
					if (audio != null) {
						drawVolume(audio.getInt(tag));
					}
					checkStatus();
					return;
				}
				
				drawKey = render.getTimestamp();
				// forbidden is true when either isReady or isDirty returns true for this store.
				forbidden = render.isReady();
				if (!forbidden) {
					forbidden = render.isDirty();
				}
				
				drawVolume(render.getInt(tag));
				drawFrame(render.getPacket(tag));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only the video surface's destroyed flag is tracked; the strip is checked through
	 * isSurfaceReady when drawing.
	 */
	@Override
	public void onSurfaceCreated(int id, SurfaceHolder holder) {
		if (id == videoViewId) {
			setVideoViewDestroy(false);
		}
	}

	/**
	 * Size or format changes mark the matching view as changed, so the task redraws for it on the
	 * next run.
	 */
	@Override
	public void onSurfaceChanged(int id, SurfaceHolder holder,
			int format, int width, int height) {
		if (id == audioViewId) {
			setAudioViewChange(true);
		} else if (id == videoViewId) {
			setVideoViewChange(true);
		}
	}

	@Override
	public void onSurfaceDestroyed(int id, SurfaceHolder holder) {
		if (id == videoViewId) {
			setVideoViewDestroy(true);
		}
	}
	
	/**
	 * Called from the draw task. With image 0 and outside the custom-loading case, the cover is
	 * only hidden on the UI thread. Otherwise the overlay is blacked out when the cover is hidden,
	 * and WHAT_SHOW is posted only when type differs from showType; for example, loading requested
	 * every tick is posted once, then forbidden is posted again.
	 */
	private void showState(int type, int image) {
		if (image == 0) {
			if (type== 2 && loadingLayoutId != 0) {
				if (coverView != null && coverView.getVisibility() == View.GONE) {
					sendBlackMessage(true);
				}
			}else {
				if (coverView == null) {
					return;
				}
				final ImageView cover = coverView;
				ThreadUtil.runInUIThread(new Runnable() {
					@Override
					public void run() {
						cover.setVisibility(View.GONE);
					}
				});
				return;
			}
		}else {
			if (coverView != null && coverView.getVisibility() == View.GONE) {
				sendBlackMessage(true);
			}
		}
		
		if (showType == type) {
			return;
		}

		sendBlackMessage(true);
		showType = type;
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("imgId", image);
		sendMessage(MediaHandler.WHAT_SHOW, bundle);
	} 

	/**
	 * Sends the three message kinds on to the owning layout; messages without a bundle are
	 * ignored.
	 */
	static class MediaHandler extends BaseHandler<WHMSMediaLayout> implements Serializable {

		private static final int WHAT_BLACK = 1;
		private static final int WHAT_SHOW = 2;
		private static final int WHAT_VOLUME = 3;

		MediaHandler(WHMSMediaLayout owner) {
			super(owner);
		}

		@Override
		protected void beforeQuitLooper(WHMSMediaLayout owner) {
		}

		@Override
		protected void handleMessage(WHMSMediaLayout owner, Message msg,
				Bundle data) {
			switch (msg.what) {
			case WHAT_BLACK: {
				if (data != null) {
					boolean isBlack = data.getBoolean("isBlack");
					owner.applyBlack(isBlack);
				}
				break;
			}
			case WHAT_SHOW: {
				if (data != null) {
					int imgId = data.getInt("imgId");
					int type = data.getInt("type");
					owner.showStatus(imgId, type);
				}
				break;
			}
			case WHAT_VOLUME: {
				if (data != null) {
					int volume = data.getInt("volume");
					owner.setVolumeProgress(volume);
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Read only in initViews, so it affects layouts created afterwards. Zero is ignored.
	 */
	public static void setAudioProgressDrawable(int audioProgressDrawableResource) {
		if (audioProgressDrawableResource == 0) {
			return;
		}
		audioProgressDrawableRes = audioProgressDrawableResource;
	}
	
	/**
	 * Null is rejected with NullPointerException before any state changes.
	 */
	public void setAudioAdapter(StringStore audioAdapter) {
		if (audioAdapter == null) {
			throw new NullPointerException("AudioAdapter can't be null !");
		}
		setAdapters(audioAdapter, null, true);
	}
	
	public void setRenderAdapter(SettingsStore renderAdapter) {
		if (renderAdapter == null) {
			throw new NullPointerException("RenderAdapter can't be null !");
		}
		setAdapters(null, renderAdapter, true);
	}

	/**
	 * Under taskLock, detaches this tag from the old stores, points the draw task at the new store
	 * and queues one reset message. It then calls reset() outside the lock while resetLayout stays
	 * true. Passing the render adapter that is already attached keeps everything as it is and
	 * skips the reset.
	 */
	private void setAdapters(StringStore audioAdapter, SettingsStore renderAdapter, boolean resetLayout) {
		taskLock.lock();
		try {
			if (renderAdapter == null) {
				if (this.renderAdapter != null) {
					this.renderAdapter.setString(tag);
					this.renderAdapter = null;
				}
				if (audioAdapter != null) {
					if (this.audioAdapter != null) {
						this.audioAdapter.remove(tag);
						this.audioAdapter = null;
					}
					
					if (drawTask != null) {
						drawTask.setAudioAdapter2(audioAdapter);
						
						Message message = drawTask.obtainMessage();
						message.what = 0;
						drawTask.clearMessages();
						drawTask.addMessage(message);
					}
					
					this.audioAdapter = audioAdapter;
					this.audioAdapter.erase(tag);
				} else if (drawTask != null) {
					drawTask.setRenderAdapter2((SettingsStore) null);
					drawTask.setAudioAdapter2((StringStore) null);
					
					Message message = drawTask.obtainMessage();
					message.what = 0;
					drawTask.clearMessages();
					drawTask.addMessage(message);
				}
			} else {
				if (this.renderAdapter == renderAdapter) {
					resetLayout = false;
				} else {
					if (this.audioAdapter != null) {
						this.audioAdapter.remove(tag);
						this.audioAdapter = null;
					}
					if (this.renderAdapter != null) {
						this.renderAdapter.setString(tag);
						this.renderAdapter = null;
					}
					
					// The overlay is blacked out before the switch, so it covers the surface while
					// the new store starts.
					sendBlackMessage(true);
					
					// The constructor creates drawTask, so this branch is taken only when the task
					// is null.
					if (drawTask == null) {
						drawTask = new DrawTask(renderAdapter);
						drawKey = DrawScheduler.getInstance().addTask(drawTask);
					} else {
						drawTask.setRenderAdapter2(renderAdapter);
						
						Message message = drawTask.obtainMessage();
						message.what = 0;
						drawTask.clearMessages();
						drawTask.addMessage(message);
					}
					
					this.renderAdapter = renderAdapter;
					// Records this tag's render mode in the new store.
					this.renderAdapter.setInt(tag, getRenderMode());
				}
			}
		} finally {
			taskLock.unlock();
		}
		
		if (resetLayout) {
			reset();
		}
	}

	/**
	 * Text plus placement settings. Each instance, copies included, first converts its default
	 * margins from dp to pixels with the app context before any constructor body runs.
	 */
	public static class TextAttr{
		
		String text;
		int mode = 4;
		int textSize = 16;
		int textColor = Color.parseColor("#FFFFFF");
		int gravity = Gravity.NO_GRAVITY;
		int marginLeft = toPx(10);
		int marginTop = toPx(0);
		int marginRight = toPx(10);
		int marginBottom = toPx(10);
		
		/**
		 * 创建一个带位置描述信息到一个文本
		 */
		public TextAttr(String text, int mode) {
			this.text = text;
			this.mode = mode;
		}
		
		/**
		 * 带位置描述信息配置项到一个文本
		 */
		public TextAttr(String text, int mode,
				int textSize, int textColor, int gravity,
				int marginLeft, int marginTop,
				int marginRight, int marginBottom) {
			this.text = text;
			this.mode = mode;
			this.textSize = textSize;
			this.textColor = textColor;
			this.gravity = gravity;
			this.marginLeft = marginLeft;
			this.marginTop = marginTop;
			this.marginRight = marginRight;
			this.marginBottom = marginBottom;
		}
		
		/**
		 * Field-by-field copy, used by the global getters.
		 */
		TextAttr copy() {
			return new TextAttr(text, mode, 
					textSize, textColor, gravity,
					marginLeft, marginTop,
					marginRight, marginBottom);
		}
		
		private int toPx(int dp) {
			return DensityUtils.dpToPx(AppContext.getContext(), dp);
		}
	}
}
