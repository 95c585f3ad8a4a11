/*
 * Fills an emoji picker grid: each item becomes a square ImageView, and one extra last cell shows
 * a delete icon. The size of a cell must be set with setEmoticonSize before the grid asks for
 * views.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EmojiRegistry;
import com.wh2007.common.resolution.EmojiItem;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.mvp.glide.ImageLoader;
import com.wh2007.mvp.image.glide.ImageLoaderManager;

import java.util.List;

/**
 * 表情适配器
 */
@SuppressWarnings("unchecked")
public class EmoticonAdapter extends BaseListAdapter<EmojiItem> {

    /**
     * Side of each square cell in pixels; while it is still 0, getView returns null instead of a
     * view.
     */
    private int emoticonSize = 0;

    /**
     * 设置表情的尺寸
     *
     * @param coreSize 核心表情尺寸
     */
    public void setEmoticonSize(int coreSize) {
        emoticonSize = coreSize;
    }

    public EmoticonAdapter(Context _context, List<EmojiItem> _data) {
        super(_context, _data);
    }

    @Override
    public int getCount() {
        // One more than the number of emoji, to make room for the delete cell at the end; with no
        // list the grid is empty and has no delete cell either.
        return data == null ? 0 : data.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (emoticonSize == 0) {
            return null;
        }

        // A new ImageView is built on every call and convertView is not reused. The padding is a
        // sixth of the side on each edge, so a 60 px cell leaves a 40 px image area.
        ImageView imageView = new ImageView(context);
        imageView.setPadding(emoticonSize/6, emoticonSize/6, emoticonSize/6, emoticonSize/6);
        imageView.setLayoutParams(new AbsListView.LayoutParams(emoticonSize, emoticonSize));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 最后一格是删除按钮
        if (position == getCount() - 1) {
            ImageLoaderManager.getInstance().loadImage(imageView, R.drawable.ic_emotion_delete, ImageLoader.ImageOptions.defaultOptions());
        } else {
            int emoticonCode = data.get(position).getCode();
            // The item's code is mapped to an image file name through the registry, and the image
            // loader then loads that file into the cell.
            String emojiFile = EmojiRegistry.getEmojiFileName(1, emoticonCode);
            ImageLoaderManager.getInstance().loadImage(imageView, emojiFile, new ImageLoader.ImageOptions(-1, -1));
        }

        return imageView;
    }

}
