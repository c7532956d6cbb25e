/*
 * Shows a checkable contact list and records which contacts are picked. The selection lives in a
 * Bundle keyed by username with the nickname as value, apart from the row views, and getView
 * rebuilds each checkbox state and row background from it, so recycled rows stay correct. Tapping
 * either the checkbox or the row ends in the same handler, which adds or removes the contact.
 * getSelectContact returns that Bundle directly.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.model.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsChooseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Contact> contacts;
	/**
	 * Keys are usernames, so two contacts with the same username count as one selection.
	 */
	private Bundle selectedContacts = new Bundle();
	private boolean isBusy = false;

	public ContactsChooseAdapter(Context context, List<Contact> list) {
		this.inflater = LayoutInflater.from(context);
		this.contacts = list;
		// A null list becomes an empty ArrayList; a non-null one is kept as the same object, so
		// clear and addAll also change the caller's list.
		this.contacts = this.contacts == null ? new ArrayList<Contact>()
				: this.contacts;
		this.selectedContacts = new Bundle();
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts == null ? null : contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactChooseHolder holder = null;

		if (null == convertView) {
			convertView = this.inflater.inflate(
					R.layout.list_entry_choose_contacts, null);

			holder = new ContactChooseHolder();
			holder.checkbox = (CheckBox) convertView
					.findViewById(android.R.id.selectedIcon);
			holder.nickNameText = (TextView) convertView
					.findViewById(R.id.contact_nickname);
			holder.usernameText = (TextView) convertView
					.findViewById(R.id.contact_username);

			// Listeners are attached once at inflation and shared by all rows; the row's position
			// travels in the checkbox tag set on each bind.
			holder.checkbox.setOnClickListener(onClickListener);
			convertView.setOnClickListener(convertViewClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ContactChooseHolder) convertView.getTag();
		}

		Contact contact = contacts.get(position);
		holder.nickNameText.setText(contact.getNickName());
		holder.usernameText.setText(contact.getUsername());
		// Read back by the click handler to find the contact, so it must be reset on every bind of
		// a recycled view.
		holder.checkbox.setTag(position);
		if (selectedContacts.containsKey(contact.getUsername())) {
			holder.checkbox.setChecked(true);
			convertView
					.setBackgroundResource(R.drawable.contacts_choose_bg_selected);
		} else {
			holder.checkbox.setChecked(false);
			convertView.setBackgroundResource(R.drawable.contacts_choose_bg);
		}

		return convertView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A CheckBox has already toggled its state when onClick runs, so isChecked gives the
			// new state.
			CheckBox checkbox = (CheckBox) v;
			Contact contact = getContact(Integer.parseInt(String
					.valueOf(checkbox.getTag())));
			// The cast needs the checkbox's direct parent in list_entry_choose_contacts to be a
			// LinearLayout; its background follows the selection.
			LinearLayout parent = (LinearLayout) checkbox.getParent();
			if (checkbox.isChecked()) {
				selectedContacts
						.putString(contact.getUsername(), contact.getNickName());
				parent.setBackgroundResource(R.drawable.contacts_choose_bg_selected);
			} else {
				selectedContacts.remove(contact.getUsername());
				parent.setBackgroundResource(R.drawable.contacts_choose_bg);
			}
		}
	};
	
	private View.OnClickListener convertViewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The row tap flips the checkbox by hand and then calls the checkbox handler, so both
			// ways of choosing update the Bundle the same way.
			CheckBox checkbox = (CheckBox)v.findViewById(android.R.id.selectedIcon);
			
			if(checkbox.isChecked()) {
				checkbox.setChecked(false);
			} else {
				checkbox.setChecked(true);
			}
			
			onClickListener.onClick(checkbox);
		}
	};

	private Contact getContact(int position) {
		return contacts.get(position);
	}

	class ContactChooseHolder {
		CheckBox checkbox;
		TextView nickNameText;
		TextView usernameText;
	}

	/**
	 * Rebuilds the selection from scratch: true selects every contact in the list, false leaves it
	 * empty. Rows on screen show the change only after they are bound again.
	 */
	public void selectAll(boolean checked) {
		selectedContacts.clear();
		if (checked) {
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = getContact(i);
				selectedContacts.putString(contact.getUsername(),
						contact.getNickName());
			}
		}
	}

	public Bundle getSelectContact() {
		return this.selectedContacts;
	}

	public void setBusy(boolean f) {
		this.isBusy = f;
	}
	public void clear() {
		contacts.clear();
	}

	public void addAll(Collection<? extends Contact> list) {
		contacts.addAll(list);
	}

}
