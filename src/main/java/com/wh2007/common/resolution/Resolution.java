/*
 * Holds one video resolution as width and height, plus an optional size value and a selection
 * flag. It is Serializable so it can be passed between components, and it renders as
 * "WIDTHxHEIGHT" for the general picker and as "HEIGHTP" for the TV picker.
 */
package com.wh2007.common.resolution;

import com.wh2007.include.VideoSize;

import java.io.Serializable;

public class Resolution implements Serializable {

    /**
     * -1 marks a value that has not been set, and the width and height constructor leaves mSize at
     * -1.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    private int mSize = -1;
    private boolean mIsSelect = false;

    public Resolution() {}

    public Resolution(int width, int height, boolean isSelect) {
        mWidth = width;
        mHeight = height;
        mIsSelect = isSelect;
    }

    public Resolution(VideoSize videoSize, boolean isSelect) {
        mWidth = videoSize.width;
        mHeight = videoSize.height;
        mSize = videoSize.size;
        mIsSelect = isSelect;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * 选择器TextView显示数据
     *
     * @return 分辨率
     */
    public String getPickerViewText() {
        return toString();
    }

    public int getSize() {
        return mSize;
    }

    /**
     * Uses only the height, so 1280 by 720 shows as "720P".
     */
    public String getTvPickerViewText() {
        return mHeight + "P";
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isSelect() {
        return mIsSelect;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setIsSelect(boolean isSelect) {
        mIsSelect = isSelect;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public String toString() {
        // 1280 by 720 yields "1280x720", which getPickerViewText also returns.
        return mWidth + "x" + mHeight;
    }
}
