/*
 * RecyclerView adapter base that keeps its own item list, inflates rows from
 * getLayoutRes(viewType) into BaseRvHolder, and hands binding to the abstract bindViewHolder. Item
 * click and long-click listeners are attached to each row view when its holder is created.
 * ChildClickHandler lets subclasses route clicks on inner views to a single OnChildClickListener.
 * When emptyPlaceholderMode is non-zero, an empty list still yields one row, which is created but
 * never passed to bindViewHolder. The set, add, insert, remove and clear helpers notify the
 * adapter whenever they change the list.
 */
package com.wh2007.common.ui;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础 recyclerview 滚动类列表 的 adapter
 */
public abstract class BaseRvAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created in both constructors and never reassigned here. setItems copies into it, so the
     * caller's list is not shared.
     */
    public List<T> items;
    public Context context;

    /**
     * 为 0 时不显示空布局
     * 非 0 时无数据显示空布局
     */
    public int emptyPlaceholderMode;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnChildClickListener childClickListener;

    public BaseRvAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public BaseRvAdapter(Context context, int emptyPlaceholderMode) {
        this.context = context;
        this.items = new ArrayList<>();
        this.emptyPlaceholderMode = emptyPlaceholderMode;
    }

    @Override
    public int getItemCount() {
        // For example, mode 1 with no items gives a count of 1 for the placeholder row; with 3
        // items the count is 3 in either mode.
        if (emptyPlaceholderMode != 0) {
            // 无数据时显示个占位布局
            if (items.size() == 0) {
                return 1;
            }
            return items.size();
        } else {
            return items.size();
        }
    }

    /**
     * ui布局资源
     */
    public abstract int getLayoutRes(int viewType);

    /**
     * 绑定ui
     */
    public abstract void bindViewHolder(final BaseRvHolder holder, final int position);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseRvHolder viewHolder = (BaseRvHolder) holder;
        // Skips the placeholder row: with an empty list, position 0 is not bound, so
        // bindViewHolder only sees positions that exist in the data.
        if (getItems().size() <= position) {
            return;
        }
        this.bindViewHolder(viewHolder, position);
    }

    public void onViewHolderCreated(BaseRvHolder viewHolder, int viewType) {
    }

    public List<? extends T> getItems() {
        return this.items;
    }

    public void setItems(List<? extends T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        if (item != null) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    public void insertItem(int index, T item) {
        if (item != null) {
            // An index above the current size is ignored without notification; an index equal to
            // the size appends.
            if (items.size() >= index) {
                items.add(index, item);
                notifyDataSetChanged();
            }
        }
    }

    public void addItems(List<? extends T> items) {
        if (items != null) {
            if (items.size() > 0) {
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }
    }

    public void removeItem(int position) {
        // Notifies the removed row, then the rows after it so their positions rebind. For example,
        // removing position 2 from 5 items leaves 4 items and refreshes 2 rows starting at 2. An
        // out-of-range position throws from List.remove.
        this.items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.items.size() - position);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public BaseRvHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BaseRvHolder holder = new BaseRvHolder(LayoutInflater.from(context).inflate(getLayoutRes(viewType), parent, false));
        final View itemView = holder.itemView;
        // The view type is passed here; the holder has no position yet, because it is not bound
        // yet.
        onViewHolderCreated(holder, viewType);

        // Handlers are installed only when a listener is already set at creation, so holders
        // created earlier get none. Once installed, a handler reads the current listener field at
        // click time.
        if (itemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    // getAdapterPosition returns -1 for a holder no longer tied to an adapter
                    // position, and such clicks are dropped.
                    if (adapterPosition < 0) {
                        return;
                    }
                    itemClickListener.onItemClick(holder, adapterPosition);
                }
            });
        }
        if (itemLongClickListener != null) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return itemLongClickListener.onItemLongClick(holder, holder.getAdapterPosition());
                }
            });
        }
        return holder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        this.childClickListener = listener;
    }

    /**
     * Keeps the item and position given at construction, so a click reports them as they were
     * then. It does nothing while no child listener is set.
     */
    public class ChildClickHandler implements View.OnClickListener {

        T item;
        int position;

        public ChildClickHandler(T item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (childClickListener == null)
                return;
            childClickListener.onChildClick(v, this.item, this.position);
        }
    }

    public interface OnChildClickListener {
        void onChildClick(View v, Object item, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(BaseRvHolder holder, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseRvHolder holder, int position);
    }

    public static class BaseRvHolder extends RecyclerView.ViewHolder {

        /**
         * Per-holder cache keyed by view id. A lookup that finds nothing stores null, so that id
         * is searched again next time.
         */
        private SparseArrayCompat<View> viewCache = new SparseArrayCompat<>();

        public BaseRvHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The id must name a TextView inside this row.
         */
        public void setText2(@IdRes int res, CharSequence s) {
            ((TextView) findViewById(res)).setText(s);
        }

        /**
         * 当有多个ui控件需要绑定事件的时候，实现类可以通过findViewById获取需要的控件
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(@IdRes int id) {
            View view = viewCache.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                viewCache.put(id, view);
            }
            return (V) view;
        }

        public TextView getTextView(@IdRes int id) {
            return (TextView) findViewById(id);
        }

        public ImageView getImageView(@IdRes int id) {
            return (ImageView) findViewById(id);
        }
    }
}
