package com.wh2007.meeting.ui.widgets.wheel.adapter;

import java.util.List;

/**
 * Items of a WheelView; each row shows its item's toString() (the picker text).
 */
public class WheelAdapter<T> {

    private List<T> items;

    public WheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
