/*
 * Sends a chat client's requests to a chat server as URL-encoded HTTP POST forms and reports each
 * outcome as an event on the event bus. The constructor calls init, which sets up one static
 * DefaultHttpClient. login, send and updateRegisterId then run their requests through that shared
 * client, so init must have run before any request. Address-book uploads go to a
 * SuleServerRemoteAccess created in the constructor. logout only posts a LogoutedEvent carrying
 * the session's username and makes no request.
 */
package com.lanbetra.android.chat.net.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanbetra.R;
import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.event.LoginedEvent;
import com.lanbetra.android.chat.event.LogoutedEvent;
import com.lanbetra.android.chat.event.MessageSentEvent;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.net.Config;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.net.suleserver.SuleServerRemoteAccess;
import com.lanbetra.android.chat.util.JSONUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientRemoteAccess extends RemoteAccess{
	private static final String LOG_TAG = "Push_NetworkComm";
	private final String REMOTE_CHARSET = "UTF-8";
	private final String LOGIN_URL = "http://chat-server.example:8082/?step=login";
	/**
	 * Static, so every instance shares one client; it stays null until the first constructor runs
	 * init.
	 */
	private static DefaultHttpClient httpClient = null;
	private SuleServerRemoteAccess suleServer;
	
	public HttpClientRemoteAccess(EventBus eventBus, Session session, Context context){
		super(eventBus, session, context);
		suleServer = new SuleServerRemoteAccess(session, context);
		// Runs after the fields are set so that the shared client exists before any request method
		// can use it.
		init();
	}

	/**
	 * Posts the user name, the password and the session's registration id. The caller gets no
	 * return value; the result arrives only as a LoginedEvent or an ErrorEvent on the bus.
	 */
	public void login(String username, String password) {
		try {
			String registionId = session.getRegistrationId();

			SuleLog.v("NetworkCommunication", LOGIN_URL);
			HttpPost post = new HttpPost(LOGIN_URL);
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			parms.add(new BasicNameValuePair("user_name", username));
			parms.add(new BasicNameValuePair("password", password));
			parms.add(new BasicNameValuePair("registion_id", registionId));
			post.setEntity(new UrlEncodedFormEntity(parms, REMOTE_CHARSET));

			HttpResponse resp = httpClient.execute(post);

			// The body is read before the status is checked, so it is consumed even when the
			// status is not 200.
			String content = EntityUtils.toString(resp.getEntity());
			// Both conditions must hold: a 200 whose body JSONUtil.validate rejects still ends in
			// the network error event.
			if (resp.getStatusLine().getStatusCode() == 200
					&& JSONUtil.validate(content)) {
				JSONObject data = JSONUtil.getData(content);
				Contact contact = new Contact();
				// org.json's get throws JSONException for a missing key, which the catch below
				// turns into an error event; a value that is not a String instead throws
				// ClassCastException, which none of the catches handle.
				contact.setUserId((String)data.get("id"));
				contact.setUsername((String)data.get("username"));
				contact.setPassword((String)data.get("password"));
				contact.setNickName((String)data.get("displayname"));
				LoginedEvent e = new LoginedEvent(contact);
				this.eventBus.onEvent(e);
			} else {
				super.eventBus.onEvent(new ErrorEvent(context
						.getString(R.string.please_check_network)));
			}
		} catch (UnsupportedEncodingException e) {
			SuleLog.i(LOG_TAG, "UnsupportedEncodingException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.unsupportedencodingexception)));
		} catch (IOException e) {
			SuleLog.i(LOG_TAG, "IOException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.ioexception)));
		} catch (JSONException e) {
			SuleLog.i(LOG_TAG, "JSONException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.jsonexception)));
		}
	}

	@Override
	public void disconnect() {
		
	}

	@Override
	public void login() {
		
	}

	@Override
	public boolean isConnectedAndAuthed() {
		// Always false, whatever the state of the shared client.
		return false;
	}

	@Override
	public void logout() {
		// Reads the username before the event is built, so listeners learn which account logged
		// out.
		String username = this.session.getUsername();
		LogoutedEvent e = new LogoutedEvent();
		e.setUsername(username);
		this.eventBus.onEvent(e);
	}
	
	@Override
	public Message sendImageMessage(Message message) {
		return null;
	}
	
	@Override
	public void addContact(Contact contact) {
	}
	
	@Override
	public boolean send(Message message) {
		// Stays false unless the server answers 200 with a body that passes JSONUtil.validate.
		boolean ret = false;
		try {
			SuleLog.v("NetworkCommunication", "http://chat-server.example:8082/?step=send");
			HttpPost post = new HttpPost("http://chat-server.example:8082/?step=send");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			parms.add(new BasicNameValuePair("to", message.getReceiver()));
			// The whole message is serialized with toJSONString into one form field, and the
			// receiver goes in "to".
			parms.add(new BasicNameValuePair("message", message.toJSONString()));
			post.setEntity(new UrlEncodedFormEntity(parms, REMOTE_CHARSET));

			HttpResponse resp = httpClient.execute(post);
			String content = EntityUtils.toString(resp.getEntity());
			if (resp.getStatusLine().getStatusCode() == 200
					&& JSONUtil.validate(content)) {
				// A failed send gets an ErrorEvent and returns false, so callers may act on either
				// the event or the return value.
				MessageSentEvent e = new MessageSentEvent(message);
				super.eventBus.onEvent(e);
				ret = true;
			} else {
				super.eventBus.onEvent(new ErrorEvent(context
						.getString(R.string.please_check_network)));
			}
		} catch (UnsupportedEncodingException e) {
			SuleLog.i(LOG_TAG, "UnsupportedEncodingException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.unsupportedencodingexception)));
		} catch (IOException e) {
			SuleLog.i(LOG_TAG, "IOException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.ioexception)));
		}
		return ret;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
	/**
	 * The outcome is only logged; only encoding and IO failures reach the bus as ErrorEvents, and
	 * a non-200 status is silent apart from the log.
	 */
	public void updateRegisterId(String register_id){
		try {
			StringBuffer status = new StringBuffer("");
			SuleLog.v("NetworkCommunication", "http://chat-server.example:8082/?step=setreg");
			HttpPost post = new HttpPost("http://chat-server.example:8082/?step=setreg");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			String username = this.session.getUsername();
			parms.add(new BasicNameValuePair("user_name", username));
			parms.add(new BasicNameValuePair("registion_id", register_id));
			post.setEntity(new UrlEncodedFormEntity(parms, REMOTE_CHARSET));

			HttpResponse resp = httpClient.execute(post);
			// 读完响应，释放共用client的连接
			if (resp.getEntity() != null) {
				resp.getEntity().consumeContent();
			}
			
			// For example, user u1 with status 200 logs "u1 send status true"; any other status
			// logs false.
			boolean registered = resp.getStatusLine().getStatusCode() == 200;
			status.append(username).append(" send status ").append(registered).append(" \n");
			SuleLog.v("update register id status", status.toString());
		} catch (UnsupportedEncodingException e) {
			SuleLog.i(LOG_TAG, "UnsupportedEncodingException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.unsupportedencodingexception)));
		} catch (IOException e) {
			SuleLog.i(LOG_TAG, "IOException", e);
			super.eventBus.onEvent(new ErrorEvent(context
					.getString(R.string.ioexception)));
		}
	}

	@Override
	public void search(String keyword) {
	}

	@Override
	public void sendNoReceipt(Message msg) {
	}
	
	/**
	 * Only the first call creates the client; later instances reuse it with the timeouts set here.
	 */
	private void init(){
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// Config.HTTP_TIMEOUT bounds both opening the connection and waiting for data on the
			// socket.
			HttpConnectionParams.setConnectionTimeout(params, Config.HTTP_TIMEOUT); // 连接超时
			HttpConnectionParams.setSoTimeout(params, Config.HTTP_TIMEOUT); // 请求超时
			// 设置从connManager获取Connection 超时
			ConnManagerParams.setTimeout(params, 30 * 1000);
		}
	}
	
	@Override
	public void sendAddressBook(List<AddressBook> addresses) {
		try {
			// Passes the list on with two true flags and the session username. A
			// RemoteAccessException is only printed, so no ErrorEvent reaches the bus.
			suleServer.sendAddressBook(addresses, true, true, session.getUsername());
		} catch (RemoteAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sendCCCIAMessage(String receiver) {
		
	}
	
	@Override
	public void modifyPassword(String password) {
		
	}
	
	@Override
	public void modifyNickName(String nickName) {
		
	}
	
	@Override
	public void modifyEmail(String email) {
		
	}
	
	@Override
	public boolean getNetworkIsAvaliable() {
		// Reports the network as available without checking it.
		return true;
	}
	
	@Override
	public void startReceiveMessageService() {
		
	}
	
	@Override
	public void sendCheckedNumber(Bundle bundle) {
		
	}

	@Override
	public boolean checkAccountIsLogined(boolean showLoginPage,
			boolean isEventLogined) {
		// This overload and the two below return false whatever the arguments are.
		return false;
	}

	@Override
	public boolean checkAccountIsLogined(boolean showLoginPage,
			boolean isEventLogined, boolean isBackground)
			throws SuleConnectionException {
		return false;
	}

	@Override
	public boolean checkAccountIsLogined() {
		return false;
	}
	
	@Override
	public void sendMessageStatus(String to, int messageId,
			com.lanbetra.android.chat.model.Message.Status status) {
		
	}
}
