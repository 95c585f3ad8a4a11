/*
 * Participant list contract with one member, which receives a PickReceiverAdapter from the
 * presenter.
 */
package com.wh2007.meeting.fileshare.view;

import com.wh2007.meeting.ui.adapters.PickReceiverAdapter;
import com.wh2007.mvp.base.MvpView;

public interface ParticipantListView extends MvpView {

    void setParticipantAdapter(PickReceiverAdapter pickReceiverAdapter);
}
