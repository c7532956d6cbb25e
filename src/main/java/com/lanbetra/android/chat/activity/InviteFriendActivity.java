/*
 * Lets the user tick entries from a call-log list passed in the intent and send them an invitation
 * message. onResume rebuilds the list from the serialized "result" extra and pre-checks the first
 * visible rows. The select-all box checks or clears rows both in the views and in the adapter.
 * onService binds the presenter, which the done button uses to send the invite to the adapter's
 * selected contacts, and done, cancel or leaving the screen all finish it.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.InviteFriendAdapter;
import com.lanbetra.android.chat.presenter.InviteFriendPresenter;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendActivity extends SuleListActivity implements InviteFriendPresenter.Display {
	private ListView contactListView;
	private InviteFriendAdapter adapter;
	private InviteFriendPresenter presenter;
	private Button cancelButton, doneButton;
	private CheckBox selectAll;
	private Bundle selectedContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_contacts);
		doneButton = (Button) findViewById(R.id.done_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		contactListView = (ListView) findViewById(android.R.id.list);
		selectAll = (CheckBox) findViewById(R.id.contacts_select_all);
		MobclickAgent.onError(this);
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		super.onService();
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		selectAll.setOnCheckedChangeListener(checkedChangeListener);
		this.presenter = factory.getInviteFriendPresenter();
		this.presenter.bindDisplay(this);
		onResumeAfterReady();
	}

	@Override
	protected void onResumeAfterReady() {
		super.onResumeAfterReady();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh adapter on every resume means the list is rebuilt from the intent extra instead
		// of growing with each resume.
		adapter = new InviteFriendAdapter(getApplicationContext(), new ArrayList<AndroidUtil.CallLogBean>());
		contactListView.setAdapter(adapter);
		List<AndroidUtil.CallLogBean> callLogList = (List<AndroidUtil.CallLogBean>) this.getIntent().getSerializableExtra("result");
		addContactItems(callLogList);
		selectAppointUser();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Pre-checks at most four rows: with ten laid-out rows the first four are checked, with two
	 * only those two; only rows the list has already created count, and adapter.selectAppointUser
	 * records the selection in the data.
	 */
	private void selectAppointUser() {
		int count = contactListView.getChildCount();
		if (count >= 4) {
			count = 4;
		}
		for (int i = 0; i < count; i++) {
			CheckBox cb = (CheckBox) contactListView.getChildAt(i).findViewById(android.R.id.selectedIcon);
			cb.setChecked(true);
			LinearLayout layout = (LinearLayout) cb.getParent();
			layout.setBackgroundResource(R.drawable.contacts_choose_bg_selected);
		}
		adapter.selectAppointUser();
	}

	@Override
	public void addContactItems(List<AndroidUtil.CallLogBean> items) {
		adapter.addContacts(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	public void showError(final String errMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(InviteFriendActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only rows currently laid out are repainted here; the adapter's selectAll keeps the
			// checked state for every item, including rows not yet shown.
			int count = contactListView.getChildCount();
			for (int i = 0; i < count; i++) {
				CheckBox cb = (CheckBox) contactListView.getChildAt(i).findViewById(android.R.id.selectedIcon);
				cb.setChecked(isChecked);
				adapter.selectAll(isChecked);
				LinearLayout layout = (LinearLayout) cb.getParent();
				int bg_id = R.drawable.contacts_choose_bg;
				if (isChecked) {
					bg_id = R.drawable.contacts_choose_bg_selected;
				}
				layout.setBackgroundResource(bg_id);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done_button:
				// A null or empty selection sends nothing and shows no toast, but the screen still
				// finishes.
				selectedContact = adapter.getSelectContact();
				if (null != selectedContact && !selectedContact.isEmpty()) {
					// The invite is only handed to the presenter here; the success toast that
					// follows does not wait for a result.
					presenter.sendMessagesToInviteFriend(getString(R.string.setting_invite_msg_body), selectedContact);
					showError(getString(R.string.invite_success));
				}
				finish();
				break;
			case R.id.cancel_button:
				finish();
				break;
			default:
				break;

			}

		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground finishes the screen, so each return to it starts over from
		// onCreate with a newly built list; onDestroy then removes it from the shared list a
		// second time.
		ExitActivity.activitys.remove(this);
		finish();
	}

}
