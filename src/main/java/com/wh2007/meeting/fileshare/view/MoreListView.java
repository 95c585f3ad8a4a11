/*
 * More-options list contract: the presenter sets an adapter and shows a ModeItem list together
 * with a selected position.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.meeting.model.ModeItem;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface MoreListView extends MvpView {

    void setMoreAdapter(MoreListRvAdapter moreListAdapter);

    void showMoreItems(ArrayList<ModeItem> listData, int mSelPosition);
}
