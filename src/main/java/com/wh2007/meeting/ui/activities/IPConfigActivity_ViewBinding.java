/*
 * Connects the server-settings screen to its layout with ButterKnife. It assigns the address and
 * port inputs, the select icon and the login-flow checkbox to the activity's fields. It routes
 * clicks on the select icon, the confirm button and the title's left icon to the activity's single
 * onClick, and unbind reverses each step.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

/** @noinspection ALL*/
public class IPConfigActivity_ViewBinding implements Unbinder {
  private IPConfigActivity target;

  /**
   * The three click views are kept only so unbind can remove their listeners.
   */
  private View ipSureView;

  private View selectView;

  private View titleLeftView;

  @UiThread
  public IPConfigActivity_ViewBinding(final IPConfigActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has the wrong type, so layout mismatches
    // surface as soon as binding runs.
    target.mEtServiceAddress = Utils.findRequiredViewAsType(source, R.id.et_service_address, "field 'mEtServiceAddress'", EditText.class);
    target.mEtPort = Utils.findRequiredViewAsType(source, R.id.et_port, "field 'mEtPort'", EditText.class);
    // The select icon is both a bound field and a click source, so it is looked up once, cast for
    // the field, and kept for unbind.
    view = Utils.findRequiredView(source, R.id.iv_select, "field 'mIvSelect' and method 'onClick'");
    target.mIvSelect = Utils.castView(view, R.id.iv_select, "field 'mIvSelect'", ImageView.class);
    selectView = view;
    // Every click listener here is debounced and forwards to the same onClick, which then branches
    // on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mCbUseOld = Utils.findRequiredViewAsType(source, R.id.use_old, "field 'mCbUseOld'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_ip_sure, "method 'onClick'");
    ipSureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_title_left, "method 'onClick'");
    titleLeftView = view;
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
    IPConfigActivity target = this.target;
    // Calling unbind twice throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtServiceAddress = null;
    target.mEtPort = null;
    target.mIvSelect = null;
    target.mCbUseOld = null;

    // Listeners are removed and the references dropped, so the views no longer point back to the
    // activity.
    selectView.setOnClickListener(null);
    selectView = null;
    ipSureView.setOnClickListener(null);
    ipSureView = null;
    titleLeftView.setOnClickListener(null);
    titleLeftView = null;
  }
}
