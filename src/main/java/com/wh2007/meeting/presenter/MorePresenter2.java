/*
 * Runs the in-meeting "more" settings list: audio route, microphone switch, audio output and an
 * echo-cancellation slider. bindActivity reads the current route and the route helper; initViews
 * then builds the adapter, registers for EventBus events, fills the rows and binds listeners, and
 * unbindActivity unregisters. Row taps are dispatched by MoreItem id, either to toggles that write
 * conference values through ConfManager or to a route dialog backed by VoiceRouteManager.
 * Route-change events and user-status callbacks (relayed through MoreHandler) update the rows, and
 * every row change ends with an adapter refresh.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.VoiceRouteManager;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.model.ModeItem;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.event.AudioChangeEvent;
import com.wh2007.meeting.event.AudioModeEvent;
import com.wh2007.meeting.listener.ConferenceListener;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.MoreListPresenter;
import com.wh2007.meeting.fileshare.view.MoreListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MorePresenter2 extends MeetingBasePresenter<MoreListView> implements MoreListPresenter, ConferenceListener {

	/**
	 * Row kinds passed to MoreItem; check rows are handled only by the check listener, and the
	 * click listener ignores them.
	 */
	private static final int ITEM_TYPE_CHECK = 1;
	private static final int ITEM_TYPE_SEEKBAR = 3;

	/**
	 * Row ids compared against MoreItem.getId() to decide which action a tap or update applies to.
	 */
	private static final int ID_AUDIO = 5;
	private static final int ID_AUDIO_MODE = 18;
	private static final int ID_MIC = 20;
	private static final int ID_ECHO_CANCELLATION = 21;
	private static final int ID_ECHO_CANCELLATION_OPEN = 22;

	/**
	 * Indexes passed to ConfManager reads and writes; a nonzero value is treated as "on".
	 */
	private static final int IDX_AUDIO_OUT = 3;
	private static final int IDX_MIC_SWITCH = 4;

	/**
	 * Message code shared by onUserStatusChanged and MoreHandler.handleMessage.
	 */
	private static final int MSG_ID_AUDIO_ACTIVE_SPEAKER = 47;

	/**
	 * Current output route, taken from the launch extras and replaced by switchAudioModeCallback.
	 */
	private int audioMode;
	private MoreListRvAdapter adapter;
	private VoiceRouteManager modeManager;
	/**
	 * Rebuilt each time the route dialog opens; selectAudioMode indexes it by dialog position, so
	 * the dialog must have been shown first.
	 */
	private ArrayList<ModeItem> modeList;
	private MoreHandler handler = new MoreHandler(this);

	@Override
	protected void bindActivity() {
		super.bindActivity();

		// Without extras this returns early, leaving modeList and modeManager null; the route
		// dialog and selectAudioMode check modeManager and then do nothing.
		Bundle bundle = viewProxy.getLaunchIntent().getExtras();
		if (bundle == null) {
			return;
		}
		audioMode = bundle.getInt("bundle_key_audio_mode");
		modeList = new ArrayList<>();
		// With no room presenter, loading is hidden and modeManager stays null, so the route row
		// opens no dialog.
		MeetingRoomPresenter presenter = MeetingManager.getInstance();
		if (presenter == null) {
			viewProxy.hideLoading();
			return;
		}
		modeManager = presenter.getCommonHelper();
	}

	@Override
	protected void unbindActivity() {
		super.unbindActivity();

		// Balances the register call in initViews.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void initViews() {
		// The adapter exists before EventBus registration, so switchAudioModeCallback can reach
		// it; rows are added before the listeners that read them by position.
		adapter = new MoreListRvAdapter(viewProxy.getContext());
		viewProxy.setMoreAdapter(adapter);

		EventBus.getDefault().register(this);
		initMenuItems();
		bindListeners();
	}

	/**
	 * 更新声音状态
	 *
	 * @param userId 用户ID
	 */
	private void updateAudioStates(long userId) {

		ConfManager cManager = ConfManager.getInstance();

		// Only the local user's status changes the rows; any other id returns without a refresh.
		if (userId != cManager.getLocalUserId()) {
			return;
		}

		// Each ID_AUDIO row's check state follows the conference value, e.g. 0 gives unchecked.
		int value = cManager.getIntByIndex(IDX_AUDIO_OUT);
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (adapter.getItems().get(i).getId() == ID_AUDIO) {
				boolean isActive = adapter.getItems().get(i).isIsOpen();
				adapter.getItems().get(i).setIsOpen(value != 0);
			}
		}

		value = cManager.getIntByIndex(IDX_MIC_SWITCH);
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (adapter.getItems().get(i).getId() == ID_MIC) {
				adapter.getItems().get(i).setIsOpen(value != 0);
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Rows are added in the order route, mic, audio, slider, so the echo slider ends up last,
	 * which toggleEchoCancellation relies on.
	 */
	private void initMenuItems() {

		ConfManager cManager = ConfManager.getInstance();
		int audioValue = cManager.getIntByIndex(IDX_AUDIO_OUT);
		int audioStatus = cManager.getIntByIndex(IDX_MIC_SWITCH);

		int echoOpenStates = PrefsUtils.getInt("echo_cancellation_open");
		if (echoOpenStates != -1) {
			PrefsUtils.getInt("echo_cancellation_open");
		}

		// -1 marks "no stored value", and the slider then defaults to 60; the value is shown as
		// the row text.
		int echoCancellationValue = PrefsUtils.getInt("echo_cancellation");
		if (echoCancellationValue == -1) {
			echoCancellationValue = 60;
		} else {
			echoCancellationValue = PrefsUtils.getInt("echo_cancellation");
		}

		// Built without a type, this row acts on plain clicks and opens the route dialog.
		adapter.addItem(new MoreItem(
				ID_AUDIO_MODE, R.drawable.ic_headset_switch,
				getString2(R.string.xml_more_switch_audio_mode),
				MeetingFormatter.getAudioRouteName(audioMode),
				R.drawable.ic_go, false, View.VISIBLE, View.VISIBLE));

		adapter.addItem(new MoreItem(ITEM_TYPE_CHECK, ID_MIC, R.drawable.ic_mute_operation,
				getString2(R.string.xml_more_audio_mode),
				audioStatus != 0,
				R.color.common_base_inverse_text, false,
				View.GONE, View.VISIBLE));

		adapter.addItem(new MoreItem(ITEM_TYPE_CHECK, ID_AUDIO,
				R.drawable.ic_audio_black, getString2(R.string.xml_more_audio),
				audioValue != 0,
				R.color.common_base_inverse_text, false, View.GONE,
				View.VISIBLE));

		adapter.addItem(new MoreItem(ITEM_TYPE_SEEKBAR, ID_ECHO_CANCELLATION,
				R.drawable.ic_audio_clear, getString2(R.string.xml_more_echo_cancellation),
				echoCancellationValue + "", R.drawable.ic_go, false, View.GONE, View.GONE));
	}

	/**
	 * 回音消除开关
	 */
	private void toggleEchoCancellation() {
		// Before initViews there are no rows to change.
		if (adapter == null) {
			return;
		}

		// An unset level falls back to 60 and is only used if a new slider row is appended.
		int echoCancellationValue = PrefsUtils.getInt("echo_cancellation");
		if (echoCancellationValue == -1) {
			echoCancellationValue = 60;
		} else {
			echoCancellationValue = PrefsUtils.getInt("echo_cancellation");
		}

		// An unset switch is read as 0, meaning echo cancellation is currently off.
		int echoCancellationOpenValue = PrefsUtils.getInt("echo_cancellation_open");
		if (echoCancellationOpenValue == -1) {
			echoCancellationOpenValue = 0;
		} else {
			echoCancellationOpenValue = PrefsUtils.getInt("echo_cancellation_open");
		}

		List<? extends MoreItem> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			// Any switch row takes the new state: a stored 0 makes it open with its bottom line
			// visible.
			if (items.get(i).getId() == ID_ECHO_CANCELLATION_OPEN) {
				items.get(i).setNeedButtonLine(echoCancellationOpenValue == 0 ? View.VISIBLE : View.GONE);
				items.get(i).setIsOpen(echoCancellationOpenValue == 0);
				adapter.notifyItemRangeChanged(i, i);
			}
		}

		// A stored 0 means this tap turns it on: 1 is saved and a slider is appended unless the
		// last row already is one. Otherwise 0 is saved and a trailing slider is removed; e.g.
		// stored 1 with the slider last gives stored 0 and one fewer row.
		if (echoCancellationOpenValue == 0) {
			PrefsUtils.putInt("echo_cancellation_open", 1);
			// Reading the last row assumes the list is not empty, which initMenuItems guarantees.
			if (items.get(items.size() - 1).getId() != ID_ECHO_CANCELLATION) {
				adapter.addItem(new MoreItem(
						ITEM_TYPE_SEEKBAR, ID_ECHO_CANCELLATION,
						R.drawable.ic_headset_switch,
						getString2(R.string.xml_more_echo_cancellation),
						echoCancellationValue + "",
						R.drawable.ic_go, false, View.GONE,  View.GONE));
			}
		} else {
			PrefsUtils.putInt("echo_cancellation_open", 0);
			if (items.get(items.size() - 1).getId() == ID_ECHO_CANCELLATION) {
				adapter.removeItem(items.size() - 1);
			}
		}
	}

	private void bindListeners() {
		adapter.setOnItemCheckListener(new MoreListRvAdapter.OnItemCheckListener() {
			@Override
			public void onItemChecked(BaseRvAdapter.BaseRvHolder holder, int position) {
				// Taps that come too quickly after the previous one are dropped.
				if (viewProxy.isQuickClick()) {
					return;
				}
				MoreItem item = adapter.getItems().get(position);

				// Rows whose isEnable() is true are ignored here and in the click listener.
				if (item.isEnable()) {
					return;
				}
				switch (item.getId()) {
					case ID_MIC:
						toggleAudioMode();
						break;
					case ID_AUDIO:
						toggleAudio();
						break;
					case ID_ECHO_CANCELLATION_OPEN:
						toggleEchoCancellation();
						break;
				}
			}
		});

		adapter.setOnSeekBarStopListener(new MoreListRvAdapter.OnSeekBarStopListener() {
			@Override
			public void onSeekBarStopped(BaseRvAdapter.BaseRvHolder holder, int position, int value) {
				// The new level is shown in the row, passed to ConfManager.getIntAt and saved so
				// that later reads use it instead of 60.
				MoreItem item = adapter.getItems().get(position);
				if (item.getId() == ID_ECHO_CANCELLATION) {
					item.setValue(value + "");
					ConfManager manager = ConfManager.getInstance();
					manager.getIntAt(value);
					PrefsUtils.putInt("echo_cancellation", value);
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
				// Check rows react only through the check listener, so this returns for them.
				if (item.getType() == ITEM_TYPE_CHECK) {
					return;
				}

				if(item.isEnable()){
					return;
				}

				if (item.getId() == ID_AUDIO_MODE) {
					showAudioModeDialog();
					return;
				}
			}
		});
	}

	/**
	 * 显示音频输出模式
	 */
	private void showAudioModeDialog() {
		// Defaults to 0 when the current route is not in the list; e.g. routes [a, b] with
		// audioMode b selects 1.
		int selectedIndex = 0;
		if (modeManager != null) {
			modeList.clear();
			List<Integer> routes = modeManager.getAvailableRoutes();
			for (int i = 0; i < routes.size(); i++) {
				if (routes.get(i) == audioMode) {
					selectedIndex = i;
				}
				modeList.add(new ModeItem(routes.get(i), MeetingFormatter
						.getAudioRouteName(routes.get(i))));
			}
			viewProxy.showMoreItems(modeList, selectedIndex);
		}
	}

	/**
	 * 设置是否开启音频
	 */
	private void toggleAudio() {
		// Flips the output value (0 becomes 1, anything else becomes 0); on a nonzero error code a
		// message is shown and the row and listeners are left unchanged.
		int errorCode;
		ConfManager cManager = ConfManager.getInstance();
		int value = cManager.getIntByIndex(IDX_AUDIO_OUT);
		boolean status;
		if (value == 0) {
			status = true;
			errorCode = cManager.getValue(IDX_AUDIO_OUT, 1);
		} else {
			status = false;
			errorCode = cManager.getValue(IDX_AUDIO_OUT, 0);
		}
		if (errorCode != 0) {
			viewProxy.showError(ErrorMessages.getErrorMessage((short) errorCode));
			return;
		}
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (adapter.getItems().get(i).getId() == ID_AUDIO) {
				adapter.getItems().get(i).setIsOpen(status);
			}
		}
		// Other subscribers are told only after ConfManager accepted the change.
		EventBus.getDefault().post(new AudioChangeEvent());
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置是否开启语音模式
	 */
	private void toggleAudioMode() {
		// Same flip as toggleAudio, but on the mic-switch index and the ID_MIC row.
		int errorCode;
		ConfManager cManager = ConfManager.getInstance();
		int value = cManager.getIntByIndex(IDX_MIC_SWITCH);
		boolean status;
		if (value == 0) {
			status = true;
			errorCode = cManager.getValue(IDX_MIC_SWITCH, 1);
		} else {
			status = false;
			errorCode = cManager.getValue(IDX_MIC_SWITCH, 0);
		}
		if (errorCode != 0) {
			viewProxy.showError(ErrorMessages.getErrorMessage((short) errorCode));
			return;
		}
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (adapter.getItems().get(i).getId() == ID_MIC){
				adapter.getItems().get(i).setIsOpen(status);
			}

		}
		// This presenter also subscribes to AudioModeEvent; switchAudioModeCallback acts only on
		// events whose isEnabled() is true.
		EventBus.getDefault().post(new AudioModeEvent(IDX_MIC_SWITCH,
				audioMode, false));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 切换音频输出模式结果通知
	 *
	 * @param event event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void switchAudioModeCallback(AudioModeEvent event) {
		if (event == null) {
			return;
		}
		if (event.isEnabled()) {
			// A mode of -1 leaves both audioMode and the row label unchanged.
			if (event.getMode() == -1) {
				return;
			}
			audioMode = event.getMode();
			updateItemValue(ID_AUDIO_MODE, MeetingFormatter
					.getAudioRouteName(event.getMode()));
		}
	}

	/**
	 * Code 0 relabels the route row, code 3 reopens the dialog with a freshly read route list, and
	 * other codes change nothing; the result is true in every case.
	 */
	public boolean selectAudioMode(int position) {
		if (null != modeManager) {
			ModeItem item = modeList.get(position);
			int code = modeManager.setAudioRoute(item.getId());
			if (code == 0) {
				updateItemValue(ID_AUDIO_MODE, item.getName());
			} else if (code == 3) {
				showAudioModeDialog();
			}
		}
		return true;
	}

	/**
	 * Every row with the given id gets the text, followed by one full refresh.
	 */
	private void updateItemValue(int id, String value) {
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (id == adapter.getItems().get(i).getId()) {
				adapter.getItems().get(i).setValue(value);
			}
		}
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 会议结果回调，转交 handler 处理
	 *
	 * @param id      结果码
	 * @param index   用户ID
	 * @param action  action
	 * @param message message
	 */
	@Override
	public void onUserStatusChanged(short id, long index, int action, int message) {

		// Every status change is relayed; updateAudioStates later discards those that are not for
		// the local user.
		super.onUserStatusChanged(id, index, action, message);

		Bundle bundle = handler.obtainBundle();
		bundle.putShort("resultCode", id);
		bundle.putLong("userID", index);
		postToHandler(MSG_ID_AUDIO_ACTIVE_SPEAKER, bundle);
	}

	/**
	 * 发送消息
	 *
	 * @param id     id
	 * @param bundle 参数
	 */
	private void postToHandler(int id, Bundle bundle) {
		// Delivery through the handler moves the row update onto the handler's looper instead of
		// the callback's thread.
		Message msg = handler.obtainMessage();
		msg.what = id;
		if (bundle != null) {
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Keeps the presenter as its target and passes each message with that presenter to
	 * handleMessage.
	 */
	static class MoreHandler extends BaseHandler<MorePresenter2> implements Serializable {

		MoreHandler(MorePresenter2 outer) {
			super(outer);
		}

		@Override
		protected void handleMessage(MorePresenter2 activity, Message msg, Bundle bundle) {
			// 更新状态
			if (msg.what == MSG_ID_AUDIO_ACTIVE_SPEAKER && bundle != null) {
				activity.updateAudioStates(bundle.getLong("userID"));
			}
		}

		@Override
		protected void beforeQuitLooper(MorePresenter2 activity) {

		}
	}
}
