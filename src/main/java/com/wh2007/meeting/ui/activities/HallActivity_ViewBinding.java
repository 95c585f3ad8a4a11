/*
 * Connects the hall screen to its layout with ButterKnife. It looks up the grid and the search box
 * by id and assigns them to the activity's fields. It routes clicks on the title's left area to
 * the activity's onClick, and undoes all of this in unbind.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

/** @noinspection ALL*/
public class HallActivity_ViewBinding implements Unbinder {
  private HallActivity target;

  /**
   * Kept so unbind can remove the click listener it set.
   */
  private View titleLeftView;

  @UiThread
  public HallActivity_ViewBinding(final HallActivity target, View source) {
    this.target = target;

    View view;
    // The lookup throws if the id is missing from the layout or the view is of the wrong type, so
    // a layout change fails at bind time, not later.
    target.mRvHall = Utils.findRequiredViewAsType(source, R.id.rv_hall, "field 'mRvHall'", RecyclerView.class);
    target.mEtSearchRoom = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearchRoom'", EditText.class);
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    titleLeftView = view;
    // Repeated clicks are debounced before they reach the activity's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HallActivity target = this.target;
    // A second unbind call throws instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvHall = null;
    target.mEtSearchRoom = null;

    titleLeftView.setOnClickListener(null);
    titleLeftView = null;
  }
}
