/*
 * Screen where the user types a name to search for a remote contact. The keyword is checked
 * locally, and then a SearchContactPresenter takes over. The presenter calls back through the
 * Display methods to read the keyword and to show or close the progress dialog and errors. Views
 * are looked up in onCreate, but the click listeners and the presenter are attached only in
 * onService, so the buttons stay inert until that hook runs. The activity joins
 * ExitActivity.activitys on create and leaves it on stop or destroy, and onStop also finishes it.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.SearchContactPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.SuleLog;

/**
 * the activity to search for a remote contact
 *
 */
public class SearchRemoteContactActivity extends SuleActivity implements SearchContactPresenter.Display {

	/**
	 * on button clicked listener.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Built for every click but used only by the cancel and add-new-contact branches.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.cancel_button:
				intent.setClass(SearchRemoteContactActivity.this, ContactsListActivity.class);
				startActivity(intent);
				break;
			case R.id.done_button:
				String q = getKeyword();
				// The keyword is trimmed and both sides are lowercased, so typing " Bob " while
				// logged in as "bob" shows the can't-add-self toast and no search starts.
				if (q.trim().toLowerCase().equals(session.getUsername().toLowerCase())) {
					Toast.makeText(SearchRemoteContactActivity.this, R.string.contact_cant_add_self, Toast.LENGTH_LONG)
							.show();
					break;
				} else if ("".equals(q.trim())) {
					Toast.makeText(SearchRemoteContactActivity.this, R.string.search_remote_contact_error,
							Toast.LENGTH_LONG).show();
					break;
				}
				// The dialog is created only here, just before the presenter starts.
				// showProgressDialog, closeProgressDialog and showError all use this field, so
				// they rely on a search having begun.
				progressDialog = new ProgressDialog(SearchRemoteContactActivity.this);
				progressDialog.setMessage(getString(R.string.search_progress_message));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// The presenter receives no argument and reads the text back through getKeyword.
				presenter.onSearchButtonClicked();
				break;
			case R.id.add_new_contact_button:
				intent.setClass(SearchRemoteContactActivity.this, AddNewContactActivity.class);
				startActivity(intent);
			// The add-new-contact case has no break and falls into default, which only breaks.
			default:
				break;
			}
		}
	};

	private EditText newContactName;

	public ProgressDialog progressDialog;

	public Button addNewContactButton;

	private Button cancleButton;

	private Button doneButton;

	private SearchContactPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_contact);

		// initial footer
		prepareBottomButtons();

		cancleButton = (Button) findViewById(R.id.cancel_button);
		doneButton = (Button) findViewById(R.id.done_button);
		newContactName = (EditText) findViewById(R.id.new_contact_field);
		addNewContactButton = (Button) findViewById(R.id.add_new_contact_button);
		// Shared list of open activities, which ExitActivity.activitys holds across screens.
		ExitActivity.activitys.add(this);

		MobclickAgent.onError(this);
	}

	@Override
	protected void onService() {
		super.onService();

		doneButton.setOnClickListener(onButtonClickListener);

		// The cancel button is optional in the layout, while the done and add buttons are assumed
		// to exist.
		if (cancleButton != null) {
			cancleButton.setOnClickListener(onButtonClickListener);
		}
		addNewContactButton.setOnClickListener(onButtonClickListener);

		// binding presenter
		presenter = factory.getSearchContactPresenter();
		presenter.bindDisplay(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * when configuration(e.g.resolution, horizontal/vertical mode) change, this
	 * method will be invoked.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	public void showError(String errMsg) {
		// Posted to the UI thread so the presenter may report errors from any thread. It closes
		// the spinner, clears the field and shows the message.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.cancel();
				progressDialog.dismiss();
				newContactName.setText("");
				SuleLog.v("AddContactActivity.showError", "set error:" + errMsg);
				Toast.makeText(SearchRemoteContactActivity.this, errMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public String getKeyword() {
		SuleLog.v("AddContactActivity.getKeyword", newContactName.getText().toString());
		return newContactName.getText().toString();
	}

	@Override
	public void closeProgressDialog() {
		progressDialog.cancel();
		progressDialog.dismiss();
	}

	@Override
	public void showProgressDialog() {
		progressDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return ActivityUtil.OnCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.OnMenuItemClicked(this, item);
	}

	@Override
	protected void onBackButtonDown() {
		// Back always returns to the contact list and closes this screen.
		super.toContactListActivity();
		finish();
	}

	/**
	 * process the event when user click "back" button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Consumes the back key so the default back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackButtonDown();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Finishing on stop means that leaving this screen discards it, rather than keeping it in
		// the back stack.
		super.onStop();
		ExitActivity.activitys.remove(this);
		finish();
	}
}
