/*
 * Turns a list of chat messages into rows, drawing each one from a single layout that holds three
 * sections: a centred system-message block, a title row and a content row. getView reuses the
 * recycled row and its cached ChatViewHolder, hides every section, and then shows only the
 * sections the message type needs. A system message gets a centred line, with its date above it on
 * the first row or after a gap of more than one minute. Your own messages go on the right side and
 * other people's on the left, with emoji spans and a shared long-click listener.
 */
package com.wh2007.meeting.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.SpanStringUtils;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.meeting.model.ChatMessage;

import java.util.List;

/**
 * 消息适配器
 */

public class ChatMessageAdapter extends BaseListAdapter<ChatMessage> {
    /**
     * Given to both content text views of every user message, so one long-click handler serves all
     * rows on both sides.
     */
    private View.OnLongClickListener longClickListener;

    public ChatMessageAdapter(Context context,
                              List<ChatMessage> chatMessages,
                              View.OnLongClickListener longClickListener) {
        super(context, chatMessages);
        this.longClickListener = longClickListener;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When there is no convertView, the row is inflated and its views are looked up once and
        // kept in the holder in the view's tag; recycled rows read the holder back instead of
        // searching the view tree again.
        ChatViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chat_msg_text, null);
            holder = new ChatViewHolder();
            holder.titleLayout = convertView.findViewById(R.id.ll_title);
            holder.contentLayout = convertView.findViewById(R.id.rl_content);
            holder.messageLayout = convertView.findViewById(R.id.ll_message);

            holder.titleLeftText = convertView.findViewById(R.id.tv_title_left);
            holder.titleRightText = convertView.findViewById(R.id.tv_title_right);
            holder.contentLeftText = convertView.findViewById(R.id.tv_content_left);
            holder.contentRightText = convertView.findViewById(R.id.tv_content_right);
            holder.messageText = convertView.findViewById(R.id.tv_message);
            holder.dateText = convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        ChatMessage item = (ChatMessage) getItem(position);

        // Recycled rows still carry the state of the message they showed last, so all three
        // sections are hidden first and each branch below turns back on only what it needs.
        holder.titleLayout.setVisibility(View.GONE);
        holder.contentLayout.setVisibility(View.GONE);
        holder.messageLayout.setVisibility(View.GONE);

        // Click listeners and tags are cleared so that a row showing a system message keeps no
        // reference to a user message it showed before.
        holder.contentLeftText.setOnClickListener(null);
        holder.contentRightText.setOnClickListener(null);

        holder.contentRightText.setTag(null);
        holder.contentLeftText.setTag(null);

        //系统消息
        if (item.isMessage()) {
            holder.titleLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.messageLayout.setVisibility(View.VISIBLE);

            holder.dateText.setVisibility(View.GONE);

            holder.dateText.setText("");
            holder.messageText.setText("");

            // The date is shown for the very first row, or when this message was built more than
            // 60,000 ms after the row above it, whatever kind of message that row is.
            boolean needShowDate = false;

            //1、第一条消息
            needShowDate = position == 0 && item.isMessage();

            if (position > 0) {
                //2、间隔大于1分钟，且消息是有内容的
                ChatMessage lastItem = (ChatMessage) getItem(position - 1);
                // Example: if the row above was built at 10:00:00 and this one at 10:01:30, the
                // gap is 90,000 ms, which is more than 60,000, so the date is shown; a gap of
                // exactly 60,000 ms does not show it.
                if (item.getBuildTime() - lastItem.getBuildTime() > 60 * 1000 && item.isMessage()) {
                    needShowDate = true;
                }
            }

            if (needShowDate) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(item.getDate());
            }

            holder.messageText.setText(item.getMsgContent());

        } else {
            // For a user message the title and content sections are shown, and all four left and
            // right views are hidden before only one side is turned back on.
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.messageLayout.setVisibility(View.GONE);

            holder.titleLeftText.setVisibility(View.GONE);
            holder.contentLeftText.setVisibility(View.GONE);

            holder.titleRightText.setVisibility(View.GONE);
            holder.contentRightText.setVisibility(View.GONE);
            //自己消息
            if (item.isIsOwn()) {

                holder.titleRightText.setVisibility(View.VISIBLE);
                holder.titleRightText.setText(item.getTitle());

                holder.contentRightText.setVisibility(View.VISIBLE);
                // The text is turned into a spannable with emoji images sized to the view's
                // current text size, so the emoji line up with the letters around them.
                holder.contentRightText.setText(SpanStringUtils.buildEmojiSpannable(context, item.getText(), 1, (int) holder.contentRightText.getTextSize()));
                holder.contentRightText.setOnLongClickListener(longClickListener);

                // The message is stored in the view's tag so the long-click listener can get it
                // back from the view it receives.
                holder.contentRightText.setTag(item);

            } else {
                //他人消息
                holder.titleLeftText.setVisibility(View.VISIBLE);
                holder.titleLeftText.setText(item.getTitle());

                holder.contentLeftText.setVisibility(View.VISIBLE);
                holder.contentLeftText.setText(SpanStringUtils.buildEmojiSpannable(context, item.getText(), 1, (int) holder.contentLeftText.getTextSize()));
                holder.contentLeftText.setOnLongClickListener(longClickListener);

                holder.contentLeftText.setTag(item);
            }
        }
        return convertView;
    }

    /**
     * Holds the views of one inflated row, cached in the row's tag so they are looked up only
     * once.
     */
    private static class ChatViewHolder {
        LinearLayout titleLayout;
        LinearLayout messageLayout;
        RelativeLayout contentLayout;

        TextView dateText;
        TextView messageText;

        TextView titleLeftText;
        TextView contentLeftText;

        TextView titleRightText;
        TextView contentRightText;
    }
}
