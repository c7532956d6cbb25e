/*
 * Lists the current user's friends from local storage, loading them 50 at a time on a background
 * task as the user scrolls. The constructor requests page 1; each getView call then checks whether
 * the row is near the end of what has been loaded and, if more friends exist and no load is in
 * flight, requests the next page. addFirst places a contact at the top and keeps totalCount in
 * step for contacts that were not yet loaded.
 */
package com.lanbetra.android.chat.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.LinkedList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private LinkedList<Contact> list = new LinkedList<Contact>();
	private AppFactory factory;
	private Session session;
	private int pageCount = 50;
	/**
	 * Stays 0 until the first load finishes, which keeps scroll-time paging off until then; it is
	 * rewritten from the database on each load.
	 */
	private int totalCount = 0;
	private int page = 1;
	/**
	 * True from a task's onPreExecute to its onPostExecute, so only one page request runs at a
	 * time.
	 */
	private boolean addContactDataIng = false;
	private static long starttime;

	public ContactListAdapter(Context context, AppFactory factory) {
		inflater = LayoutInflater.from(context);
		this.factory = factory;
		this.session = factory.getSession();
		// Loads page 1 and leaves page at 2 for the next request.
		addContactDataInBackground(page++); // 添加第一页数据
	}

	public void addFirst(Contact cd) {
		// remove uses Contact.equals; only a contact not already in the list counts as new and
		// raises totalCount by one.
		if (!this.list.remove(cd)) {
			totalCount++;
		}
		this.list.addFirst(cd);
		this.notifyDataSetChanged();
	}

	static class ContactsListHolder {
		TextView usernameText;
		TextView nicknameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		long endtime;
		starttime = System.currentTimeMillis();

		ContactsListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_entry_contacts, null);
			holder = new ContactsListHolder();
			holder.usernameText = (TextView) convertView
					.findViewById(R.id.contact_username);

			holder.nicknameText = (TextView) convertView
					.findViewById(R.id.contact_nickname);

			convertView.setTag(holder);
		} else {
			holder = (ContactsListHolder) convertView.getTag();
		}

		Contact contact = this.list.get(position);
		holder.nicknameText.setText(contact.getNickName());
		holder.usernameText.setText(contact.getUsername());

		
		// Runs on every bind, so scrolling alone drives paging.
		addMoreContactData(position);

		endtime = System.currentTimeMillis();

		SuleLog.println("ContactListAdapter---spendtime"
				+ (endtime - starttime));
		starttime = endtime;
		return convertView;

	}

	/**
	 * 在滚动时增加数据
	 * 
	 * @param position
	 */
	private void addMoreContactData(final int position) {
		// 接近已加载数据末尾（最后8条以内）时，请求下一页的数据
		if (list.size() < totalCount && position > list.size() - 8
				&& !addContactDataIng) {
			// Reached only when fewer than totalCount rows are loaded and the row is in the last
			// seven of them: with 50 loaded, positions 43 to 49.
			SuleLog.println("request data");
			addContactDataInBackground(page++);
		}
	}

	/**
	 * 后台获取下一页的联系人列表。
	 */
	private void addContactDataInBackground(Integer page) {
		AsyncTask<Integer, Void, TaskResult<List<Contact>>> task = new AsyncTask<Integer, Void, TaskResult<List<Contact>>>() {

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the UI thread inside execute, so the flag is already set
				// before the next getView can check it.
				addContactDataIng = true;
			}

			@Override
			protected TaskResult<List<Contact>> doInBackground(Integer... params) {
				// The offset is (page - 1) * 50: page 2 reads rows 50 to 99.
				int page = params[0];
				List<Contact> data = factory.getLocalDataAccess().getFriends(
						session.getUsername(), (page - 1) * pageCount, pageCount);
				totalCount = factory.getLocalDataAccess().getFriendsCount(
						session.getUsername());
				return new TaskResult<List<Contact>>(data);
			}

			@Override
			protected void onPostExecute(TaskResult<List<Contact>> result) {
				if (result.isSuccess()) {
					for (Contact cd : result.getTarget()) {
						// A contact already present, for example one added through addFirst, is
						// moved to the end. totalCount, just read from the database, counts it
						// once already.
						list.remove(cd);
						list.add(cd);
					}
					notifyDataSetChanged();
				}
				// Cleared whether or not the load succeeded, so a later scroll can request again.
				addContactDataIng = false;
			}

		};
		task.execute(page);
	}

	/**
	 * 获取某条联系人数据
	 * 
	 * @param position
	 * @return
	 */
	public Contact getContactData(int position) {
		return this.list.get(position);
	}

	/***
	 * 移除相应条目
	 * 
	 * @param index
	 */
	public void removeItem(int index) {
		this.list.remove(index);

	}

	public void removeAll() {
		this.list.clear();
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int i) {
		return this.list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

}
