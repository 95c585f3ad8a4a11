/*
 * Binds the search box and the receiver list fields and routes title-left clicks to the activity's
 * onClick. unbind clears the fields and the listener, and throws if it has already run.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.wh2007.cloudworld.R;

public class PickReceiverActivity_ViewBinding implements Unbinder {
    private PickReceiverActivity target;

    /**
     * Kept so that unbind can detach the click listener.
     */
    private View viewTitleLeft;

    @UiThread
    public PickReceiverActivity_ViewBinding(final PickReceiverActivity target, View source) {
        this.target = target;

        View view;
        // Required lookups fail with an error naming the field if the layout lacks the id.
        target.mEtSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearch'", EditText.class);
        target.mLvReceiver = Utils.findRequiredViewAsType(source, R.id.lv_receivers, "field 'mLvReceiver'", ListView.class);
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
        PickReceiverActivity target = this.target;
        // Clearing target first makes any later unbind call fail fast.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mEtSearch = null;
        target.mLvReceiver = null;

        viewTitleLeft.setOnClickListener(null);
        viewTitleLeft = null;
    }
}
