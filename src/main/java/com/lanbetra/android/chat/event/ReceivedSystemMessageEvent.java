package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.util.SuleLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System-message event built from a JSON string with a p_type field. For NOTIFY_FRIENDS it also
 * builds a network Contact from the username, nick name, email and phone fields. It is delivered
 * to Handler.onReceivedSystemMessage.
 */
public class ReceivedSystemMessageEvent extends ClientEvent<ReceivedSystemMessageEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onReceivedSystemMessage(ReceivedSystemMessageEvent event);
	}
	
	public static final String P_TYPE = "p_type";
	public static final String NOTIFY_FRIENDS = "NOTIFY_FRIENDS";
	
	public static final String P_USERNAME = "p_username";
	public static final String P_NICK_NAME = "p_nick_name";
	public static final String P_EMAIL = "p_email";
	public static final String P_PHONE = "p_phone";
	
	public static final transient Type<ReceivedSystemMessageEvent.Handler> TYPE = new Type<ReceivedSystemMessageEvent.Handler>();
	
	private String type;
	
	private Contact contact;
	
	/**
	 * Parses a JSON system message; if it is not valid JSON, the raw message is used as the type.
	 * @param message the system message
	 */
	public ReceivedSystemMessageEvent(String message) {
		try {
			JSONObject json = new JSONObject(message);
			// getString throws JSONException for a missing key, so valid JSON without p_type also
			// ends with the raw text as type.
			this.type = json.getString(P_TYPE);
			if (type.equals(NOTIFY_FRIENDS)) {
				contact = new Contact();
				// If any of these four keys is missing, the catch sets type to the raw text while
				// contact stays partly filled. For example, NOTIFY_FRIENDS with only p_username
				// gives a non-null contact, yet isNotifyFriends is false.
				contact.setUsername(json.getString(P_USERNAME));
				contact.setNickName(json.getString(P_NICK_NAME));
				contact.setEmail(json.getString(P_EMAIL));
				contact.setPhone(json.getString(P_PHONE));
				contact.setNet(true);
			}
		} catch (JSONException e) {
			SuleLog.i("ReceivedSystemMessageEvent.JSONException", e.getMessage());
			this.type = message;
		}
	}
	
	public Contact getContact() {
		return contact;
	}
	
	public boolean isNotifyFriends() {
		return NOTIFY_FRIENDS.equals(type);
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onReceivedSystemMessage(this);
	}
	
	@Override
	public Type<ReceivedSystemMessageEvent.Handler> getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		// super.toString is Object's class-and-hash form, followed directly by "P_TYPE : " and the
		// type.
		return new StringBuilder(super.toString())
		.append("P_TYPE : ")
		.append(type)
		.toString();
	}
}
