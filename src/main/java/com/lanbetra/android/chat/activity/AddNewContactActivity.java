/*
 * Collects a nickname and phone number for a new contact and passes them to ProfileActivity. A
 * text watcher keeps the Next button enabled only while both fields are non-empty. On click, each
 * value is checked against a regex string resource before the presenter is told and the profile
 * screen is started. Listeners and the presenter are attached in onService, not onCreate, so
 * neither button responds until onService has run.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.AddNewContactPresenter;
import com.lanbetra.android.chat.util.PatternUtil;

public class AddNewContactActivity extends SuleActivity implements
		AddNewContactPresenter.Display {
	private Button cancelButton;
	private Button nextStepButton;
	private EditText nickNameText;
	private EditText phoneText;
	private AddNewContactPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_new_contact);
		this.nickNameText = (EditText) this.findViewById(R.id.add_contact_nickname);
		this.phoneText = (EditText) this.findViewById(R.id.add_contact_phone);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_button);
		this.nextStepButton = (Button) this.findViewById(R.id.next_button);
		// Both fields start empty, so Next starts disabled; only the watcher below turns it on.
		this.nextStepButton.setEnabled(false);
		MobclickAgent.onError(this);
		// Joins the shared activity list; onStop and onDestroy both take it out again.
		ExitActivity.activitys.add(this);
	}

	protected void onService() {
		super.onService();
		this.nickNameText.addTextChangedListener(watcher);
		this.phoneText.addTextChangedListener(watcher);
		this.cancelButton.setOnClickListener(onButtonClickListener);
		this.nextStepButton.setOnClickListener(onButtonClickListener);
		// Binding this screen as the presenter's Display lets the presenter read the fields
		// through getNickName and getPhone.
		this.presenter = this.factory.getAddNewContactPresenter();
		this.presenter.bindDisplay(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing in onStop means this screen never survives being hidden; coming back opens a
		// fresh instance with empty fields.
		ExitActivity.activitys.remove(this);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String nickname = AddNewContactActivity.this.nickNameText.getText()
					.toString();
			String phone = AddNewContactActivity.this.phoneText.getText()
					.toString();

			if (!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(phone)) {
				AddNewContactActivity.this.nextStepButton.setEnabled(true);
			} else {
				AddNewContactActivity.this.nextStepButton.setEnabled(false);
			}
		}

	};

	@Override
	public String getNickName() {
		return this.nickNameText.getText().toString();
	}

	@Override
	public String getPhone() {
		return this.phoneText.getText().toString();
	}

	@Override
	public Activity asActivity() {
		return this;
	}
	
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	};
	
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			// Cancel goes forward to SearchRemoteContactActivity and closes this screen, rather
			// than going back to the caller.
			case R.id.cancel_button:
				intent.setClass(AddNewContactActivity.this, SearchRemoteContactActivity.class);
				AddNewContactActivity.this.startActivity(intent);
				AddNewContactActivity.this.finish();
				break;
			case R.id.next_button:
				String nickname = AddNewContactActivity.this.getNickName();
				String phone = AddNewContactActivity.this.getPhone();
				// Nickname is validated first, so if both values are wrong only the nickname error
				// shows. Each break keeps the screen open for correction.
				if (!PatternUtil.isMatch(getString(R.string.regex_name_validation), nickname)) {
					showError(getString(R.string.nickname_format_error));
					break;
				}
				if (!PatternUtil.isMatch(getString(R.string.regex_phone_validation), phone)) {
					showError(getString(R.string.phone_formmat_error));
					break;
				}
				intent.setClass(AddNewContactActivity.this, ProfileActivity.class);

				// The presenter is notified before the extras are filled; the values are then read
				// again through the Display getters.
				AddNewContactActivity.this.presenter.onDoneButtonClicked();
				intent.putExtra("nickname",
						AddNewContactActivity.this.getNickName());
				intent.putExtra("phone", AddNewContactActivity.this.getPhone());
				// The phone number doubles as the username extra for the profile screen.
				intent.putExtra("username", AddNewContactActivity.this.getPhone());
				AddNewContactActivity.this.startActivity(intent);
				AddNewContactActivity.this.finish();
				break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed to the contact list through onBackButtonDown, instead
		// of the default back behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackButtonDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void showError(String errMsg) {
		Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onBackButtonDown() {
		super.toContactListActivity();
		finish();
	}

}
