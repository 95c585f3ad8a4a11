/*
 * A picker option for one frame rate, whose selection flag can change after construction.
 */
package com.wh2007.common.resolution;

import java.io.Serializable;

/**
 * A camera frame rate offered in the fps picker.
 */
public class FpsItem implements Serializable {

    private int fps;
    private boolean isSelect;

    public FpsItem(int fps, boolean isSelect) {
        this.fps = fps;
        this.isSelect = isSelect;
    }

    public int getFps() {
        return fps;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * 选择器TextView显示数据
     */
    public String getPickerViewText() {
        // The number as decimal text, so 30 gives "30"; toString returns the same value.
        return String.valueOf(fps);
    }

    @Override
    public String toString() {
        return getPickerViewText();
    }
}
