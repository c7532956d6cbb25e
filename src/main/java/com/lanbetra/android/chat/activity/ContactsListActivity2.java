/*
 * Shows the signed-in user's contacts as a list and lets the user open a contact's profile or
 * delete the contact through a context menu. onCreate only finds the views and registers the
 * screen with ExitActivity. The rest of the setup happens in onService: it wires the buttons,
 * binds the presenter, adds the letter overlay window and loads the contacts. The first ten
 * contacts are loaded at once and the remainder in a background task. The presenter reports
 * changes through the Display methods, which apply them to the adapter on the UI thread. While a
 * list of ten or more contacts is scrolled, a floating TextView shows the first letter of the top
 * contact's sign.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.ContactListAdapter1;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.presenter.ContactListPresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.List;

public class ContactsListActivity2 extends SuleListActivity implements
		ContactListPresenter.Display, View.OnCreateContextMenuListener,
		AbsListView.OnScrollListener {
	/**
	 * Id of the single delete entry added in onCreateContextMenu.
	 */
	private static final int DELETE_CONTACT_MENU_ID = R.layout.activity_contacts;

	private ContactListPresenter presenter;
	private Button addContactButton;
	private Button searchButton;

	Handler mHandler = new Handler();

	/**
	 * One listener serves both toolbar buttons and dispatches on the view id, so a click from any
	 * other view does nothing.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {

			case R.id.button_search: {
				ContactsListActivity2.this.onSearchRequested();
				break;
			}
			case R.id.button_add_contact: {
				intent.setClass(ContactsListActivity2.this,
						SearchRemoteContactActivity.class);
				startActivity(intent);
				break;
			}
			}
		}
	};

	private ListView contactList;

	private ContactListAdapter1 adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SuleLog.println("ContactsListActivity.onCreate");

		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide screen title

		setContentView(R.layout.activity_contacts);

		addContactButton = (Button) findViewById(R.id.button_add_contact);
		searchButton = (Button) findViewById(R.id.button_search);
		contactList = (ListView) findViewById(android.R.id.list);
		MobclickAgent.onError(this);
		// Registered so ExitActivity can finish this screen on logout; onDestroy removes it again.
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		super.onService();
		addContactButton.setOnClickListener(onButtonClickListener);
		searchButton.setOnClickListener(onButtonClickListener);

		presenter = factory.getContactListPresenter();
		presenter.bindDisplay(this);

		contactList.setOnCreateContextMenuListener(this);

		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		contactList.setOnScrollListener(this);
		
		// overlay showing the first letter of the visible contacts while scrolling
		mHandler.post(new Runnable() {
			public void run() {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								|
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSPARENT);
				
				
				try{
					mWindowManager.addView(mDialogText, lp);
				}catch(Exception ex){
					
				}
				}
		});

		adapter = new ContactListAdapter1(this);
		contactList.setAdapter(adapter);

		loadContactDataFromDataBase();
	}

	/**
	 * Clears the adapter and then fills it in two stages. getFriends(user, 0, 10) runs
	 * synchronously so the list shows at once, and getFriends(user, 10, 1000) runs in an AsyncTask
	 * whose results are appended behind the first batch.
	 */
	private void loadContactDataFromDataBase() {
		SuleLog.i("ContactsListActivity.onStartAfterReady", "");

		adapter.removeAllItem();
		List<Contact> data = factory.getLocalDataAccess().getFriends(
				session.getUsername(), 0, 10);

		for (Contact con : data) {
			adapter.addLast(con);
		}

		adapter.notifyDataSetChanged();
		// Seeding mPrevLetter from the first contact keeps the first scroll from showing the
		// overlay while the top letter is still the same.
		if (adapter.getCount() > 0)
			mPrevLetter = adapter.getContactData(0).getSign().toUpperCase()
					.charAt(0);

		// load the remaining contacts in the background
		new AsyncTask<Void, Void, TaskResult<List<Contact>>>() {

			// Runs off the UI thread; an exception is turned into a failed TaskResult carrying its
			// message, so onPostExecute on the UI thread either appends the contacts or shows an
			// alert.
			@Override
			protected TaskResult<List<Contact>> doInBackground(Void... params) {
				try {
					List<Contact> data = factory.getLocalDataAccess()
							.getFriends(session.getUsername(), 10, 1000);
					return new TaskResult<List<Contact>>(data);
				} catch (Exception ex) {
					return new TaskResult<List<Contact>>(ex.getMessage());
				}
			}

			@Override
			protected void onPostExecute(TaskResult<List<Contact>> result) {
				if (result.isSuccess()) {
					// An empty second batch skips the redraw.
					if (result.getTarget().size() > 0) {
						for (Contact con : result.getTarget()) {
							adapter.addLast(con);
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					ActivityUtil.alert(getApplicationContext(),
							result.getErrMsg(), null);
				}
			}

		}.execute();

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Contact contact = adapter.getContactData(position);
		Intent intent = new Intent();
		intent.putExtra("username", contact.getUsername());
		intent.putExtra("nickname", contact.getNickName());
		intent.putExtra("phone", contact.getPhone());
		intent.putExtra("net", contact.isNet());

		intent.setClass(this, ProfileActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		// A menuInfo that does not come from an adapter view gets no menu.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		int position = info.position;
		Contact contact = adapter.getContactData(position);
		menu.setHeaderTitle(contact.getNickName());
		menu.add(0, DELETE_CONTACT_MENU_ID, 0,
				getString(R.string.delete_contact));

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			SuleLog.e("ContactsListActivity.onContextItemSelected", e
					.getMessage());
			return false;
		}

		int position = info.position;
		Contact contact = adapter.getContactData(position);
		boolean flag = localDataAccess.removeFriendContact(session
				.getUsername(), contact.getUsername());
		if (flag) {
			presenter.onRemoveContactItemClicked(contact.getUsername(), position);
		}
		return super.onContextItemSelected(item);
	}

	private boolean mReady;

	/**
	 * mReady is set here and cleared in onPause and onDestroy, so onScroll updates the overlay
	 * only while the screen is in the foreground.
	 */
	protected void onResume() {
		super.onResume();
		addBottomToolBar();
		mReady = true;
		
		MobclickAgent.onResume(this);
	}

	private void addBottomToolBar() {
		List<Integer> bottomBarIds = new ArrayList<Integer>();
		bottomBarIds.add(R.id.bottom_bar_recent_contact);
		bottomBarIds.add(R.id.bottom_bar_mycontacts);
		bottomBarIds.add(R.id.bottom_bar_new_application);
		prepareBottomButtons(bottomBarIds);
	}

	public void onPause() {
		super.onPause();
		mReady = false;
		
		MobclickAgent.onPause(this);
	}

	public Activity asActivity() {
		return this;
	}

	public void showError(String errMsg) {
		Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posted through mHandler, which was created with the activity, so a presenter callback
	 * arriving on another thread still changes the adapter on the UI thread; a new contact goes to
	 * the top of the list.
	 */
	public void addContactItem(final Contact contact) {
		mHandler.post(new Runnable() {
			public void run() {
				adapter.addFirst(contact);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void addContactItems(List<Contact> items) {
	}

	/**
	 * index is the adapter position, as passed to the presenter from onContextItemSelected.
	 */
	public void removeContactItem(final int index) {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.removeItem(index);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void clearItems() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.removeAllItem();
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void removeContactItem(int groupPos, int childPos) {
	}

	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return ActivityUtil.OnCreateOptionsMenu(this, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.OnMenuItemClicked(this, item);
	}

	/**
	 * State of the scroll overlay: mShowing tracks its visibility and mPrevLetter holds the last
	 * letter seen at the top of the list.
	 */
	private boolean mShowing = false;
	private TextView mDialogText;
	private char mPrevLetter = 'A';
	private WindowManager mWindowManager;
	private RemoveWindow mRemoveWindow = new RemoveWindow();

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Lists with fewer than ten contacts never show the overlay.
		if (mReady && adapter != null) {
			if(adapter.getCount()<10) return;
			Contact con = adapter.getContactData(firstVisibleItem);
			if (con == null)
				return;
			char firstLetter = con.getSign().toUpperCase().charAt(0);

			// The overlay is made visible only when the top letter changes. Example: with
			// mPrevLetter 'A', a top sign of "bob" gives 'B', so the overlay shows "B", a hide is
			// scheduled for 1000 ms later and mPrevLetter becomes 'B'.
			if (!mShowing && firstLetter != mPrevLetter) {
				mShowing = true;
				mDialogText.setVisibility(View.VISIBLE);
			}
			mDialogText.setText(Character.valueOf(firstLetter).toString());
			// Cancelling the pending hide before posting a new one keeps the overlay up while
			// scroll events keep arriving; it hides one second after the last one.
			mHandler.removeCallbacks(mRemoveWindow);
			mHandler.postDelayed(mRemoveWindow, 1000);
			mPrevLetter = firstLetter;

		}
	}

	/**
	 * Only hides the view; the window stays attached, so the next letter change can show it again.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);

		}
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();
		}
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		mReady = false;
		// The letter overlay goes with the screen, and no pending hide touches it afterwards.
		mHandler.removeCallbacks(mRemoveWindow);
		// A null parent means addView failed or never ran, so there is no window to remove.
		if (mDialogText != null && mDialogText.getParent() != null) {
			mWindowManager.removeView(mDialogText);
		}
		super.onDestroy();
	}

	@Override
	protected void onBackButtonDown() {
		super.toHome();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackButtonDown();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
