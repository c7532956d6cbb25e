package com.lanbetra.android.chat.event;

/**
 * Error event with a message and a category code, delivered to Handler.onError. The is*Error
 * methods compare the code, and a handled flag lets one handler mark the error as dealt with for
 * others.
 */
public class ErrorEvent extends ClientEvent<ErrorEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onError(ErrorEvent event);
	}
	
	/**
	 * Codes 1 to 8 are used, with TYPE_LOGIN at 8 out of sequence.
	 */
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_LOGIN = 8;
	public static final int TYPE_REGISTER = 2;
	public static final int TYPE_RECENT_CONTACT = 3;
	public static final int TYPE_PRIVATE_CHAT = 4;
	public static final int TYPE_SETTING = 5;
	public static final int TYPE_SEARCH = 6;
	public static final int TYPE_NET_ERROR = 7;
	
	public static final transient Type<ErrorEvent.Handler> TYPE = new Type<ErrorEvent.Handler>();
	
	private boolean handle = false;
	
	/**
	 * Stays 0 with the one-argument constructor, so every is*Error check returns false.
	 */
	private int type = 0;
	
	private String message;

	public ErrorEvent(String message) {
		this.message = message;
	}
	
	public ErrorEvent(String message, int type) {
		this.message = message;
		this.type = type;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Replaces the message only; the type code is unchanged.
	 */
	public void setErrorMessage(String message) {
		this.message = message;
	}
	
	public boolean isNormalError() {
		return type == TYPE_NORMAL;
	}
	
	public boolean isLoginError() {
		return type == TYPE_LOGIN;
	}
	
	public boolean isRegisterError() {
		return type == TYPE_REGISTER;
	}
	
	public boolean isRecentContactError() {
		return type == TYPE_RECENT_CONTACT;
	}
	
	public boolean isPrivateChatError() {
		return type == TYPE_PRIVATE_CHAT;
	}
	
	public boolean isSettingError() {
		return type == TYPE_SETTING;
	}
	
	public boolean isSearchError() {
		return type == TYPE_SEARCH;
	}

	public boolean isNetAccessError() {
		return type == TYPE_NET_ERROR;
	}
	
	/**
	 * Reports the handled flag; markHandled sets it, and nothing here clears it.
	 */
	public boolean handle() {
		return handle;
	}
	
	public void markHandled() {
		handle = true;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onError(this);
	}
	
	@Override
	public Type<ErrorEvent.Handler> getType() {
		return TYPE;
	}
}
