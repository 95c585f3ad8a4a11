/*
 * Mutable state of a settings row that the list adapter reads back. The four constructors chain,
 * each building on the six-argument one, so any field a constructor does not pass keeps its
 * default. After the row is built, callers can change the value, the enable flag, the switch
 * state, the text color, the bottom line and the progress.
 */
package com.wh2007.meeting.model;

import android.view.View;

import java.io.Serializable;

/**
 * One row of a settings list (MoreListRvAdapter). Type 0 shows a value and an arrow, type 1 a
 * switch, type 3 a seek bar. "enable" true means the row ignores taps.
 */
public class MoreItem implements Serializable {

    private int type;
    private int id;
    private int iconId;
    private String key;
    private String value = "";
    private int rightIconId;
    private boolean enable;
    private boolean isOpen;
    private int textColorID;
    /**
     * Holds View visibility constants: no top margin and a visible bottom line unless a
     * constructor passes other values.
     */
    private int needMarginTop = View.GONE;
    private int needButtonLine = View.VISIBLE;
    /**
     * Stays -1 until setProgress is called, so a row that was never given a position reads as -1.
     */
    private int progress = -1;

    /**
     * Leaves type 0 (the value-and-arrow row), isOpen false and textColorID 0.
     */
    public MoreItem(int id, int iconId, String key, String value, int rightIconId, boolean enable) {
        this.id = id;
        this.iconId = iconId;
        this.key = key;
        this.value = value;
        this.rightIconId = rightIconId;
        this.enable = enable;
    }

    public MoreItem(int id, int iconId, String key, String value, int rightIconId, boolean enable,
                    int needMarginTop, int needButtonLine) {
        this(id, iconId, key, value, rightIconId, enable);
        this.needMarginTop = needMarginTop;
        this.needButtonLine = needButtonLine;
    }

    /**
     * Switch-style row: the value is empty and rightIconId is 0, while the switch state and text
     * color are set.
     */
    public MoreItem(int type, int id, int iconId, String key, boolean isOpen, int textColorID, boolean enable,
                    int needMarginTop, int needButtonLine) {
        this(id, iconId, key, "", 0, enable, needMarginTop, needButtonLine);
        this.type = type;
        this.isOpen = isOpen;
        this.textColorID = textColorID;
    }

    /**
     * Same as the eight-argument constructor but with an explicit type, for example 3 for a
     * seek-bar row.
     */
    public MoreItem(int type, int id, int iconId, String key, String value, int rightIconId, boolean enable,
                    int needMarginTop, int needButtonLine) {
        this(id, iconId, key, value, rightIconId, enable, needMarginTop, needButtonLine);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getIconId() {
        return iconId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getRightIconId() {
        return rightIconId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isIsOpen() {
        return isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public int getTextColorID() {
        return textColorID;
    }

    public void setTextColorID(int textColorID) {
        this.textColorID = textColorID;
    }

    public int getNeedMarginTop() {
        return needMarginTop;
    }

    public int getNeedButtonLine() {
        return needButtonLine;
    }

    public void setNeedButtonLine(int needButtonLine) {
        this.needButtonLine = needButtonLine;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
