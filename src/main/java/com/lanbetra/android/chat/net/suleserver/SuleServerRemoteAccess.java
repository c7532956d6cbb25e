package com.lanbetra.android.chat.net.suleserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanbetra.R;
import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.Config;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.util.JSONUtil;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuleServerRemoteAccess {
	private static final String LOG_TAG = "Push_NetworkComm";
	private static HttpClient httpClient = null;
	private Session session;
	private Context context;

	public SuleServerRemoteAccess(Session session, Context context) {
		init();
		this.session = session;
		this.context = context;
	}

	public SuleServerRemoteAccess() {
		init();
	}

	/**
	 * Returns the same Contact with its user id set to the username. A reply lacking a "user"
	 * object becomes a RemoteAccessException through the JSONException path.
	 */
	public Contact register(Contact user) throws RemoteAccessException {
		SuleLog.v("NetworkCommunication","http://chat-api.example:8082/account/?action=register");
		ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
		parms.add(new BasicNameValuePair("user_name", user.getUsername()));
		parms.add(new BasicNameValuePair("password", user.getPassword()));
		parms.add(new BasicNameValuePair("email", user.getEmail()));
		parms.add(new BasicNameValuePair("display_name", user.getNickName()));
		parms.add(new BasicNameValuePair("phone", user.getPhone()));
		parms.add(new BasicNameValuePair("pf", "1"));
		try {
			this
					.requestServerHandler(
							"http://chat-api.example:8082/account/?action=register",
							parms).getJSONObject("user");
			user.setUserId(user.getUsername());
			return user;
		} catch (JSONException ex) {
			SuleLog.v(LOG_TAG, "JSONException", ex);
			throw new RemoteAccessException(ex.getMessage());
		}
	}
	
	/**
	 * Each book adds the same five keys in the same order ("s", "_displayname", "_phones",
	 * "_emails", "_addresses"). The receiver can only pair values by position, so keep that order.
	 * Null fields are sent as empty strings.
	 */
	public void sendAddressBook(List<AddressBook> books,boolean isRecommend,boolean reSent,String my) 
			throws RemoteAccessException {
		try {
			SuleLog.v("NetworkCommunication","http://chat-api.example:8082/contact/");
			HttpPost post = new HttpPost("http://chat-api.example:8082/contact/");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			StringBuffer status = new StringBuffer("");
			boolean success;
			// A true isRecommend sends an empty "sent"; false sends "recommend".
			if(isRecommend)
				parms.add(new BasicNameValuePair("sent", String.valueOf("")));
			else
				parms.add(new BasicNameValuePair("sent", String.valueOf("recommend")));
			// A true reSent sends an empty "r_sent"; false sends "r_sent".
			if(reSent)
				parms.add(new BasicNameValuePair("r_sent", ""));
			else
				parms.add(new BasicNameValuePair("r_sent", String.valueOf("r_sent")));
			for(AddressBook book : books){
				parms.add(new BasicNameValuePair("s", my));
				String dis_name = book.getDisplayName();
				parms.add(new BasicNameValuePair("_displayname", String.valueOf(dis_name == null ? "" : dis_name)));
				String phones = book.getPhones();
				parms.add(new BasicNameValuePair("_phones", String.valueOf(phones == null ? "" : phones)));
				String emails = book.getEmails();
				parms.add(new BasicNameValuePair("_emails", String.valueOf(emails == null ? "" : emails)));
				String addresses = book.getAddresses();
				parms.add(new BasicNameValuePair("_addresses", String.valueOf(addresses == null ? "" : addresses)));
			}
			
			post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			// A non-200 status is not an error here. It is only logged, and the body is read only
			// on 200.
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				String result = EntityUtils.toString(resp.getEntity());
				SuleLog.v("Result", result);
			}
			status.append("addressbooks send status ").append(success)
					.append(" \n");
			SuleLog.v("contact book send status", status.toString());
		} catch (UnsupportedEncodingException ex) {
			SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
			throw new RemoteAccessException("contact book send failure "+ex.getMessage());
		} catch (IOException ex) {
			SuleLog.v(LOG_TAG, "IOException", ex);
			throw new RemoteAccessException("contact book send failure "+ex.getMessage());
		}
	}
	
	/**
	 * Never throws: every failure is logged and the default map is returned. "result" is always
	 * present and false unless an update is reported. "summary" is present only when "result" is
	 * true.
	 */
	public Map checkHasNewVersion(Context context,SharedPreferences sharedPreferences){
		Map result = new HashMap();
		result.put("result", false);
		long now = new Date().getTime();
		long last_check_update_time = sharedPreferences.getLong("update_check_time", 0);
		SuleLog.v("NetworkCommunication","check last check update time."+now);
		SuleLog.v("NetworkCommunication","check last check update time."+last_check_update_time);
		SuleLog.v("NetworkCommunication","check last check update time."+(now-last_check_update_time));
		// check at most once a day
		if((now-last_check_update_time)<86400000L){
			return result;
		}
		SuleLog.v("NetworkCommunication","http://chat-api.example:8082/version/");
		HttpPost  post = new HttpPost("http://chat-api.example:8082/version/");
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			SuleLog.v("NetworkCommunication","versionName:"+packageInfo.versionName+",versionCode:"+packageInfo.versionCode);
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			parms.add(new BasicNameValuePair("versionName", packageInfo.versionName));
			parms.add(new BasicNameValuePair("versionCode", String.valueOf(packageInfo.versionCode)));
			post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			String response = EntityUtils.toString(resp.getEntity());
			SuleLog.v("NetworkCommunication",response);
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			if(code == 0){
				JSONObject data = JSONUtil.getData(response);
				// Boolean.valueOf yields true only for the text "true" in any letter case, so any
				// other "mesg" means no update.
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK && Boolean.valueOf(data.getString("mesg"))) {
					String summary = (String)data.get("summary");
					result.put("result", true);
					result.put("summary", summary);
				}
			}
			
			// The timestamp is saved only after a reply has been parsed, so a network or parse
			// failure leaves it unchanged and the next call checks again. A reply with a non-zero
			// code still counts as a check.
			final SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putLong("update_check_time", now);
	        editor.commit();
		} catch (PackageManager.NameNotFoundException e) {
			SuleLog.v(LOG_TAG, "NameNotFoundException", e);
		} catch (UnsupportedEncodingException ex) {
			SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
		} catch (ClientProtocolException ex) {
			SuleLog.v(LOG_TAG, "ClientProtocolException", ex);
		} catch (IOException ex) {
			SuleLog.v(LOG_TAG, "IOException", ex);
		} catch (JSONException ex) {
			SuleLog.v(LOG_TAG, "JSONException", ex);
		} catch (Exception ex){
			SuleLog.v(LOG_TAG, "Exception", ex);
		}
		SuleLog.v("NetworkCommunication",result.toString());
		return result;
	}
	
	/**
	 * The static client is built only when the first instance is constructed; later constructions
	 * leave it untouched.
	 */
	private void init() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
			final HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					Config.HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams,
					Config.HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(httpParams, 30000L);
		}
	}
	
	/**
	 * Every call returns a new client with the configured connect and read timeouts.
	 * ConnManagerParams bounds the wait for a connection from the manager to 30000 ms.
	 */
	private HttpClient getHttpClient() {
		HttpClient httpClient;
		httpClient = new DefaultHttpClient();
		final HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				Config.HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, Config.HTTP_TIMEOUT);
		ConnManagerParams.setTimeout(httpParams, 30000L);
		return httpClient;
	}

	/**
	 * Needs the two-argument constructor, since the username and current password come from the
	 * session.
	 */
	public void modifyPassword(String newPassword) throws RemoteAccessException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", session.getUsername()));
		params.add(new BasicNameValuePair("old", session.getPassword()));
		params.add(new BasicNameValuePair("new", newPassword));
		this.requestServerHandler(
				"http://chat-api.example:8082/account/?action=modifypwd",
				params);
	}
	
	/**
	 * Needs the two-argument constructor for the session username.
	 */
	public void modifyNickName(String newNickName) throws RemoteAccessException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", session.getUsername()));
		params.add(new BasicNameValuePair("display_name",newNickName));
		this.requestServerHandler(
				"http://chat-api.example:8082/account/?action=modify_display_name",
				params);
	}
	
	/**
	 * Needs the two-argument constructor for the session username.
	 */
	public void modifyEmail(String newEmail) throws RemoteAccessException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", session.getUsername()));
		params.add(new BasicNameValuePair("email", newEmail));
		this.requestServerHandler(
				"http://chat-api.example:8082/account/?action=modify_email",
				params);
	}

	public void logout() {

	}
	
	/**
	 * The returned contact takes email, display name and phone from the server. Username and
	 * password come from the arguments. A missing field raises JSONException, which is rethrown as
	 * RemoteAccessException.
	 */
	public Contact login(String username,String password) 
			throws RemoteAccessException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", username));
		params.add(new BasicNameValuePair("password", password));
		JSONObject user_node;
		try {
			user_node = this
					.requestServerHandler(
							"http://chat-api.example:8082/account/?action=login",
							params).getJSONObject("user");
			Contact contact = new Contact();
			contact.setEmail(user_node.getString("email"));
			contact.setNickName(user_node.getString("displayname"));
			contact.setPhone(user_node.getString("phone"));
			contact.setUsername(username);
			contact.setPassword(password);
			return contact;
		} catch (JSONException ex) {
			SuleLog.v(LOG_TAG, "JSONException", ex);
			throw new RemoteAccessException(ex.getMessage());
		}
	}
	
	/**
	 * Errors are swallowed and give an empty list. On success the list holds exactly one contact,
	 * marked as a network contact with its phone passed through StringUtil.formatPhoneNumber.
	 */
	public List<Contact> search(String keyword){
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", keyword));
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			JSONObject user_node = this.requestServerHandler("http://chat-api.example:8082/account/?action=search_name", params).getJSONObject("user");
			Contact contact = new Contact();
			contact.setEmail(user_node.getString("email"));
			contact.setNickName(user_node.getString("displayname"));
			contact.setPhone(StringUtil.formatPhoneNumber(user_node.getString("phone")));
			contact.setUsername(user_node.getString("user_name"));
			contact.setNet(true);
			SuleLog.v("add contact",contact.toString());
			contacts.add(contact);
		} catch (JSONException e) {
		} catch (RemoteAccessException e) {
		}
		return contacts;
	}
	
	/**
	 * Succeeds only when the HTTP status is 200 and the body's "code" is 0, and then returns the
	 * payload extracted by JSONUtil.getData. Otherwise it throws with the server's "mesg" text. A
	 * non-200 reply whose body is not JSON fails in parsing and surfaces as the generic network
	 * message instead.
	 */
	private JSONObject requestServerHandler(String url,ArrayList<BasicNameValuePair> params) 
			throws RemoteAccessException{
		HttpPost post = new HttpPost(url);
		try {
			SuleLog.v("requestServerHandler","request url: " + url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			String response = EntityUtils.toString(resp.getEntity());
			JSONObject jsonObject = new JSONObject(response);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					&& jsonObject.getInt("code") == 0) {
				return JSONUtil.getData(response);
			} else {
				throw new RemoteAccessException(jsonObject.getString("mesg"));
			}
		} catch (UnsupportedEncodingException ex) {
			SuleLog.i("UnsupportedEncodingException", ex.getMessage());
			// Building this message needs the Context passed to the two-argument constructor.
			throw new RemoteAccessException(context.getString(R.string.please_check_network));
		} catch (IOException ex) {
			SuleLog.i("IOException", ex.getMessage());
			throw new RemoteAccessException(context.getString(R.string.please_check_network));
		} catch (JSONException ex) {
			SuleLog.i("JSONException", ex.getMessage());
			throw new RemoteAccessException(context.getString(R.string.please_check_network));
		}
	}
	
	
	public void sendCheckedNumbers(Bundle numbers,String username) 
			throws RemoteAccessException {
		try {
			SuleLog.v("NetworkCommunication","http://chat-api.example:8082/account/?action=sent_sms");
			HttpPost post = new HttpPost("http://chat-api.example:8082/account/?action=sent_sms");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			StringBuffer status = new StringBuffer("");
			boolean success;
			parms.add(new BasicNameValuePair("user_name", String.valueOf(username == null ? "" : username)));
			
			// Only the Bundle's keys are sent, one "phones" entry each; the values are ignored.
			for(String phonenumber : numbers.keySet()){
				parms.add(new BasicNameValuePair("phones", String.valueOf(phonenumber == null ? "" : phonenumber)));
			}
			
			post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				String result = EntityUtils.toString(resp.getEntity());
				SuleLog.v("Result", result);
			}
			status.append("checked phonenumber send status ").append(success)
					.append(" \n");
			SuleLog.v("checked phonenumber send status",
					status.toString());
		} catch (UnsupportedEncodingException ex) {
			SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
			throw new RemoteAccessException("checked phonenumber send failure "+ex.getMessage());
		} catch (IOException ex) {
			SuleLog.v(LOG_TAG, "IOException", ex);
			throw new RemoteAccessException("checked phonenumber send failure "+ex.getMessage());
		}
	}
	
	/**
	 * The phone is sent as "user_name" and the device id as "sim_code".
	 */
	public void resetPassword(String phone,String device_id) throws RemoteAccessException {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", phone));
		params.add(new BasicNameValuePair("sim_code", device_id));
		this.requestServerHandler(
				"http://chat-api.example:8082/account/?action=resetpwd",
				params);
	}

	/**
	 * Same contract as search: an empty list on any failure, otherwise one contact. The phone
	 * number travels under the "user_name" key.
	 */
	public List<Contact> searchByTelephone(String telephone) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", telephone));
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			JSONObject user_node = this.requestServerHandler("http://chat-api.example:8082/account/?action=search_phone", params).getJSONObject("user");
			Contact contact = new Contact();
			contact.setEmail(user_node.getString("email"));
			contact.setNickName(user_node.getString("displayname"));
			contact.setPhone(StringUtil.formatPhoneNumber(user_node.getString("phone")));
			contact.setUsername(user_node.getString("user_name"));
			contact.setNet(true);
			SuleLog.v("add contact",contact.toString());
			contacts.add(contact);
		} catch (JSONException e) {
		} catch (RemoteAccessException e) {
		}
		return contacts;
	}
	
	public List<Contact> searchContactsByNames(Set<String> names, String current_user_name) {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("user_name", current_user_name));
		// The key "contact" is repeated once per name. Since names is a Set, no name is sent
		// twice.
		for(String name : names){
			params.add(new BasicNameValuePair("contact", name));
		}
		List<Contact> contacts = new ArrayList<Contact>();
		// One malformed entry stops parsing. Contacts read before it are still returned, and any
		// server or network error yields an empty list.
		try {
			JSONArray users_node = this.requestServerHandler("http://chat-api.example:8082/account/?action=getcontacts", params).getJSONArray("contacts");
			int users_count = users_node.length();
			if(users_count>=1){
				for(int i=0;i<users_count;i++){
					JSONObject user_node = users_node.getJSONObject(i);
					Contact contact = new Contact();
					contact.setEmail(user_node.getString("email"));
					contact.setNickName(user_node.getString("displayname"));
					contact.setPhone(StringUtil.formatPhoneNumber(user_node.getString("phone")));
					contact.setUsername(user_node.getString("user_name"));
					contact.setNet(true);
					SuleLog.v("get contact",contact.toString());
					contacts.add(contact);
				}
			}
			
		} catch (JSONException e) {
		} catch (RemoteAccessException e) {
		}
		return contacts;
	}

	/**
	 * A null or empty list sends nothing. Every failure is only logged, so this method never
	 * reports an error to the caller.
	 */
	public void convertContacts(List<Contact> contacts,String userid) throws RemoteAccessException{
		if(contacts ==null || contacts.isEmpty()){
			return;
		}
		try {
			SuleLog.v("NetworkCommunication","http://chat-api.example:8082/synchronous/?action=convert");
			HttpPost post = new HttpPost("http://chat-api.example:8082/synchronous/?action=convert");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			StringBuffer status = new StringBuffer("");
			boolean success;
			parms.add(new BasicNameValuePair("uid", userid));
			// Three keys per contact in fixed order ("user_id", "nick_name", "isNet"), with null
			// names sent as empty strings.
			for(Contact contact : contacts){
				parms.add(new BasicNameValuePair("user_id", String.valueOf(contact.getUsername() == null ? "" : contact.getUsername())));
				parms.add(new BasicNameValuePair("nick_name", String.valueOf(contact.getNickName() == null ? "" : contact.getNickName())));
				parms.add(new BasicNameValuePair("isNet", String.valueOf(contact.isNet())));
			}
			post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				String result = EntityUtils.toString(resp.getEntity());
				SuleLog.v("Result", result);
			}
			status.append("convert contact status ").append(success)
					.append(" \n");
			SuleLog.v("cstatus ",status.toString());
		} catch (UnsupportedEncodingException ex) {
			SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
		} catch (IOException ex) {
			SuleLog.v(LOG_TAG, "IOException", ex);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Encoding and I/O failures are rethrown as RemoteAccessException. Any other exception is only
	 * printed.
	 */
	public void sychronousContact(String userid,String phone) throws RemoteAccessException{
		try {
			SuleLog.v("NetworkCommunication","http://chat-api.example:8082/synchronous/?action=synch");
			HttpPost post = new HttpPost("http://chat-api.example:8082/synchronous/?action=synch");
			ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
			StringBuffer status = new StringBuffer("");
			boolean success;
			parms.add(new BasicNameValuePair("uid", userid));
			parms.add(new BasicNameValuePair("phone", phone));
			post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
			HttpResponse resp = getHttpClient().execute(post);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				String result = EntityUtils.toString(resp.getEntity());
				SuleLog.v("Result", result);
			}
			status.append("sychronous contact status ").append(success)
					.append(" \n");
			SuleLog.v("cstatus ",status.toString());
		} catch (UnsupportedEncodingException ex) {
			SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
			throw new RemoteAccessException("sychronous contact failure "+ex.getMessage());
		} catch (IOException ex) {
			SuleLog.v(LOG_TAG, "IOException", ex);
			throw new RemoteAccessException("sychronous contact failure "+ex.getMessage());
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns at once. The request runs on an AsyncTask, so the list is iterated later on a
	 * background thread and should not be changed by the caller meanwhile. Failures are only
	 * logged.
	 */
	public void sendContactBook(final List<Contact> books,final String my) throws RemoteAccessException {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SuleLog.v("NetworkCommunication","http://chat-api.example:8082/contact/");
					HttpPost post = new HttpPost("http://chat-api.example:8082/contact/");
					ArrayList<BasicNameValuePair> parms = new ArrayList<BasicNameValuePair>();
					StringBuffer status = new StringBuffer("");
					boolean success;
					// Unlike sendAddressBook, the flags here are fixed to "recommend" and
					// "r_sent".
					parms.add(new BasicNameValuePair("sent", String.valueOf("recommend")));
					parms.add(new BasicNameValuePair("r_sent", String.valueOf("r_sent")));
					for(Contact book : books){
						parms.add(new BasicNameValuePair("s", my));
						String dis_name = book.getNickName();
						parms.add(new BasicNameValuePair("_displayname", String.valueOf(dis_name == null ? "" : dis_name)));
						String phones = book.getPhone();
						parms.add(new BasicNameValuePair("_phones", String.valueOf(phones == null ? "" : phones)));
						String emails = book.getEmail();
						parms.add(new BasicNameValuePair("_emails", String.valueOf(emails == null ? "" : emails)));
						// Contact carries no address here, so "_addresses" is always sent empty.
						String addresses = null;
						parms.add(new BasicNameValuePair("_addresses", String.valueOf(addresses == null ? "" : addresses)));
					}
					
					post.setEntity(new UrlEncodedFormEntity(parms, "UTF-8"));
					HttpResponse resp = getHttpClient().execute(post);
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						success = true;
					} else {
						success = false;
					}
					if (success) {
						String result = EntityUtils.toString(resp.getEntity());
						SuleLog.v("Result", result);
					}
					status.append("addressbooks send status ").append(success)
							.append(" \n");
					SuleLog.v("contact book send status", status.toString());
				} catch (UnsupportedEncodingException ex) {
					SuleLog.v(LOG_TAG, "UnsupportedEncodingException", ex);
				} catch (IOException ex) {
					SuleLog.v(LOG_TAG, "IOException", ex);
				}
				return null;
			}}.execute();
	}
}
