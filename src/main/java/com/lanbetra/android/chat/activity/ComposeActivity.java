/*
 * Lets the user write a message, name recipients and send it through a ComposePresenter that calls
 * back into this screen. Recipients are kept in selectedUser, a Bundle keyed by name, which is
 * kept in step with the semicolon-separated "To" field. Focus changes parse the field into the
 * bundle, and the bundle is written back as "name;name;". The contacts picker returns more names
 * through onActivityResult, which merges them in. A TextSwitcher steps through greeting texts from
 * BenisonMessageParser, its tag holding the current position, and tapping it appends that greeting
 * to the message; listeners and the presenter are attached in onService rather than onCreate.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.ComposePresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.BenisonMessageParser;

public class ComposeActivity extends SuleActivity implements
		ComposePresenter.Display, ViewSwitcher.ViewFactory {
	private Button sendButton;
	private EditText inputMessageText;
	private EditText sendFriendsText;
	private ComposePresenter presenter;
	private Button addContactButton;
	/**
	 * Maps each recipient name to its stored value; names typed by hand map to themselves.
	 * getSendContacts returns this same instance, so the presenter reads the live bundle.
	 */
	private Bundle selectedUser = new Bundle();
	private ProgressDialog progressDialog;
	private TextSwitcher messageSwitcher;
	private TextView nextText;
	private TextView previousText;
  /**
   * Parses the "To" field on every focus change so selectedUser matches the text, and only on
   * focus loss rewrites the field in normalised form, e.g. " a ; b" becomes "a;b;". The view
   * argument is never read, which is why other code passes inputMessageText just to force a parse.
   */
  private View.OnFocusChangeListener focusChangeListener=new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			String inputContacts=sendFriendsText.getText().toString();
			convertStringToBundle(inputContacts);
			if (!hasFocus)
				sendFriendsText.setText(convertBundleToString());
		}
	};
	
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent=new Intent();
			switch (v.getId()) 
			{
			case R.id.button_send_message:
				// showProgressDialog and clearMessageInput use this field without a null check, so
				// they depend on a send click having created it first.
				progressDialog = new ProgressDialog(ComposeActivity.this);
				progressDialog.setMessage(getString(R.string.send_message_progress));
				progressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				//fire username and keyboard loss focus
				focusChangeListener.onFocusChange(inputMessageText,false);
				
				// An empty "To" field empties selectedUser, so recipients picked earlier and then
				// cleared from the field no longer count.
				if(selectedUser==null||selectedUser.isEmpty()){
					showError(getString(R.string.input_contacts_error));
				}else if(getSendMessage().length()<1){
					showError(getString(R.string.input_message_error));
				}else{
					// The success toast and navigation wait for the presenter's result: it calls
					// clearMessageInput only when the message was sent.
					showProgressDialog();
					presenter.onSendButtonClicked(selectedUser);
				}
				break;
			case R.id.choose_contacts_menu:
				// Parsing first keeps names typed by hand in selectedUser, so they survive the
				// merge done in onActivityResult.
				focusChangeListener.onFocusChange(inputMessageText,false);
				intent.setClass(ComposeActivity.this, ContactsDialogActivity.class);
				// The layout id doubles as the request code; onActivityResult matches on the same
				// value.
				startActivityForResult(intent, R.layout.activity_compose);
				break;
			case R.id.benison_message_switcher:
				// The tag holds the position of the greeting on show, set by setTextSwitcherText;
				// the greeting is appended to whatever is already typed.
				int positon = Integer.parseInt(String.valueOf(messageSwitcher.getTag()));
				inputMessageText.setText(inputMessageText.getText() + BenisonMessageParser.getInstance(getApplicationContext()).getMessage(positon));
				break;
			case R.id.next:
				// Next and previous both start from the position stored in the tag and let the
				// parser pick the neighbour.
				int index = Integer.parseInt(String.valueOf(messageSwitcher.getTag()));
				setTextSwitcherText(index,2);
				break;
			case R.id.previous:
				int pIndex = Integer.parseInt(String.valueOf(messageSwitcher.getTag()));
				setTextSwitcherText(pIndex,1);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_compose);

		prepareBottomButtons();
		
		sendFriendsText = (EditText) findViewById(R.id.contacts_compose_to);
		inputMessageText = (EditText) findViewById(R.id.compose_input_message);
		sendButton = (Button) findViewById(R.id.button_send_message);
		addContactButton = (Button) findViewById(R.id.choose_contacts_menu);
		messageSwitcher = (TextSwitcher) findViewById(R.id.benison_message_switcher);
		nextText = (TextView) findViewById(R.id.next);
		previousText = (TextView) findViewById(R.id.previous);
		String next="<u>"+getString(R.string.next)+"</u>";
		String previous="<u>"+getString(R.string.previous)+"</u>";
		nextText.setText(Html.fromHtml(next));
		previousText.setText(Html.fromHtml(previous));
		messageSwitcher.setFactory(this);
		setTextSwitcherText(-1, 2); // shows the first greeting
		MobclickAgent.onError(this);
		// 保存到队列,后面清除
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		super.onService();
		
		sendButton.setOnClickListener(clickListener);
		addContactButton.setOnClickListener(clickListener);
		sendFriendsText.setOnFocusChangeListener(focusChangeListener);
		nextText.setOnClickListener(clickListener);
		previousText.setOnClickListener(clickListener);
		messageSwitcher.setOnClickListener(clickListener);
		
		//获取业务处理对象
		presenter = factory.getComposePresenter();		
		// Binding hands the presenter this screen as its Display; the send branch calls presenter,
		// which is assigned only here.
		presenter.bindDisplay(this);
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		// Removes this screen from ExitActivity.activitys, to which onCreate added it; onStop
		// removes it too, so removal can run twice.
		ExitActivity.activitys.remove(this);
		finish();
		super.onDestroy();
	}

	@Override
	public void showError(final String errMsg) {
		// Posted to the UI thread so the presenter can report failures from any thread; a showing
		// progress dialog is closed before the toast.
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog.dismiss();					
				}
				Toast.makeText(ComposeActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the picker counts, so a cancel leaves selectedUser and the field
		// unchanged. Names already present keep their stored value, and new names take the
		// picker's value. The field is then rewritten from the merged bundle.
		if (requestCode==R.layout.activity_compose&&resultCode==RESULT_OK)
		{
			Bundle bundle=data.getExtras();
			if (bundle!=null&&!bundle.isEmpty()) 
			{
				for(String key:bundle.keySet())
					if (!selectedUser.containsKey(key)) 
					{
						selectedUser.putString(key, bundle.getString(key));
					}
			}
			sendFriendsText.setText(convertBundleToString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Intent intent = getIntent();
		// A "message" extra prefills the input once; it is then dropped, so a later resume keeps
		// what was typed since.
		if (!TextUtils.isEmpty(intent.getStringExtra("message"))){
			inputMessageText.setText(intent.getStringExtra("message"));
			intent.removeExtra("message");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop removes the screen from the registry and finishes it, so it never lingers in
		// the back stack.
		ExitActivity.activitys.remove(this);
		finish();
	}

	/**
	 * Joins the recipient names, each followed by ";", in the bundle's key order: {a, c} gives
	 * "a;c;". An empty or null bundle gives "", which also clears the field when written back.
	 */
	private String convertBundleToString() {
		if (selectedUser != null && !selectedUser.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String key : selectedUser.keySet()) {
				sb.append(key).append(";");
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Rebuilds selectedUser from the text. Names are trimmed; names already known keep their stored
	 * value, new names map to themselves, and blank segments are dropped. For "a; ;c", with "a"
	 * already mapped, the result is a plus c→c. Duplicate names collapse into one key. An empty
	 * text empties selectedUser.
	 */
	private void convertStringToBundle(String contacts) {
		if (TextUtils.isEmpty(contacts)) {
			selectedUser.clear();
			return;
		}
		Bundle tempBundle = (Bundle) selectedUser.clone();
		selectedUser.clear();

		String[] strs = contacts.split(";");
		for (int i = 0; i < strs.length; i++) {
			String username = strs[i].trim();
			if (username.trim().length() > 0) {
				if (tempBundle.containsKey(username))
					selectedUser.putString(username,
							tempBundle.getString(username));
				else
					selectedUser.putString(username, username);
			}
		}
	}

	@Override
	public void clearMessageInput() {
		// Called by the presenter once the message was sent, after a send click created
		// progressDialog. Unlike closeProgressDialog, there is no null check here.
		if(progressDialog.isShowing()){
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		inputMessageText.setText("");
		Toast.makeText(ComposeActivity.this, R.string.send_message_successful, Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.setClass(ComposeActivity.this, ConversationListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void closeProgressDialog() {
		if (progressDialog!=null&&progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		return;
	}

	@Override
	public String getSendMessage() {
		return inputMessageText.getText().toString();
	}

	@Override
	public void showProgressDialog() {
		progressDialog.show();
	}

	@Override
	public Bundle getSendContacts() {
		return selectedUser;
	}
	
	@Override
	protected void onBackButtonDown() {
		// Back always goes to the conversation list and closes this screen instead of returning to
		// whatever came before.
		super.toConversationListActivity();
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		switch (keyCode) {
		// Returning true consumes the back key so the default handling does not also run; other
		// keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			onBackButtonDown();
			b = true;
			break;
		default:
			b=super.onKeyDown(keyCode, event);
			break;
		}
		return b;	
	}
	
	// step 2 moves to the next message, step 1 to the previous one
	private void setTextSwitcherText(int index ,int step){
		Bundle bundle = null;
		switch (step) {
		case 2:
			bundle = BenisonMessageParser.getInstance(
					getApplicationContext()).getNextMessage(index);
			break;
		case 1:
			bundle = BenisonMessageParser.getInstance(
					getApplicationContext()).getPreviousMessage(index);
			break;
		default:
			throw new IllegalArgumentException("unkown get messsage step "+step);
		}
		// Each key is a greeting text and its value the position kept as the tag; with several
		// keys the last one iterated wins. A null bundle leaves the switcher unchanged.
		if(bundle!=null){
			for(String key:bundle.keySet()){
				messageSwitcher.setText(key);
				messageSwitcher.setTag(bundle.get(key));
			}
		}
		
	}
	
	@Override
	public View makeView() {
		// TextSwitcher calls this factory for each view it switches between, so both use the
		// benison_message_entry layout.
		TextView view = (TextView)getLayoutInflater().inflate(R.layout.benison_message_entry, null);
		return view;
	}
}
