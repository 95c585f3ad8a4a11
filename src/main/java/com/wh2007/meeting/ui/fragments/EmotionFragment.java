/*
 * Builds the emoji panel once the layout is inflated: the registry's list is cut into pages of 20,
 * each page a seven-column grid, and the prebuilt grids are handed to a ViewPager through an
 * inline adapter. Taps go to the host, cast to ChatActivity, as an insert for an emoji cell or a
 * delete for the last cell. Page changes move the lit dot of the indicator, and currentPage is the
 * only state kept between calls.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.EmojiRegistry;
import com.wh2007.common.resolution.EmojiItem;
import com.wh2007.meeting.fileshare.view.PlaceholderView;
import com.wh2007.meeting.presenter.PlaceholderPage;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.adapters.EmoticonAdapter;
import com.wh2007.meeting.ui.widgets.EmojiIndicatorView;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji panel of the chat: pages of 20 emoji plus a delete cell, with page dots below. A tap
 * writes the emoji into the chat input.
 */
public class EmotionFragment extends MeetingFragment<PlaceholderPage> implements PlaceholderView {

    private static final int COLUMNS = 7;
    private static final int PAGE_SIZE = 20;

    private int currentPage = 0;

    public EmotionFragment() {
        super(R.layout.fragment_emotion);
    }

    @Override
    protected void initView() {
        getComponent().inject(this);
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater) {
        ViewPager pager = rootView.findViewById(R.id.vp_emotion);
        final EmojiIndicatorView indicator = rootView.findViewById(R.id.ll_point);
        // Cells are one seventh of the screen width so seven columns fill a full-width grid; e.g.
        // 1080 pixels gives 154-pixel cells.
        int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        List<EmojiItem> emojis = EmojiRegistry.getEmojiList(1);
        final List<GridView> pages = new ArrayList<>();
        // A null list yields no pages; otherwise the last page takes the remainder, e.g. 45 emoji
        // give pages of 20, 20 and 5.
        for (int start = 0; emojis != null && start < emojis.size(); start += PAGE_SIZE) {
            // The adapter and the click handler share this same slice, so an emoji cell's position
            // indexes pageItems directly.
            final List<EmojiItem> pageItems = emojis.subList(start, Math.min(start + PAGE_SIZE, emojis.size()));
            final EmoticonAdapter adapter = new EmoticonAdapter(getContext(), pageItems);
            adapter.setEmoticonSize(cellSize);
            GridView grid = new GridView(getContext());
            grid.setNumColumns(COLUMNS);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The last cell of each page is the delete button.
                    if (position == adapter.getCount() - 1) {
                        ((ChatActivity) getActivity()).deleteEmoji();
                    } else {
                        ((ChatActivity) getActivity()).insertEmoji(pageItems.get(position));
                    }
                }
            });
            pages.add(grid);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the grid view itself, so identity is the whole comparison.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same grid instances are added and removed as the pager moves and are never
                // rebuilt, so their adapters and listeners survive paging.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The dot count is set once, from the pages built above.
        indicator.setCount(pages.size());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The previous page is passed before currentPage is updated, so the indicator
                // receives both the old and the new position.
                indicator.updateSelection(currentPage, position);
                currentPage = position;
            }
        });
    }
}
