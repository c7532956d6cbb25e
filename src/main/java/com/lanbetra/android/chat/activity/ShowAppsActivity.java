/*
 * List screen whose rows come from ShowAppsAdapter. Only the first row reacts to a tap, and it
 * opens a URL from resources in a viewer. The bottom toolbar is rebuilt on every resume with three
 * fixed buttons. The activity registers in ExitActivity.activitys on create and removes itself on
 * back, stop or destroy.
 */
package com.lanbetra.android.chat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.ShowAppsAdapter;
import com.lanbetra.android.chat.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowAppsActivity extends SuleListActivity {

	private ListView appsList;

	private ShowAppsAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_app);
		appsList = (ListView) this.findViewById(android.R.id.list);
		adapter = new ShowAppsAdapter(this);
		appsList.setAdapter(adapter);
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		super.onService();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = null;
		Intent intent = null;
		// Every position other than 0 is ignored.
		if (position == 0) {
			uri = Uri.parse(getString(R.string.taonan_3g_url));
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the bar on each resume keeps it present after the screen returns from the
		// background.
		addBottomToolBar();
	}

	private void addBottomToolBar() {
		// append bottom button bar
		List<Integer> bottomBarIds = new ArrayList<Integer>();
		bottomBarIds.add(R.id.bottom_bar_recent_contact);
		bottomBarIds.add(R.id.bottom_bar_mycontacts);
		bottomBarIds.add(R.id.bottom_bar_new_application);
		prepareBottomButtons(bottomBarIds);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes home, finishes and deregisters. The key is still passed on to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toHome();
			finish();
			ExitActivity.activitys.remove(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return ActivityUtil.OnCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return ActivityUtil.OnMenuItemClicked(this, item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means that this list is rebuilt from scratch whenever it is opened
		// again.
		finish();
		ExitActivity.activitys.remove(this);
	}
	
	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}
}
