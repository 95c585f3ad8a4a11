/*
 * Chat screen contract: the presenter sets the chat and wait-join adapters, pushes typed message
 * lists that each come with an int position, and can scroll to the bottom, clear, refresh, hide
 * the input or show a notice. Text messages arrive as DelayOption items, pinned ones as FpsItem
 * and files as Resolution, while image, audio and video lists all use DrawTypeItem. Saved state
 * and chat history move in and out through Bundles via saveChatState, restoreChatState and
 * loadChatHistory.
 */
package com.wh2007.meeting.fileshare.view;

import android.os.Bundle;

import com.wh2007.common.resolution.DrawTypeItem;
import com.wh2007.common.resolution.FpsItem;
import com.wh2007.common.resolution.Resolution;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface ChatView extends MvpView {

    void setChatAdapter(MoreListRvAdapter chatListAdapter);

    void setWaitJoinAdapter(WaitJoinRoomAdapter waitjoinAdapter);

    void showMessages(ArrayList<DelayOption> listTextMsg, int pos);

    void showPinnedMessages(ArrayList<FpsItem> listTextMsg, int pos);

    void showFileMessages(ArrayList<Resolution> listFileMsg, int pos);

    void restoreChatState(Bundle savedInstanceState);

    void showImageMessages(ArrayList<DrawTypeItem> listImageMsg, int pos);

    void showAudioMessages(ArrayList<DrawTypeItem> listAudioMsg, int pos);

    void saveChatState(Bundle outState);

    void showVideoMessages(ArrayList<DrawTypeItem> listVideoMsg, int pos);

    void scrollToBottom();

    void loadChatHistory(Bundle bundle);

    void clearChat();

    void showChatNotice(String message);

    void hideChatInput();

    void refreshChat();
}
