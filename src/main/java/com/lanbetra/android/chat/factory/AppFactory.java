/*
 * Declares the single access point the app uses to reach its shared services (event bus, local
 * storage, session, remote and voice links, root context) and every screen presenter. Callers get
 * all of these through this interface instead of building them. clear releases what has been
 * built.
 */
package com.lanbetra.android.chat.factory;

import android.content.Context;

import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;
import com.lanbetra.android.chat.net.suleserver.SuleServerRemoteAccess;
import com.lanbetra.android.chat.presenter.AddNewContactPresenter;
import com.lanbetra.android.chat.presenter.ComposePresenter;
import com.lanbetra.android.chat.presenter.ContactListPresenter;
import com.lanbetra.android.chat.presenter.ContactsChooseDialogPresenter;
import com.lanbetra.android.chat.presenter.InviteFriendPresenter;
import com.lanbetra.android.chat.presenter.LoginPresenter;
import com.lanbetra.android.chat.presenter.PrivateChatPresenter;
import com.lanbetra.android.chat.presenter.RecentContactPresenter;
import com.lanbetra.android.chat.presenter.RegisterPresenter;
import com.lanbetra.android.chat.presenter.SearchContactPresenter;
import com.lanbetra.android.chat.presenter.SearchLocalContactPresenter;
import com.lanbetra.android.chat.presenter.SearchResultPresenter;
import com.lanbetra.android.chat.presenter.SendSmsMessageManager;
import com.lanbetra.android.chat.presenter.SettingPresenter;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;

public interface AppFactory {

	EventBus getEventBus();
	LocalDataAccess getLocalDataAccess();
	Session getSession();
	SuleServerRemoteAccess getSuleServer();
	RemoteAccess getRemoteAccess();
	/**
	 * The voice link is typed to its Jabber class rather than to the RemoteAccess interface, so
	 * callers depend on that implementation.
	 */
	JabberVoipAccess getVoipRemoteAccess();
	Context getRootContext();
	ComposePresenter getComposePresenter();
	
	LoginPresenter getLoginPresenter();
	RegisterPresenter getRegisterPresenter();
	RecentContactPresenter getRecentContactPresenter();
	SearchContactPresenter getSearchContactPresenter();
	SearchResultPresenter getSearchResultPresenter();
	ContactsChooseDialogPresenter getContactsChooseDialogPresenter();
	SearchLocalContactPresenter getSearchLocalContactPresenter();
	PrivateChatPresenter getPrivateChatPresenter();
	SettingPresenter getSettingPresenter();
	ContactListPresenter getContactListPresenter();
	AddNewContactPresenter getAddNewContactPresenter();
	InviteFriendPresenter getInviteFriendPresenter();
	/**
	 * Returns a message manager rather than a presenter, although it sits among the presenter
	 * getters.
	 */
	SendSmsMessageManager getSendSmsMessageManager();
	/**
	 * In AppFactoryImpl this also drops the static instance, so callers must obtain a new factory
	 * through initFactory afterwards instead of reusing this one.
	 */
	void clear();
}
