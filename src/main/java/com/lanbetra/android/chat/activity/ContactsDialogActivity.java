/*
 * Lets the user tick contacts and hands the ticked ones back to the caller as result extras. The
 * presenter fills the list through fullContacts, which builds the ContactsChooseAdapter. A group
 * spinner and a search box both narrow the list by calling reloadContact, which queries local
 * storage and refills that same adapter. Done returns adapter.getSelectContact() with RESULT_OK,
 * Cancel returns RESULT_CANCELED, and both finish the screen. Because reloadContact uses the
 * adapter, fullContacts must have run before any filter event.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.adapter.ContactsChooseAdapter;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.presenter.ContactsChooseDialogPresenter;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.sqllinte1.domain.ContactGroup;

import java.util.ArrayList;
import java.util.List;

public class ContactsDialogActivity extends SuleListActivity implements
		ContactsChooseDialogPresenter.Display {
	private ListView contactsListView;
	private CheckBox selectAllCheckbox;
	private Button doneButton;
	private Button cancleButton;
	private ContactsChooseDialogPresenter presenter;
	private ContactsChooseAdapter adapter;
	private ContactGroupDao contactGroupDao;
	private Spinner groupSpinner;
	private List<ContactGroup> groups = new ArrayList<ContactGroup>();
	private EditText searchInputText;
	/**
	 * Name of the group in effect. It starts as the placeholder name, so the spinner's initial
	 * selection of entry 0 triggers no reload.
	 */
	private String group_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不显示标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contacts);

		contactsListView = (ListView) findViewById(android.R.id.list);
		selectAllCheckbox = (CheckBox) findViewById(R.id.contacts_select_all);
		doneButton = (Button) findViewById(R.id.done_button);
		cancleButton = (Button) findViewById(R.id.cancel_button);
		groupSpinner = (Spinner) findViewById(R.id.select_group_hidden);
		searchInputText = (EditText) findViewById(R.id.input_string);
		group_name = getString(R.string.group);
		MobclickAgent.onError(this);
		
		//加入到LIST中
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		super.onService();
		
		contactGroupDao = ContactGroupDao.GetDao(getApplicationContext());
		presenter = factory.getContactsChooseDialogPresenter();
		presenter.bindDisplay(this);
		presenter.fullContacts();

		selectAllCheckbox.setOnCheckedChangeListener(checkedChangeListener);
		doneButton.setOnClickListener(onButtonClickListener);
		cancleButton.setOnClickListener(onButtonClickListener);
		searchInputText.addTextChangedListener(textWatcher);
		
		// Entry 0 is a placeholder named like R.string.group that stands for every group; choosing
		// it searches with an empty group name. ArrayAdapter shows each ContactGroup through its
		// toString.
		ContactGroup temp_group = new ContactGroup();
		temp_group.setName(getString(R.string.group));
		groups.add(temp_group);
		groups.addAll(contactGroupDao.findAllGroup());
		ArrayAdapter<ContactGroup> groupAdapter = new ArrayAdapter<ContactGroup>(
				getApplicationContext(),
				android.R.layout.simple_spinner_item, groups);
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(groupAdapter);
		groupSpinner.setOnItemSelectedListener(itemSelectedListener);
	}

	private AdapterView.OnItemSelectedListener itemSelectedListener=new AdapterView.OnItemSelectedListener() {
		
		public void onNothingSelected(AdapterView<?> parent) 
		{
		
		}
		
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Skips a null entry or the group already in effect, so reselecting it causes no
			// reload. Otherwise it reloads with the current search text.
			if(position<groups.size())
			{
				ContactGroup group = groups.get(position);
				if (group == null || group_name.equals(group.getName())) 
					return;
				group_name = group.getName();
				String temp_group_name = "";
				if (!getString(R.string.group).equals(group_name))
					temp_group_name = group_name;
				reloadContact(temp_group_name, searchInputText.getText()
						.toString());
			}
		}
	};
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every text change reloads using the spinner's current group, without the same-group
			// check that the spinner listener makes.
			int position = groupSpinner.getSelectedItemPosition();
			if(position<groups.size()){
				ContactGroup group = groups.get(position);
				if (group == null)
					return;
				group_name = group.getName();
				String temp_group_name = "";
				if (!getString(R.string.group).equals(group_name))
					temp_group_name = group_name;
				reloadContact(temp_group_name, searchInputText.getText().toString());
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Only the rows currently laid out are children of the ListView, so only their
			// checkboxes and backgrounds change here. adapter.selectAll runs once per such row,
			// and not at all when no row is shown.
			int childcount=contactsListView.getChildCount();
			for (int i=0;i<childcount;i++) 
			{
				CheckBox checkbox=(CheckBox) contactsListView.getChildAt(i).findViewById(android.R.id.selectedIcon);
				checkbox.setChecked(isChecked);
				adapter.selectAll(isChecked);
				LinearLayout layout=(LinearLayout) checkbox.getParent();
				int bg_id=R.drawable.contacts_choose_bg;
				if (isChecked) 
					bg_id=R.drawable.contacts_choose_bg_selected;
				layout.setBackgroundResource(bg_id);
				
			}
		}
	};

	private AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener() 
	{
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			// Marks the adapter busy while the list is dragged or flinging, and clears the flag
			// when scrolling stops.
			switch (scrollState) 
			{
			case SCROLL_STATE_IDLE:
				adapter.setBusy(false);
				break;
			case SCROLL_STATE_FLING:
				adapter.setBusy(true);
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				adapter.setBusy(true);
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			
		}
	};
	private View.OnClickListener onButtonClickListener=new View.OnClickListener() {
		
		public void onClick(View v) 
		{
			Intent intent=new Intent();
			// Cancel returns RESULT_CANCELED with an empty intent. Done puts the selected-contacts
			// bundle into the extras with RESULT_OK, and ComposeActivity merges it into its
			// recipients. Either click then finishes the screen.
			switch (v.getId()) 
			{
			case R.id.cancel_button:
				ContactsDialogActivity.this.setResult(RESULT_CANCELED, intent);
				break;
			case R.id.done_button:
				Bundle bundle=adapter.getSelectContact();
				intent.putExtras(bundle);
				ContactsDialogActivity.this.setResult(RESULT_OK, intent);
				break;
			}
			finish();
		}
	};
	
	@Override
	public void fullContacts(List<Contact> contats) {
		// Each call builds a new adapter, so selections held by the previous adapter are dropped.
		adapter = new ContactsChooseAdapter(getApplicationContext(), contats);
		contactsListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		// 释放静态
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}

	@Override
	public void showError(String errMsg) {
		Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
	}
	
	private void reloadContact(String groupName, String searchText) {
		// An empty groupName means no group filter. The results replace the existing adapter's
		// contents in place rather than building a new adapter.
		List<Contact> contacts = factory.getLocalDataAccess().searchContactByGroup(groupName,searchText,session);

		adapter.clear();
		adapter.addAll(contacts);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop keeps the picker out of the back stack. If setResult was never called,
		// the caller receives RESULT_CANCELED.
		ExitActivity.activitys.remove(this);
		finish();
	}
	
}
