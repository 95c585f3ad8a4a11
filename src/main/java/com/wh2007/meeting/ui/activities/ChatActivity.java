package com.wh2007.meeting.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.common.resolution.EmojiItem;
import com.wh2007.meeting.fileshare.view.ContactView;
import com.wh2007.meeting.model.Contact;
import com.wh2007.meeting.presenter.ChatPresenter;
import com.wh2007.meeting.ui.adapters.ChatMessageAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.fragments.EmotionCompleteFragment;
import com.wh2007.meeting.ui.fragments.EmotionFragment;

import java.util.ArrayList;

import app.config.UserInfo;

/**
 * In-room chat: the message list, the receiver (all or one user, picked in PickReceiverActivity or
 * by a long click on a message), the input bar and the emoji panel. The room gets result 9 back,
 * which clears its unread count.
 */
public class ChatActivity extends BaseMobileActivity<ChatPresenter> implements ContactView {

    @BindView(R.id.lv_chat)
    ListView mLvChat;
    @BindView(R.id.tv_receiver)
    TextView mTvReceiver;
    @BindView(R.id.fl_emotion)
    FrameLayout mFlEmotion;

    private EmotionCompleteFragment inputFragment;

    public ChatActivity() {
        super(R.layout.activity_chat, R.color.common_base_color_dark, true);
    }

    @OnClick({R.id.rl_title_left, R.id.tv_receiver})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
            case R.id.tv_receiver:
                // The picker marks the current receiver and answers with a one-element list.
                Bundle args = new Bundle();
                args.putSerializable("select_receiver", presenter.getSelectedTargets());
                openActivityForResult(PickReceiverActivity.class, args, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<Contact> receivers = (ArrayList<Contact>) data.getSerializableExtra("select_receiver");
            if (receivers != null) {
                hasSelectedContacts(receivers);
            }
        }
    }

    @Override
    protected void injectDependencies() {
        getComponent().inject(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(getString(R.string.xml_chat_title));
        mTvReceiver.setText(getString(R.string.ui2_chat_receiver, getString(R.string.xml_act_chat_all)));
        // Leaving the chat tells the room that the messages were read.
        setResult(9);
        inputFragment = new EmotionCompleteFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_chat_input, inputFragment)
                .add(R.id.fl_emotion, new EmotionFragment())
                .commit();
    }

    /**
     * Sends the text to the current receiver; blank text is not sent.
     */
    public boolean sendMessage(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        presenter.sendChatMessage(text);
        return true;
    }

    public void toggleEmotion() {
        mFlEmotion.setVisibility(mFlEmotion.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void insertEmoji(EmojiItem item) {
        inputFragment.insertEmoji(item);
    }

    public void deleteEmoji() {
        inputFragment.deleteBack();
    }

    @Override
    public void showContactInfo(UserInfo userInfo) {
        // A chat opened from an attendee starts as a private chat with him.
        if (userInfo != null) {
            ArrayList<Contact> receivers = new ArrayList<>();
            receivers.add(new Contact(userInfo.getID(), userInfo.getNickName()));
            hasSelectedContacts(receivers);
        }
    }

    @Override
    public void setContactAdapter(ChatMessageAdapter adapter) {
        mLvChat.setAdapter(adapter);
    }

    /**
     * Makes the given contacts the receivers. Id 0 is "all"; any other id makes the chat private.
     */
    @Override
    public boolean hasSelectedContacts(ArrayList<Contact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return false;
        }
        Contact receiver = contacts.get(contacts.size() - 1);
        // A copy is handed on: the presenter clears its own list before filling it.
        presenter.setSelectedTargets(new ArrayList<>(contacts));
        presenter.setPrivate(receiver.getId() != 0);
        mTvReceiver.setText(getString(R.string.ui2_chat_receiver, receiver.getName()));
        return true;
    }

    @Override
    public void setContactCount(int count) {
        mLvChat.setSelection(count);
    }

    @Override
    public void setSelection(int position) {
        mLvChat.setSelection(position);
    }
}
