/*
 * Declares one inject overload per activity type. Java picks the overload from the argument's
 * compile-time type, so an activity held as a supertype must be cast before calling.
 * Implementations fill each activity's members. In DaggerActivityComponent that means handing it a
 * presenter, and instances of that class come from its Builder.
 */
package com.wh2007.meeting.di;

import com.wh2007.meeting.ui.activities.AttendeeActivity;
import com.wh2007.meeting.ui.activities.AttendeeDetailsActivity;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.activities.FileShareActivity;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.IPConfigActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.MultipleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.PickReceiverActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.SingleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.UpdateAudioActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;

public interface ActivityMembersInjector {
    void inject(LoginActivity activity);

    void inject(IPConfigActivity activity);

    void inject(RoomActivity activity);

    void inject(HallActivity activity);

    void inject(AttendeeActivity activity);

    void inject(ChatActivity activity);

    void inject(MoreActivity activity);

    void inject(SingleVideoPlayActivity activity);

    void inject(MultipleVideoPlayActivity activity);

    void inject(PickReceiverActivity activity);

    void inject(AttendeeDetailsActivity activity);

    void inject(UpdateCameraActivity activity);

    void inject(UpdateAudioActivity activity);

    void inject(FileShareActivity activity);

    void inject(CallUpActivity activity);
}
