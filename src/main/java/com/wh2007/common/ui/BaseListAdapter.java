/*
 * Holds the context, a layout inflater and the item list for ListView adapters, while subclasses
 * supply the row views. A null list counts as empty for getCount and getItem, and getData replaces
 * it with a new empty list.
 */
package com.wh2007.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础 listview 滚动类列表 的 adapter
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> data;
    protected LayoutInflater inflater;

    /**
     * Stored for subclasses to call from their rows; it may be null.
     */
    protected OnCustomClickListener customClickListener;

    public interface OnCustomClickListener {
        // 自定义点击事件
        void onCustomClick(View view, int position);
    }

    public BaseListAdapter(Context context, List<T> list) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = list;
    }

    /**
     * 返回数据列表
     *
     * @return 数据列表
     */
    public List<T> getData() {
        // Callers can add to the returned list directly; the adapter is not notified.
        if (this.data == null) {
            this.data = new ArrayList<>();
        }

        return this.data;
    }

    @Override
    public int getCount() {
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data == null ? null : this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids follow positions, so the row at position 3 has id 3.
        return i;
    }

    public void setOnCustomClickListener(OnCustomClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }
}
