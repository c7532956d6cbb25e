/*
 * Reacts to changes in the system SMS store while a session is logged in. On each change it reads
 * every unread inbox message, newest first, and resolves the sender's display name through the
 * phone contacts. It builds a Message with the sender mapped to a known friend or to the raw
 * number, and stores unknown numbers as non-network contacts. It then posts a ReceivedMessageEvent
 * and removes the message and its thread from the system store.
 */
package com.lanbetra.android.chat.service;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

public class SmsObserver extends ContentObserver {
	private AppFactory factory;
	/**
	 * Reassigned on every onChange call and closed at the end of that call.
	 */
	private Cursor cursor = null;

	public SmsObserver(AppFactory factory, Handler handler) {
		super(handler);
		this.factory = factory;
	}

	/**
	 * 
	 * 当短信插入sqllite中的时候，会调用
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		SuleLog.v("New SMS Message", "---------------receiver-----------------"
				+ "New SMS Message");
		Session session = factory.getSession();
		// Changes are ignored entirely until the session has logged in before.
		if (!session.isLoginedBefore()) {
			return;
		}
		Context context = factory.getRootContext();
		// The selection "read=?" with "0" selects unread rows only, ordered by date descending.
		cursor = context.getContentResolver().query(
				Uri.parse("content://sms/inbox"),
				new String[] { "_id", "thread_id", "address", "body", "date",
						"person" }, " read=?", new String[] { "0" },
				"date desc");
		if (cursor == null) {
			return;
		}

		while (cursor.moveToNext()) {

			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String thread_id = cursor.getString(cursor
					.getColumnIndex("thread_id"));
			String numberString = StringUtil.formatPhoneNumber(cursor.getString(cursor
					.getColumnIndex("address")));
			String smsbodyString = cursor.getString(cursor.getColumnIndex("body"));
			String dateString = cursor.getString(cursor.getColumnIndex("date"));
			String nameString = cursor.getString(cursor.getColumnIndex("person"));
			// The person column holds a contact id, not a name; when it is null, the number serves
			// as the name.
			if (nameString == null) {
				nameString = numberString;
			} else {
				Cursor c = context.getContentResolver().query(
						Contacts.Phones.CONTENT_URI,
						null,
						new StringBuilder("person = ").append(nameString)
								.toString(), null, null);
				// When no phone row matches, nameString keeps the raw person id.
				if (c.moveToFirst()) {
					nameString = c.getString(c
							.getColumnIndex(Contacts.People.DISPLAY_NAME));
					// A matched contact without a display name also falls back to the number.
					if (nameString == null) {
						nameString = numberString;
					}
				}
				c.close();
			}
			Message message = new Message();

			message.setCreateTime(Long.valueOf(dateString));
			// The friend is looked up by the formatted number; when found, the friend's username
			// becomes the sender instead of the number.
			Contact trueUser = factory.getLocalDataAccess().findFriend(
					session.getUsername(), numberString);
			message.setSender(trueUser == null ? numberString : trueUser
					.getUsername());
			message.setSenderNickName(nameString);
			message.setMessage(smsbodyString);
			message.setType(Message.Type.SMS);
			message.setReceiver(session.getUsername());
			message.setReceiverNickName(session.getNickName());
			// Unknown senders are stored with the number as both username and phone, and the net
			// flag set to false.
			if (trueUser == null) {
				Contact contact = new Contact();
				contact.setUsername(numberString);
				contact.setNickName(nameString);
				contact.setPhone(numberString);
				contact.setNet(false);
				factory.getLocalDataAccess().storeFriend(factory, contact, true);
			}

			// The event is posted before the deletes below, so listeners get the message while it
			// still exists in the system store.
			factory.getEventBus().onEvent(new ReceivedMessageEvent(message));
			SuleLog.v("New message", message.toString());
			// The message is deleted by its own id, then its whole thread by the thread id, from
			// the system store after the event is sent.
			Uri ConverSationUri = Uri
					.parse("content://sms/" + id);
			context.getContentResolver().delete(ConverSationUri, null, null);
			ConverSationUri = Uri.parse("content://sms/conversations/"
					+ thread_id);
			context.getContentResolver().delete(ConverSationUri, null, null);
		}
		cursor.close();

	}

}
