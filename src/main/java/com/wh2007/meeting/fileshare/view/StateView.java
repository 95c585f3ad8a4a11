/*
 * Contract with one member, which sets an active flag on the view.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpView;

public interface StateView extends MvpView {

    void setActive(boolean isSelected);
}
