/*
 * Shows search-result cursor rows as list entries. newView inflates a contact entry and keeps its
 * two text views in a holder set as the view's tag. bindView then reads both columns of the
 * current row into those views without looking them up again.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.lanbetra.R;

/**
 * 本地联系人搜索结果，显示 SearchProvider 返回的 nickname 和 username 列。
 * The cursor may be null, which shows an empty list.
 */
public class SearchContactAdapter extends CursorAdapter {
	private LayoutInflater inflater;

	public SearchContactAdapter(Context context, Cursor c) {
		// false means the adapter does not requery on its own when the cursor's content changes.
		super(context, c, false);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_entry_contacts, parent, false);
		SearchContactHolder holder = new SearchContactHolder();
		holder.nicknameText = (TextView) view.findViewById(R.id.contact_nickname);
		holder.usernameText = (TextView) view.findViewById(R.id.contact_username);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		SearchContactHolder holder = (SearchContactHolder) view.getTag();
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
		// cursor must select both nickname and username.
		holder.nicknameText.setText(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
		holder.usernameText.setText(cursor.getString(cursor.getColumnIndexOrThrow("username")));
	}

	static class SearchContactHolder {
		TextView usernameText;
		TextView nicknameText;
	}
}
