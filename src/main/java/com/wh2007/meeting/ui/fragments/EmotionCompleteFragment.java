/*
 * Runs the chat input bar: a length-limited text field, a send button and an emoji toggle, with
 * sending and toggling forwarded to the host, which is cast to ChatActivity and so must be one.
 * insertEmoji and deleteBack edit the field at the cursor and do nothing before the view exists or
 * while the field is disabled. The presenter switches the whole bar on or off through setActive.
 */
package com.wh2007.meeting.ui.fragments;

import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EditTextLengthLimiter;
import com.wh2007.common.audio.SpanStringUtils;
import com.wh2007.common.resolution.EmojiItem;
import com.wh2007.meeting.fileshare.view.StateView;
import com.wh2007.meeting.presenter.ChatPage;
import com.wh2007.meeting.ui.activities.ChatActivity;

/**
 * Chat input bar: the text field (emoji shown as images), the emoji panel switch and the send
 * button. Its presenter tells whether this user may chat at all.
 */
public class EmotionCompleteFragment extends MeetingFragment<ChatPage> implements StateView {

    /**
     * Longest message in bytes as EditTextLengthLimiter counts them.
     */
    private static final int MAX_CHAT_LENGTH = 500;

    private EditText etChat;
    private Button btnSend;
    private ImageView ivEmotion;

    public EmotionCompleteFragment() {
        super(R.layout.fragment_emotion_complete);
    }

    @Override
    protected void initView() {
        getComponent().inject(this);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater) {
        etChat = rootView.findViewById(R.id.et_chat);
        btnSend = rootView.findViewById(R.id.btn_send);
        ivEmotion = rootView.findViewById(R.id.iv_emotion);
        EditTextLengthLimiter.limitLength(etChat, MAX_CHAT_LENGTH);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared only when sendMessage reports true, so text that was not
                // sent stays for another try.
                if (((ChatActivity) getActivity()).sendMessage(etChat.getText().toString())) {
                    etChat.setText("");
                }
            }
        });
        ivEmotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) getActivity()).toggleEmotion();
            }
        });
    }

    /**
     * Writes the emoji's tag at the cursor, drawn as its image.
     */
    public void insertEmoji(EmojiItem item) {
        if (etChat == null || !etChat.isEnabled()) {
            return;
        }
        Editable text = etChat.getText();
        // With no selection, start equals end and the tag is inserted at the cursor; a highlighted
        // range is overwritten by it.
        text.replace(etChat.getSelectionStart(), etChat.getSelectionEnd(), item.getTag());
        // The cursor is read before setText, which rebuilds the content and resets the selection;
        // the min below keeps the restored cursor within the rebuilt text.
        int cursor = etChat.getSelectionEnd();
        etChat.setText(SpanStringUtils.buildEmojiSpannable(getContext(), text.toString(), 1, (int) etChat.getTextSize()));
        etChat.setSelection(Math.min(cursor, etChat.length()));
    }

    /**
     * Deletes the emoji tag or the character before the cursor.
     */
    public void deleteBack() {
        if (etChat == null || !etChat.isEnabled()) {
            return;
        }
        int end = etChat.getSelectionStart();
        if (end <= 0) {
            return;
        }
        String before = etChat.getText().toString().substring(0, end);
        int start = end - 1;
        int tag = before.lastIndexOf("[$/emo:^");
        // A whole tag is removed only when the text before the cursor ends with the closing marker
        // and the last opening marker lies exactly 13 characters back; e.g. an opening marker at 4
        // and the cursor at 17 gives 17 - 4 = 13 and deletes 4 to 17, otherwise only the character
        // at 16 goes.
        if (before.endsWith("*]") && tag >= 0 && end - tag == 13) {
            start = tag;
        }
        etChat.getText().delete(start, end);
    }

    /**
     * Chat allowed or not for this user.
     */
    @Override
    public void setActive(boolean active) {
        etChat.setEnabled(active);
        btnSend.setEnabled(active);
        ivEmotion.setEnabled(active);
        // A disabled field explains itself through its hint; the empty hint removes that text once
        // chat is allowed again.
        etChat.setHint(active ? "" : getString(R.string.ui2_chat_forbidden));
    }
}
