/*
 * Handles incoming SMS broadcasts while the user is logged in. The PDUs are decoded on a new
 * thread, the parts are joined into one body, and the sender's name is resolved by the number's
 * suffix in the phone contacts. If the body carries the app's SMS suffix marker, the friend
 * account may be synchronized from the server before the marker is stripped. The result is posted
 * as a ReceivedMessageEvent.
 */
package com.lanbetra.android.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.telephony.gsm.SmsMessage;

import com.lanbetra.R;
import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.List;

/**
 * 
 * SmsReceiver just get the new message, do not store them in sql.
 * 
 */
public class SmsReceiver extends BroadcastReceiver {
	static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Fetched once from the factory in the constructor and reused for every broadcast.
	 */
	final LocalDataAccess localDataAccess;
	private final AppFactory factory;

	public SmsReceiver(AppFactory factory) {
		this.factory = factory;
		localDataAccess = factory.getLocalDataAccess();
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The login check runs before the action is even inspected, so logged-out broadcasts are
		// dropped.
		if (!(LocalResolver.checkLogin(context))) {
			return;
		}
		final String action = intent.getAction();
		if (action.equals(SMS_RECEIVED)) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					SmsMessage[] msgs = null;
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						// The "pdus" extra holds one raw PDU per message part, and each one is
						// decoded in order.
						Object[] pdus = (Object[]) bundle.get("pdus");
						msgs = new SmsMessage[pdus.length];
						for (int i = 0; i < pdus.length; i++) {
							// 分多個包傳送的全文
							byte[] byteMessage = (byte[]) pdus[i];
							msgs[i] = SmsMessage.createFromPdu(byteMessage);
						}
						handleAllMessages(msgs, context);
					}
				}

			}).start();

		}

	}

	private void handleAllMessages(SmsMessage[] msgs, Context context) {
		// An empty PDU array produces no event.
		if (msgs.length == 0) {
			return;
		}
		// The first part supplies the sender address and the timestamps. The bodies are joined in
		// array order, so parts "Hel" and "lo" give "Hello".
		SmsMessage sms = msgs[0];
		String smsbodyString = "";
		String numberString = StringUtil
				.formatPhoneNumber(sms.getOriginatingAddress());
		for (SmsMessage msg : msgs) {
			smsbodyString += msg.getMessageBody();
		}
		String nameString = numberString;

		// get contact information
		Cursor c = context.getContentResolver().query(
				Contacts.Phones.CONTENT_URI,
				null,
				new StringBuilder(" number like ?").toString(),
				new String[] { "%" + numberString }, null);
		// When no contact row matches, nameString stays the number.
		if (c.moveToFirst()) {
			nameString = c.getString(c
					.getColumnIndex(Contacts.People.DISPLAY_NAME));
			c.close();
		}
		Message message = new Message();
		message.setCreateTime(sms.getTimestampMillis());
		message.setReceiveTime(sms.getTimestampMillis());
		Contact trueUser = localDataAccess.findFriend(factory.getSession()
				.getUsername(), numberString);
		String sms_suffix = factory.getRootContext()
				.getString(R.string.sms_suffix);

		// The suffix is tested on the body before it is stripped below.
		boolean isSuleSMS = smsbodyString.contains(sms_suffix);
		// This runs before the event is built because it may rename trueUser, whose username
		// becomes the message sender.
		synchronizeFriendAccountFromServer(numberString, trueUser, isSuleSMS);

		if (isSuleSMS) {
			// replace removes every occurrence of the suffix, not just a trailing one.
			smsbodyString = smsbodyString.replace(sms_suffix, "");
		}
		notifyReceivedMessageEvent(numberString, smsbodyString, nameString,
				message, trueUser);
	}

	private void synchronizeFriendAccountFromServer(String numberString,
			Contact trueUser, boolean isSuleSMS) {
		SharedPreferences statusSP = factory.getRootContext()
				.getSharedPreferences("USER_STATUS_CHECK",
						Context.MODE_PRIVATE);
		boolean isCheckInHour = LocalResolver.isCheckInHour(statusSP,
				numberString);
		// Server lookup needs all four conditions: the suffix is present, the sender is a known
		// friend, the friend is not flagged as net, and the hourly check allows it.
		if (isSuleSMS && trueUser != null && !trueUser.isNet() && isCheckInHour) {
			List<Contact> contacts = factory.getSuleServer().searchByTelephone(
					numberString);
			SuleLog.v("server search result:", "" + contacts.size());
			if (contacts.size() > 0) {
				// Only the first server match is used. If its username differs from the number,
				// the data is merged and the in-memory trueUser is renamed; otherwise the friend
				// is promoted to a system user.
				Contact contact = contacts.get(0);
				if (!numberString.equals(contact.getUsername())) {
					localDataAccess.mergeFriendData(factory.getSession()
							.getUsername(), contact);
					trueUser.setUsername(contact.getUsername());
				} else {
					localDataAccess
							.updateFriendToSystemUser(factory.getSession()
									.getUsername(), numberString);
				}
			}
		}
	}

	/**
	 * The sender falls back to the number and the nickname to the contact name when no friend is
	 * known; the telephone is always the number.
	 */
	private void notifyReceivedMessageEvent(String numberString,
			String smsbodyString, String nameString, Message message,
			Contact trueUser) {
		message.setSender(trueUser == null ? numberString : trueUser
				.getUsername());
		message.setSenderNickName(trueUser == null ? nameString : trueUser
				.getNickName());
		message.setTelephone(numberString);
		message.setMessage(smsbodyString);
		message.setType(Message.Type.SMS);
		message.setReceiver(factory.getSession().getUsername());
		message.setReceiverNickName(factory.getSession().getNickName());
		factory.getEventBus().onEvent(new ReceivedMessageEvent(message));
	}
}
