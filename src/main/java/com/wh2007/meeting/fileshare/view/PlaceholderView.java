/*
 * Marker contract that adds no members beyond those inherited from MvpView.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.mvp.base.MvpView;

public interface PlaceholderView extends MvpView {}
