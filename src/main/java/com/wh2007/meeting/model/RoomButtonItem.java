package com.wh2007.meeting.model;

/**
 * One button of the room's bottom grid (RoomButtonRvAdapter). The type picks the action; select
 * marks the selected state (2 makes the speech button blink); msgCount is the unread badge.
 */
public class RoomButtonItem {

    private int type;
    private int iconId;
    private int iconBg;
    private String name;
    private int textColor;
    private int select;
    private int msgCount;

    public RoomButtonItem(int type, int iconId, int iconBg, String name, int textColor, int select) {
        this.type = type;
        this.iconId = iconId;
        this.iconBg = iconBg;
        this.name = name;
        this.textColor = textColor;
        this.select = select;
    }

    public int getType() {
        return type;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getIconBg() {
        return iconBg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public int getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(int msgCount) {
        this.msgCount = msgCount;
    }
}
