/*
 * Lists local contacts that match a search query and opens a contact's profile, according to the
 * intent the activity is started with or given again. An ACTION_SEARCH intent runs SearchProvider
 * over the nickname and username columns and shows the cursor through SearchContactAdapter. A
 * tapped row is read back from that provider by its position. An ACTION_VIEW intent carries a
 * picked suggestion, which is unpacked straight into a ProfileActivity launch before this screen
 * finishes. Click handlers for search, add-contact and the bottom bar are attached in onResume.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.SearchContactAdapter;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.presenter.SearchLocalContactPresenter;
import com.lanbetra.android.chat.provider.SearchProvider;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.List;

public class SearchLocalContactActivity extends ListActivity implements SearchLocalContactPresenter.Display {

	/**
	 * Both are replaced on each ACTION_SEARCH intent; until the first one, provider is null.
	 */
	SearchContactAdapter adapter;
	SearchProvider provider;
	private Button addContactButton;
	private Button searchButton;
	private ListView searchResultList;
	/**
	 * Holds the last search query for the presenter, through getKeyword; it is null until a search
	 * intent arrives.
	 */
	private String keyword;
	private SearchLocalContactPresenter presenter;
	private AppFactory factory = AppFactoryImpl.initFactory(null);
	protected ImageButton bottom_bar_mycontact;
	protected ImageButton bottom_bar_recent_contact;
	protected ImageButton bottom_bar_search_friend;
	protected ImageButton bottom_bar_back;
	/**
	 * Routes clicks by view id: the two search buttons open the system search, and the others
	 * start another screen or finish this one.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			
			case R.id.button_search:
				onSearchRequested();
				break;
			case R.id.button_add_contact:
				intent.setClass(SearchLocalContactActivity.this,
						SearchRemoteContactActivity.class);
				startActivity(intent);
				break;
			case R.id.bottom_bar_mycontacts:
				intent.setClass(SearchLocalContactActivity.this,
						ContactsListActivity.class);
				startActivity(intent);
				
				break;
			case R.id.bottom_bar_recent_contact:
				intent.setClass(SearchLocalContactActivity.this,
						ConversationListActivity.class);
				startActivity(intent);
				break;
			case R.id.bottom_bar_search_friend:
				onSearchRequested();
				break;
			case R.id.bottom_bar_back:
				SuleLog.println("Click Back Button");
				finish();
				break;
			 default :
				break ;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contacts2);
        searchResultList =(ListView)findViewById(android.R.id.list);      
        addContactButton=(Button)findViewById(R.id.button_add_contact);
        searchButton=(Button)findViewById(R.id.button_search);
        bottom_bar_mycontact=(ImageButton) findViewById(R.id.bottom_bar_mycontacts);
        bottom_bar_recent_contact=(ImageButton) findViewById(R.id.bottom_bar_recent_contact);
        bottom_bar_search_friend=(ImageButton) findViewById(R.id.bottom_bar_search_friend);
        bottom_bar_back=(ImageButton) findViewById(R.id.bottom_bar_back);
        // The shared bottom bar shows only the four buttons this screen wires.
        findViewById(R.id.bottom_bar_new_application).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_setting).setVisibility(View.GONE);
        // Runs before the presenter is bound, so a search intent is processed before getKeyword
        // can be asked for.
        handleIntent(getIntent());
		presenter=factory.getSearchLocalContactPresenter();
		presenter.bindDisplay(this);
		// tracked so ExitActivity can finish it
		ExitActivity.activitys.add(this);
    	MobclickAgent.onError(this);
		SuleLog.v("=========", "========");
	}

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // setIntent makes getIntent return the new search rather than the one that started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Listeners are set again on every resume; the bottom-bar ones are null-checked in case
		// findViewById returned null.
		addContactButton.setOnClickListener(onButtonClickListener);
		searchButton.setOnClickListener(onButtonClickListener);
		if(bottom_bar_mycontact!=null){
			bottom_bar_mycontact.setOnClickListener(onButtonClickListener);
		}
		if(bottom_bar_recent_contact!=null){
			bottom_bar_recent_contact.setOnClickListener(onButtonClickListener);
		}
		if(bottom_bar_search_friend!=null){
			bottom_bar_search_friend.setOnClickListener(onButtonClickListener);
		}
		if(bottom_bar_back!=null){
			bottom_bar_back.setOnClickListener(onButtonClickListener);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes the provider from the last search, so a row tap needs an ACTION_SEARCH
		// intent to have run first.
		Contact contact=provider.getContactData(position);
		Intent intent = new Intent();
		intent.putExtra("username", contact.getUsername());
		intent.putExtra("nickname", contact.getNickName());
		intent.putExtra("phone", contact.getPhone());
		intent.putExtra("net",contact.isNet());
		intent.setClass(SearchLocalContactActivity.this, ProfileActivity.class);
		startActivity(intent);
	}
	
	private void handleIntent(Intent intent) {
    		    	   
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // runs the local search for the typed query
        	String queryStr=intent.getStringExtra(SearchManager.QUERY);
        	keyword=queryStr;
            provider=new SearchProvider();
            // Columns matched against the query.
            String []params=new String[]{"nickname" ,
        			"username" };            
             Cursor cursor=provider.getContactSuggestions( queryStr, params);            
        	adapter=new SearchContactAdapter(this, cursor);
            searchResultList.setAdapter( adapter );
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	// a picked suggestion: data is "username|nickname|net"
        	final String[] contact_info=intent.getDataString().split("\\|",3);
        	Intent target=new Intent(); 
    		String username=contact_info[0];
    		String nickName=contact_info[1];
    		// Boolean.valueOf gives true only for "true", in any case; any other text gives false.
    		boolean net=Boolean.valueOf(contact_info[2]);
    		target.putExtra("username", username);
    		target.putExtra("nickname", nickName);
    		// The username is also passed as the phone, the same value a row tap would send as
    		// phone.
    		target.putExtra("phone", username);
    		target.putExtra("net",net);
    		target.setClass(SearchLocalContactActivity.this, ProfileActivity.class);
    		startActivity(target); 
			// Finishes so going back from the profile skips this intermediate screen.
			finish();
        }

    }
	@Override
	public String getKeyword() {
		return keyword;
	}

	public Activity asActivity() {
		return this;
	}

	
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	public void showError(final String errMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SearchLocalContactActivity.this, errMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return ActivityUtil.OnCreateOptionsMenu(this,menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.OnMenuItemClicked(this,item);
	}

	@Override
	public void addLocalSearchResultItems(List<Contact> contactsList) {
		// Only logs the count; the list on screen comes from the cursor set in handleIntent.
		SuleLog.println(contactsList.size()+"");
	}
}
