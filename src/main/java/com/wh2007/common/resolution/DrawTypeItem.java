/*
 * A selectable picker option made of a display name, an int mode and a selection flag.
 */
package com.wh2007.common.resolution;

import java.io.Serializable;

/**
 * A named mode of a picker (video draw type, decode type, meeting mode).
 */
public class DrawTypeItem implements Serializable {

    private String name;
    private int mode;
    private boolean isSelect;

    /**
     * With this constructor isSelect starts false.
     */
    public DrawTypeItem(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public DrawTypeItem(String name, int mode, boolean isSelect) {
        this(name, mode);
        this.isSelect = isSelect;
    }

    public String getName() {
        return name;
    }

    public int getMode() {
        return mode;
    }

    public boolean isIsSelect() {
        return isSelect;
    }

    /**
     * The only mutable state: name and mode are fixed once a constructor has run.
     */
    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * 选择器TextView显示数据
     */
    public String getPickerViewText() {
        return name;
    }

    @Override
    public String toString() {
        // Returns the name, so anything that renders items through toString shows the same text as
        // getPickerViewText.
        return getPickerViewText();
    }
}
