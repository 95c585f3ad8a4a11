package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

public class CallUpActivity_ViewBinding implements Unbinder {
  private CallUpActivity target;

  @UiThread
  public CallUpActivity_ViewBinding(CallUpActivity target, View source) {
    this.target = target;

    // Taken as a plain View, so no type cast is checked.
    target.mViewHolder = Utils.findRequiredView(source, R.id.holder, "field 'mViewHolder'");
    target.mTvCopyRight = Utils.findRequiredViewAsType(source, R.id.tv_copy_right, "field 'mTvCopyRight'", TextView.class);
    target.mIvSplash = Utils.findRequiredViewAsType(source, R.id.iv_splash, "field 'mIvSplash'", ImageView.class);
    target.mIvIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'mIvIcon'", ImageView.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_app_name, "field 'mTvName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallUpActivity target = this.target;
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewHolder = null;
    target.mTvCopyRight = null;
    target.mIvSplash = null;
    target.mIvIcon = null;
    target.mTvName = null;
  }
}
