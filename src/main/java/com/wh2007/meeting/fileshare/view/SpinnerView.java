/*
 * Spinner contract: receives an ArrayAdapter with a string list, and selects an item given its
 * text and a user ID.
 */
package com.wh2007.meeting.fileshare.view;

import android.widget.ArrayAdapter;

import com.wh2007.mvp.base.MvpView;

import java.util.List;

public interface SpinnerView extends MvpView {

    void setSpinnerItems(ArrayAdapter infoAdapterRoleName, List<String> roleArray);

    void setSpinnerSelection(String selectItem, String userID);
}
