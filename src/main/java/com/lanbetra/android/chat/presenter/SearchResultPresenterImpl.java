/*
 * Adds a searched contact and opens a chat with it. On a worker thread the display merges its
 * local data and the factory's contact list presenter adds the contact. Back on the UI thread, the
 * dialog closes and the private chat presenter is filled if it has a display. ChatActivity is then
 * started with the contact's fields.
 */
package com.lanbetra.android.chat.presenter;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.SuleLog;

public class SearchResultPresenterImpl extends BasePresenter<SearchResultPresenter.Display> implements
		 SearchResultPresenter{

	public SearchResultPresenterImpl(AppFactory factory) {
		super(factory);
	}

	@Override
	public void onAddContactClicked(final Contact contact) {

		AsyncTask<Void, Void, TaskResult<Void>> task = new AsyncTask<Void, Void, TaskResult<Void>>() {
			@Override
            protected void onPreExecute() {
                display.showProgressDialog();
            }
		
			@Override
            protected TaskResult<Void> doInBackground(Void... params) {
				// mergeLocalData runs before addNewContact. Both calls run off the UI thread.
				display.mergeLocalData();
				ContactListPresenter contactListPresenter = factory.getContactListPresenter();
				contactListPresenter.addNewContact(contact);
				return null;
			}

			@Override
			protected void onPostExecute(final TaskResult<Void> result) {
				try{
					display.closeProgressDialog();
					PrivateChatPresenter chatPresenter = factory.getPrivateChatPresenter();
					// The chat presenter is filled only when it already has a display. Otherwise
					// the intent extras carry the same four values.
					if(chatPresenter.getDisplay()!=null){
						chatPresenter.setUsername(contact.getUsername());
						chatPresenter.setNickName(contact.getNickName());
						chatPresenter.setPhone(contact.getPhone());
						chatPresenter.setEmail(contact.getEmail());
					}					
					Intent intent = new Intent();
					intent.putExtra("username", contact.getUsername());
					intent.putExtra("nickname", contact.getNickName());
					intent.putExtra("phone", contact.getPhone());
					intent.putExtra("email", contact.getEmail());
					intent.setClass(display.asActivity(), ChatActivity.class);					
					display.asActivity().startActivity(intent);
					// The result screen is finished, so going back skips it. Any exception in this
					// block is only logged.
					display.asActivity().finish();
				}catch(Exception e) {
					SuleLog.e("SearchResultPresenterImpl.onPostExecute", e.getMessage());
				}
			}
			
		};
		task.execute();
	}
	
}
