/*
 * Lets the user pick one receiver from a searchable list and returns that choice to the calling
 * activity. Search text goes to the presenter, which supplies the list adapter through
 * setParticipantAdapter. A tapped row is looked up in the presenter's user list by its position
 * and sent back with RESULT_OK as a one-item Contact list under the key "select_receiver".
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.model.Contact;
import com.wh2007.meeting.fileshare.view.ParticipantListView;
import com.wh2007.meeting.presenter.ReceiverPresenter;
import com.wh2007.meeting.ui.adapters.PickReceiverAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.open.util.AndroidVersion;

import app.config.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class PickReceiverActivity extends BaseMobileActivity<ReceiverPresenter> implements ParticipantListView{
	@BindView(R.id.et_search)
	EditText mEtSearch;

	@BindView(R.id.lv_receivers)
	ListView mLvReceiver;

	public PickReceiverActivity() {
		super(R.layout.activity_pick_receiver, true);
	}

	@OnClick({R.id.rl_title_left})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rl_title_left:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Hides the soft keyboard tied to the search box before the activity is torn down.
		if (mEtSearch != null) {
			AndroidVersion.hideKeyboard(this, mEtSearch);
		}
		super.onDestroy();
	}

	@Override
	protected void injectDependencies() {
		getComponent().inject(this);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text and text that trims to nothing both reach the presenter as an empty
				// query, e.g. "  " becomes ""; any other text is trimmed first.
				String value = null;
				if (!TextUtils.isEmpty(s)) {
					value = s.toString();
				}

				if (!TextUtils.isEmpty(value)) {
					value = value.trim();
					presenter.search(value);
				} else {
					presenter.search("");
				}
			}
		});
		mLvReceiver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes the presenter's list directly, so that list must be in the same
				// order as the adapter's rows. A null list makes the tap do nothing.
				List<UserInfo> users = presenter.getSelectedUsers();

				if (users == null) {
					return;
				}

				UserInfo user = users.get(position);

				Contact item = new Contact(user.getID(), user.getNickName());

				ArrayList<Contact> selected = new ArrayList<>();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				selected.add(item);
				bundle.putSerializable("select_receiver", selected);
				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);

				finish();
			}
		});
	}

	@Override
	public void setParticipantAdapter(PickReceiverAdapter adapter) {
		mLvReceiver.setAdapter(adapter);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
