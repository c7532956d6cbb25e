/*
 * Holds contacts in a LinkedList for a list view that shows nickname and username per row. The
 * constructor copies the given contacts into its own list; addFirst groups a contact next to
 * others whose sign starts with the same character, and addLast moves contacts to the end. Every
 * add removes an equal entry first, so a contact appears at most once. No method here calls
 * notifyDataSetChanged.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.model.Contact;

import java.util.LinkedList;
import java.util.List;

public class ContactListAdapter1 extends BaseAdapter {
	private LayoutInflater inflater;
	private LinkedList<Contact> mData;

	/**
	 * Copies the elements, so later changes to redata do not reach this adapter.
	 */
	public ContactListAdapter1(Context context, List<Contact> redata) {
		this.inflater = LayoutInflater.from(context);
		mData = new LinkedList<Contact>();
		for (Contact cd : redata) {
			this.mData.add(cd);
		}
	}

	public ContactListAdapter1(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.mData = new LinkedList<Contact>();
	}

	public void addFirst(Contact cd) {
		insertData(cd);

	}

	/**
	 * Calls generateSign, drops any equal entry, then inserts the contact before the first one
	 * whose sign has the same first character, or at the front if none does.
	 */
	private void insertData(Contact cd) {
		cd.generateSign();
		mData.remove(cd);
		String sign = cd.getSign();
		int pos = -1;
		for (int i = 0; i < mData.size(); i++) {
			// charAt(0) is read on the new sign and on each existing one, so every contact already
			// in the list needs a non-empty sign here.
			if (mData.get(i).getSign().charAt(0) == sign.charAt(0)) {
				pos = i;
				break;
			}
		}
		// With signs "B", "C1" and "C2", a new "C3" lands at index 1, ahead of the existing C
		// group; a new "A" goes to index 0.
		if (pos == -1) {
			mData.addFirst(cd);
		} else {
			mData.add(pos, cd);
		}
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactsListHolder mHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_entry_contacts, null);
			mHolder = new ContactsListHolder();
			mHolder.usernameText = (TextView) convertView
					.findViewById(R.id.contact_username);

			mHolder.nicknameText = (TextView) convertView
					.findViewById(R.id.contact_nickname);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ContactsListHolder) convertView.getTag();
		}

		Contact contact = mData.get(position);
		mHolder.nicknameText.setText(contact.getNickName());
		mHolder.usernameText.setText(contact.getUsername());
		return convertView;
	}

	static class ContactsListHolder {
		TextView usernameText;
		TextView nicknameText;

	}

	/**
	 * 获取某条联系人数据
	 * 
	 * @param position
	 * @return
	 */
	public Contact getContactData(int position) {
		// Returns null for any index at or past the end; a negative index still throws.
		return (position >= mData.size () ) ? null : mData.get(position);
	}

	/***
	 * 移除相应条目
	 * 
	 * @param index
	 */
	public void removeItem(int index) {
		this.mData.remove(index);

	}

	public void removeAllItem() {
		this.mData.clear();
	}

	public void addLast(Contact cd) {
		this.mData.remove(cd);
		this.mData.addLast(cd);
	}

	/**
	 * A null or empty list is ignored; each contact goes through addLast, so duplicates are moved
	 * rather than repeated.
	 */
	public void addLast(List<Contact> list) {
		if (null != list && list.size() > 0) {
			for (Contact cd : list) {
				this.addLast(cd);
			}
		}
	}

	/**
	 * Returns the live list, so a caller's edits change the rows shown.
	 */
	public LinkedList<Contact> getData() {
		return mData;
	}
}
