/*
 * Holds one entry of the chat panel. A user text is filled by one of the argument constructors and
 * can then get a heading from parseMsg. Any instance becomes a system notice through buildMsg,
 * which sets isMessage and msgContent from localized strings. Both kinds carry buildTime, the
 * creation instant, which getTime formats for the heading and for getDate.
 */
package com.wh2007.meeting.model;

import com.wh2007.cloudworld.R;
import com.wh2007.open.AppContext;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A chat line: either a text sent by a user (opId to dstId) or a system notice built by buildMsg
 * (kinds 0 joined, 1 left, 2-8 room privileges, 9 meeting mode, 10 lock state).
 */
public class ChatMessage implements Serializable {

    private long opId;
    private long dstId;
    private boolean isPrivate;
    /**
     * Starts empty, but the constructors store the text argument as given, null included.
     */
    private String text = "";
    private int fontSize;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private int color;
    private String fontName;
    private boolean isOwn;
    private ArrayList<Long> dstIds;
    /**
     * False for user texts; only buildMsg sets it, marking a notice whose display text is
     * msgContent.
     */
    private boolean isMessage;
    private String msgContent = "";
    private String title = "";
    /**
     * Taken once, when the object is created, so the heading time and getDate both show this
     * instant rather than the time they are called.
     */
    private long buildTime = System.currentTimeMillis();

    public ChatMessage() {
    }

    public ChatMessage(long opId, long dstId, boolean isPrivate, String text, boolean isOwn, ArrayList<Long> dstIds) {
        this.opId = opId;
        this.dstId = dstId;
        this.isPrivate = isPrivate;
        this.text = text;
        this.isOwn = isOwn;
        this.dstIds = dstIds;
    }

    public ChatMessage(long opId, long dstId, boolean isPrivate, String text, int fontSize, boolean bold, boolean italic,
                       boolean underline, int color, String fontName, boolean isOwn, ArrayList<Long> dstIds) {
        // Delegates the shared fields first, then adds the font attributes.
        this(opId, dstId, isPrivate, text, isOwn, dstIds);
        this.fontSize = fontSize;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.color = color;
        this.fontName = fontName;
    }

    /**
     * Makes this a system notice of the given kind about the given name or value.
     */
    public void buildMsg(int kind, String value) {
        isMessage = true;
        switch (kind) {
            case 0:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_user_join), value);
                break;
            case 1:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_user_leave), value);
                break;
            // Each privilege string is a format that takes the name or value as its single
            // argument.
            case 2:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_video), value);
                break;
            case 3:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_text), value);
                break;
            case 4:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_record), value);
                break;
            case 5:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_whiteboard), value);
                break;
            case 6:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_screen), value);
                break;
            case 7:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_media), value);
                break;
            case 8:
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_privilege_sync), value);
                break;
            case 9:
                // Any value other than free or cen selects the third mode string; a null value,
                // for example, gives the report mode text.
                int mode = "free".equals(value) ? R.string.pt_more_meeting_talk_free
                        : "cen".equals(value) ? R.string.pt_more_meeting_cen_manager : R.string.pt_more_meeting_cen_report;
                msgContent = String.format(AppContext.getString(R.string.ui2_chat_room_mode), AppContext.getString(mode));
                break;
            case 10:
                // Only the literal lock picks the first string; any other value, null included,
                // picks the second.
                msgContent = AppContext.getString("lock".equals(value) ? R.string.ui2_chat_room_unlocked : R.string.ui2_chat_room_locked);
                break;
            default:
                // An unknown kind, such as 11 or -1, shows the value itself as the notice.
                msgContent = value;
                break;
        }
    }

    /**
     * Sets the heading shown above a text: sender, receiver and time.
     */
    public void parseMsg(String srcName, String dstName) {
        // The time comes from buildTime, so a message built at 09:05:03 keeps that time however
        // late parseMsg runs.
        title = String.format(AppContext.getString(R.string.ui2_chat_msg_title), srcName, dstName, getTime("HH:mm:ss"));
    }

    private String getTime(String pattern) {
        // Creates a new formatter in the default locale on each call; no formatter is kept in the
        // object.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(buildTime));
    }

    public boolean isMessage() {
        return isMessage;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public String getDate() {
        return getTime("yyyy-MM-dd HH:mm");
    }

    public String getMsgContent() {
        return msgContent;
    }

    /**
     * True when the text is the local user's own, as passed to the constructor.
     */
    public boolean isIsOwn() {
        return isOwn;
    }

    public long getOpId() {
        return opId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
