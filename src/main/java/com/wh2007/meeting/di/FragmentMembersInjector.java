/*
 * Declares one inject overload per fragment type, chosen from the argument's compile-time type.
 * DaggerFragmentComponent fills each fragment's presenter.
 */
package com.wh2007.meeting.di;

import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.EmotionCompleteFragment;
import com.wh2007.meeting.ui.fragments.EmotionFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;

public interface FragmentMembersInjector {
    void inject(EmotionFragment fragment);

    void inject(EmotionCompleteFragment fragment);

    void inject(DownloadFragment fragment);

    void inject(UploadFragment fragment);
}
