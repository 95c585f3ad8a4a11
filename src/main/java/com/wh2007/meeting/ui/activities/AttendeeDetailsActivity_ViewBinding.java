/*
 * Fills AttendeeDetailsActivity's portrait, name, type, action icons and grid fields from the
 * inflated layout, and sends clicks on the left title area to its onClick through a debouncing
 * listener. Every lookup throws if its id is missing or the view has the wrong type. unbind clears
 * the fields and the listener, and it may run only once.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

public class AttendeeDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private AttendeeDetailsActivity target;

  /**
   * Kept only so unbind can detach the listener; the activity has no field for this view.
   */
  private View viewTitleLeft;

  @UiThread
  public AttendeeDetailsActivity_ViewBinding(final AttendeeDetailsActivity target, View source) {
    this.target = target;

    View view;
    target.mIvPortrait = Utils.findRequiredViewAsType(source, R.id.im_portrait, "field 'mIvPortrait'", ImageView.class);
    target.mTvUsername = Utils.findRequiredViewAsType(source, R.id.tv_attendeename, "field 'mTvUsername'", TextView.class);
    target.mTvUserType = Utils.findRequiredViewAsType(source, R.id.tv_attendeetype, "field 'mTvUserType'", TextView.class);
    target.mIvVoice = Utils.findRequiredViewAsType(source, R.id.im_voice, "field 'mIvVoice'", ImageView.class);
    target.mIvChat = Utils.findRequiredViewAsType(source, R.id.im_chat, "field 'mIvChat'", ImageView.class);
    target.mIvShare = Utils.findRequiredViewAsType(source, R.id.im_share, "field 'mIvShare'", ImageView.class);
    target.mIvVideo = Utils.findRequiredViewAsType(source, R.id.im_camera, "field 'mIvVideo'", ImageView.class);
    target.mRvAttendeeDetails = Utils.findRequiredViewAsType(source, R.id.rv_attendee_details, "field 'mRvAttendeeDetails'", RecyclerView.class);
    // Only located for its click; no field is assigned from it.
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    viewTitleLeft = view;
    // The debouncing listener drops clicks that come too close together before onClick sees them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AttendeeDetailsActivity target = this.target;
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvPortrait = null;
    target.mTvUsername = null;
    target.mTvUserType = null;
    target.mIvVoice = null;
    target.mIvChat = null;
    target.mIvShare = null;
    target.mIvVideo = null;
    target.mRvAttendeeDetails = null;

    // Removing the listener drops its reference to the activity.
    viewTitleLeft.setOnClickListener(null);
    viewTitleLeft = null;
  }
}
