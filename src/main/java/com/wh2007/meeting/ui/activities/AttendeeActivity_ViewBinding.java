/*
 * Fills AttendeeActivity's annotated view fields from the inflated layout and sends clicks on both
 * title areas to its onClick through debouncing listeners. The constructor needs the content view
 * already present, because each lookup throws if its id is missing. unbind undoes every assignment
 * and listener, and it may run only once.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

public class AttendeeActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private AttendeeActivity target;

  private View viewTitleLeft;

  private View viewTitleRight;

  @UiThread
  public AttendeeActivity_ViewBinding(final AttendeeActivity target, View source) {
    this.target = target;

    View view;
    target.mAttendeeRv = Utils.findRequiredViewAsType(source, R.id.attendee_list, "field 'mAttendeeRv'", RecyclerView.class);
    target.mEtSearchAttender = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearchAttender'", EditText.class);
    // The right title area is both a field and a click target, so one lookup serves both, and the
    // cast checks its type.
    view = Utils.findRequiredView(source, R.id.rl_title_right, "field 'mTitleRight' and method 'onClick'");
    target.mTitleRight = Utils.castView(view, R.id.rl_title_right, "field 'mTitleRight'", RelativeLayout.class);
    // Kept so unbind can remove the click listener even after the activity's own field is cleared.
    viewTitleRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.mVLine = Utils.findRequiredView(source, R.id.v_line, "field 'mVLine'");
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    viewTitleLeft = view;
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
    AttendeeActivity target = this.target;
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAttendeeRv = null;
    target.mEtSearchAttender = null;
    target.mTitleRight = null;
    target.mVLine = null;

    // Removing the listeners drops their references to the activity, so the views no longer hold
    // it.
    viewTitleRight.setOnClickListener(null);
    viewTitleRight = null;
    viewTitleLeft.setOnClickListener(null);
    viewTitleLeft = null;
  }
}
