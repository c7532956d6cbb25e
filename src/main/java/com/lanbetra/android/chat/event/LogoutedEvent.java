package com.lanbetra.android.chat.event;

/**
 * Logout event whose username is null until setUsername is called, since there is no constructor;
 * delivered to Handler.onLogouted.
 */
public class LogoutedEvent extends ClientEvent<LogoutedEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onLogouted(LogoutedEvent event);
	}
	
	public static final transient Type<LogoutedEvent.Handler> TYPE = new Type<LogoutedEvent.Handler>();
	
	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void dispatch(Handler handler) {
		handler.onLogouted(this);
	}
	
	@Override
	public Type<LogoutedEvent.Handler> getType() {
		return TYPE;
	}
}
