/*
 * Settings screen backed by the private SharedPreferences file "local_user_info". onCreate
 * inflates the preference tree from XML. onService fills in account values from the session,
 * attaches change listeners that write into that file, and binds a SettingPresenter. The presenter
 * reads settings back through the getters and drives the invite flow through the progress-dialog
 * and showInviteDialog methods. Preference clicks are dispatched by key strings from resources.
 * Some of them open dialogs that onCreateDialog builds, and those dialogs are keyed by the same
 * resource ids.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.SettingPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.Serializable;
import java.util.List;

/**
 * Setting page
 */
public class SettingActivity extends SulePreferenceActivity implements
		SettingPresenter.Display {

	/**
	 * Assigned only in onService. The nickname listener and the invite-by-message branch call it.
	 */
	private SettingPresenter presenter;

	/**
	 * Null until onService. All getters, listeners and theme dialogs read or write through it.
	 */
	private SharedPreferences sp;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, hence before super.onCreate
		// and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		String value = getIntent().getStringExtra("sign");

		// A launch with extra "sign" equal to "invite" simulates a click on the root list item at
		// position 2, so this depends on item order in the settings XML.
		if ("invite".equals(value)) {
			getPreferenceScreen().onItemClick(null, null, 2, 0);
		}
		// Gives showProcessDialog and closeProcessDialog an instance before any invite click
		// replaces it.
		progressDialog = new ProgressDialog(this);
		ExitActivity.activitys.add(this);
		MobclickAgent.onError(this);
	}

	@Override
	protected void onService() {
		super.onService();

		sp = getSharedPreferences("local_user_info", MODE_PRIVATE);

		findPreference(getString(R.string.settings_account_name)).setTitle(
				session.getUsername());
		// Vibration and sound values are stored as booleans and any other key as a string.
		// Returning true lets the preference accept and keep the new value too.
		Preference.OnPreferenceChangeListener pref_changed_listener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object new_value) {
				String key = preference.getKey();
				if (key.equals(getString(R.string.settings_vibration))
						|| key.equals(getString(R.string.settings_sound))) {
					sp.edit().putBoolean(key, (Boolean) new_value).commit();
				} else {
					sp.edit().putString(key, (String) new_value).commit();
				}
				return true;
			}
		};

		EditTextPreference pref_account_displayname = (EditTextPreference) findPreference(getString(R.string.settings_displayname));
		pref_account_displayname.setText(session.getNickName());
		// The nickname is written to the session and to sp before the presenter is notified,
		// because the presenter reads it back through getNewNickName.
		pref_account_displayname
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						session.setNickName((String) newValue);
						sp.edit().putString(
								getString(R.string.settings_displayname),
								(String) newValue).commit();
						presenter.onModifyNickNameButtonClicked();
						EditTextPreference pref_account_displayname_obj = (EditTextPreference) findPreference(getString(R.string.settings_displayname));
						pref_account_displayname_obj.setText((String) newValue);
						return true;
					}
				});

		Preference pref_account_status = findPreference(getString(R.string.settings_account_status));
		pref_account_status
				.setTitle(getString(R.string.setting_account_status_actived));

		Preference pref_vibration = findPreference(getString(R.string.settings_vibration));
		// Seeds the default from the stored flag, and the default is true when nothing is stored.
		// Sound is handled the same way.
		pref_vibration
				.setDefaultValue(sp.getBoolean(
						getString(R.string.settings_vibration), true));
		pref_vibration.setOnPreferenceChangeListener(pref_changed_listener);

		Preference pref_sound = findPreference(getString(R.string.settings_sound));
		pref_sound.setDefaultValue(sp.getBoolean(
				getString(R.string.settings_sound), true));
		pref_sound.setOnPreferenceChangeListener(pref_changed_listener);

		Preference pref_account_phone = findPreference(getString(R.string.settings_account_phone));
		pref_account_phone.setTitle(session.getPhone());

		presenter = factory.getSettingPresenter();
		presenter.bindDisplay(this);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		// Items without a key are ignored, which also keeps the equals calls below from running on
		// null.
		if (key == null) {
			return false;
		}
		// The account status and help items have empty branches. Every path returns false.
		if (key.equals(getString(R.string.settings_account_status))) {

		} else if (key.equals(getString(R.string.settings_help))) {

		} else if (key.equals(getString(R.string.settings_reset))) {
			// Each dialog id is a string resource id, and onCreateDialog matches on these same
			// ids.
			showDialog(R.string.settings_reset);
		} else if (key.equals(getString(R.string.settings_theme_color))) {
			showDialog(R.string.settings_theme_color);
		} else if (key
				.equals(getString(R.string.settings_theme_charwindow_color))) {
			showDialog(R.string.settings_theme_charwindow_color);
		} else if (key.equals(getString(R.string.settings_invite_msg))) {
			// A fresh spinner is created before fullContacts, and later dialog callbacks act on
			// this instance.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading_contact));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			presenter.fullContacts();

		} else if (key.equals(getString(R.string.settings_invite_email))) {
			// If no app handles ACTION_SEND, startActivity throws. That exception is caught here
			// and only logged.
			try {
				// 直接发送邮件的Intent实现
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.setting_invite_email_subject));
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.setting_invite_email_body));
				startActivity(intent);
			} catch (Exception e) {
				SuleLog.i("SettingActivity.emailInvite", e.getMessage());
			}

		} else if (key.equals(getString(R.string.settings_invite_twitter))) {
			// The share link opens with ACTION_VIEW. It has no catch around it, unlike the email
			// branch.
			Uri twitter_url = Uri
					.parse(getString(R.string.url_twitter_share));
			Intent intent = new Intent(Intent.ACTION_VIEW, twitter_url);
			startActivity(intent);
		} else {
			SuleLog.println(key.toString());
		}
		return false;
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

	@Override
	protected Dialog onCreateDialog(int id) {
		// setting records whether any case matched. An unknown id leaves it false, and null is
		// returned.
		Dialog dialog = null;
		Boolean setting = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case R.string.settings_account_status:
			builder.setMessage(getString(R.string.setting_account_status_confirm))
					.setCancelable(false)
					.setPositiveButton(R.string.setting_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							})
					.setNegativeButton(R.string.setting_confirm_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			setting = true;
			break;
		case R.string.settings_reset:
			builder.setMessage(getString(R.string.setting_reset_confirm))
					.setCancelable(false)
					.setPositiveButton(R.string.setting_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The dialog is dismissed before the reset starts, so that it
									// does not outlive the activity.
									dialog.dismiss();
									// reset
									doHandleReset();
								}

							})
					.setNegativeButton(R.string.setting_confirm_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			setting = true;
			break;
		case R.string.settings_theme_color:

			// The chosen index, not its label, is stored. Picking the third item stores 2 under
			// settings_theme_color. The two lists differ, so 2 means blue here but green for the
			// chat window colors.
			final CharSequence[] items = {
					getString(R.string.setting_theme_color_none),
					getString(R.string.setting_theme_color_red),
					getString(R.string.setting_theme_color_blue),
					getString(R.string.setting_theme_color_green),
					getString(R.string.setting_theme_color_white) };
			builder.setTitle(getString(R.string.setting_theme_color))
					.setCancelable(true)
					.setNegativeButton(R.string.setting_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setSingleChoiceItems(
							items,
							sp.getInt(
									getString(R.string.settings_theme_color), 0),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									sp.edit().putInt(
											getString(R.string.settings_theme_color),
											item).commit();
									dialog.dismiss();
								}
							});
			setting = true;
			break;
		case R.string.settings_theme_charwindow_color:

			CharSequence[] charwindow_items = {
					getString(R.string.setting_theme_color_none),
					getString(R.string.setting_theme_color_blue),
					getString(R.string.setting_theme_color_green),
					getString(R.string.setting_theme_color_silvery),
					getString(R.string.setting_theme_color_gold) };
			builder.setTitle(getString(R.string.setting_theme_chatwindow))
					.setCancelable(true)
					.setNegativeButton(R.string.setting_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setSingleChoiceItems(
							charwindow_items,
							sp.getInt(
									getString(R.string.settings_theme_charwindow_color),
									0),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									sp.edit().putInt(
											getString(R.string.settings_theme_charwindow_color),
											item).commit();
									dialog.dismiss();
								}
							});
			setting = true;
			break;
		}
		if (setting) {
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Handle Reset
	 */
	private void doHandleReset() {
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above any ExitActivity already in the
		// task and brings that instance forward.
		Intent intent = new Intent();
		intent.setClass(SettingActivity.this, ExitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	public void showError(String errMsg) {
		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
	}

	@Override
	public String getNewNickName() {
		// Returns the stored nickname, which the listener above writes, and falls back to the
		// session nickname when none is stored.
		return sp.getString(getString(R.string.settings_displayname),
				session.getNickName());
	}

	@Override
	public String getNewPassword() {
		// The password is never edited on this screen, so the session value is returned unchanged.
		return session.getPassword();
	}

	@Override
	public String getNewEmail() {
		// Returns the stored email and falls back to the session email.
		return sp.getString(getString(R.string.settings_account_email),
				session.getEmail());
	}

	@Override
	public boolean getIsVibration() {
		return sp
				.getBoolean(getString(R.string.settings_vibration), true);
	}

	@Override
	public boolean getIsSoundOn() {
		return sp.getBoolean(getString(R.string.settings_sound), true);
	}

	@Override
	public void showInviteDialog(List<AndroidUtil.CallLogBean> result) {
		// An empty list shows a no-contacts toast instead of opening the invite screen.
		if (result.size() > 0) {
			Intent intent = new Intent();
			// The cast needs the list passed in, and its elements, to be serializable at runtime,
			// or putting it into the Intent fails.
			intent.putExtra("result", (Serializable) result);
			intent.setClass(SettingActivity.this, InviteFriendActivity.class);

			startActivity(intent);
		} else {
			showError(getString(R.string.has_no_contacts));
		}
	}

	@Override
	public void showProcessDialog() {
		// The check keeps a second show call from acting on a dialog that is already visible.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	@Override
	public void closeProcessDialog() {
		// The null check and the isShowing check make repeated or early close calls do nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Finishing on stop means that leaving settings discards the screen, just as the search
		// screen does.
		super.onStop();
		ExitActivity.activitys.remove(this);
		finish();
	}

}
