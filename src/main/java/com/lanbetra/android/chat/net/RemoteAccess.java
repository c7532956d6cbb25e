/*
 * Abstract base for a connection to the chat server, built as a BroadcastReceiver so an
 * implementation can react to broadcast intents such as connectivity changes. The constructor
 * stores the event bus, session and context for subclasses; messaging, login, contact and account
 * operations are left abstract for each transport to implement.
 */
package com.lanbetra.android.chat.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;

import java.util.List;

/**
 * remote server access class.
 * It - broadcastReceiver base class
 *
 */
public abstract class RemoteAccess extends BroadcastReceiver {

	/**
	 * Protected state handed in once at construction and shared with subclasses; nothing here
	 * reassigns it.
	 */
	protected EventBus eventBus;
	protected Session session;
	protected Context context;
	/**
	 * Filter for the platform connectivity-change broadcast, shared by all instances; registering
	 * this receiver with it delivers network changes to onReceive.
	 */
	public static final IntentFilter CONNECTIVITY_CHANGE_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	protected RemoteAccess(EventBus eventBus, Session session,Context context) {
		this.eventBus = eventBus;
		this.session = session;
		this.context = context;
	}

	/**
	 * Base version reports the connection as available with no check; subclasses may override it.
	 */
	public boolean getConnectionIsAvaliable(){
		return true;
	}
	public abstract boolean getNetworkIsAvaliable();
	public abstract boolean isConnectedAndAuthed();
	public abstract boolean send(Message msg);
	public abstract void addContact(Contact contact);
	public abstract void sendNoReceipt(Message msg);
	public abstract void startReceiveMessageService();
	public abstract void sendMessageStatus(String to,int messageId,Message.Status status);
	public abstract Message sendImageMessage(Message msg);
	public abstract void login();
	public abstract void logout();
	public abstract void sendCCCIAMessage(String receiver);
	public abstract void sendCheckedNumber(Bundle data);
	/**
	 * Three overloads; only the three-flag form declares SuleConnectionException, so its callers
	 * must handle that checked exception.
	 */
	public abstract boolean checkAccountIsLogined(boolean show_login_activity,boolean back_main);
	public abstract boolean checkAccountIsLogined(boolean show_login_activity,boolean back_main,boolean showAlterFalg) throws SuleConnectionException;
	public abstract boolean checkAccountIsLogined();
	public abstract void modifyPassword(String password);
	public abstract void modifyNickName(String nickName);
	public abstract void modifyEmail(String email);
	public abstract void sendAddressBook(List<AddressBook> addressBooks);
	public abstract void search(String key);
	public abstract void disconnect();
}
