/*
 * Holds one process-wide set of app services and presenters, built around an Android context.
 * initFactory creates the single instance on the first call that passes a non-null context. The
 * constructor opens local storage and then restores the saved session, or starts an empty one.
 * Most getters build their object on first use and return that same object afterwards; presenters
 * receive the factory itself, which gives them the same event bus, session and storage. clear
 * tears this down: it unregisters the network receivers, finishes the screens of several
 * presenters and drops the static instance, so the next initFactory starts over.
 */
package com.lanbetra.android.chat.factory;

import android.content.Context;

import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.mvp.EventBusImpl;
import com.lanbetra.android.chat.net.Config;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.c2dm.HttpClientRemoteAccess;
import com.lanbetra.android.chat.net.jabber.JabberRemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;
import com.lanbetra.android.chat.net.suleserver.SuleServerRemoteAccess;
import com.lanbetra.android.chat.presenter.AddNewContactPresenter;
import com.lanbetra.android.chat.presenter.AddNewContactPresenterImpl;
import com.lanbetra.android.chat.presenter.ComposePresenter;
import com.lanbetra.android.chat.presenter.ComposePresenterImpl;
import com.lanbetra.android.chat.presenter.ContactListPresenter;
import com.lanbetra.android.chat.presenter.ContactListPresenterImpl;
import com.lanbetra.android.chat.presenter.ContactsChooseDialogPresenter;
import com.lanbetra.android.chat.presenter.ContactsChooseDialogPresenterImpl;
import com.lanbetra.android.chat.presenter.InviteFriendPresenter;
import com.lanbetra.android.chat.presenter.InviteFriendPresenterImpl;
import com.lanbetra.android.chat.presenter.LoginPresenter;
import com.lanbetra.android.chat.presenter.LoginPresenterImpl;
import com.lanbetra.android.chat.presenter.PrivateChatPresenter;
import com.lanbetra.android.chat.presenter.PrivateChatPresenterImpl;
import com.lanbetra.android.chat.presenter.RecentContactPresenter;
import com.lanbetra.android.chat.presenter.RecentContactPresenterImpl;
import com.lanbetra.android.chat.presenter.RegisterPresenter;
import com.lanbetra.android.chat.presenter.RegisterPresenterImpl;
import com.lanbetra.android.chat.presenter.SearchContactPresenter;
import com.lanbetra.android.chat.presenter.SearchContactPresenterImpl;
import com.lanbetra.android.chat.presenter.SearchLocalContactPresenter;
import com.lanbetra.android.chat.presenter.SearchLocalContactPresenterImpl;
import com.lanbetra.android.chat.presenter.SearchResultPresenter;
import com.lanbetra.android.chat.presenter.SearchResultPresenterImpl;
import com.lanbetra.android.chat.presenter.SendSmsMessageManager;
import com.lanbetra.android.chat.presenter.SendSmsMessageManagerImpl;
import com.lanbetra.android.chat.presenter.SettingPresenter;
import com.lanbetra.android.chat.presenter.SettingPresenterImpl;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;
import com.lanbetra.android.chat.sqllite.LocalDataAccessImpl;

public class AppFactoryImpl implements AppFactory{

	/**
	 * The instance returned by initFactory. It is null until the first call with a context, and
	 * null again after clear.
	 */
	private static AppFactoryImpl factory;
	/**
	 * Created with the factory and never replaced, so every remote link and presenter built by
	 * this instance shares one bus.
	 */
	private final EventBus eventBus = new EventBusImpl();
	/**
	 * The context given to initFactory. Storage, the remote links and their broadcast receiver
	 * registrations all use it.
	 */
	private Context context;
	private LocalDataAccess localDataAccess;
	private Session session;
	private RemoteAccess remoteAccess;
	private JabberVoipAccess voipRemoteAccess;
	private LoginPresenter loginPresenter;
	private ContactsChooseDialogPresenter contactsChooseDialogPresenter;
	private RegisterPresenter registerPresenter;
	private RecentContactPresenter recentContactPresenter;
	private SearchContactPresenter searchContactPresenter;
	private SearchLocalContactPresenter searchLocalContactPresenter;
	private PrivateChatPresenter privateChatPresenter;
	private SearchResultPresenter searchResultPresenter;
	private SettingPresenter settingPresenter;
	private ContactListPresenter contactListPresenter;
	private AddNewContactPresenter addNewContactPresenter;
	private SuleServerRemoteAccess suleServer;
	private ComposePresenter composePresenter;
	private SendSmsMessageManager sendSmsMessageManager;
	private InviteFriendPresenter inviteFriendPresenter;
	
	private AppFactoryImpl(Context root){
		this.context = root;
		// Storage must be obtained first, because the session is read from it two steps later.
		this.localDataAccess = LocalDataAccessImpl.GetIns(root);
		
		try {
			// Waits half a second before reading the session. An interruption only ends the wait
			// early, and the exception is swallowed.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
		this.session = localDataAccess.getSession();
		// When storage returns no session, a blank Session is used instead, so getSession does not
		// return null before clear.
		if(null == this.session){
			this.session = new Session();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. A later call ignores
	 * its argument and returns the existing factory. A call with null before any instance exists
	 * returns null.
	 */
	public static synchronized AppFactory initFactory(Context earliest){
		if(null == factory && earliest != null){
			factory = new AppFactoryImpl(earliest);
		}
		return factory;
	}
	
	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	@Override
	public LocalDataAccess getLocalDataAccess() {
		return localDataAccess;
	}

	@Override
	public Session getSession() {
		return session;
	}
	
	@Override
	public SuleServerRemoteAccess getSuleServer(){
		if(null == suleServer){
			// Built from the current session and root context on the first call. clear drops this
			// reference, so a new factory builds its own.
			suleServer = new SuleServerRemoteAccess(getSession(), getRootContext());
		}
		return suleServer;
	}
	
	@Override
	public RemoteAccess getRemoteAccess() {
		if(remoteAccess == null){
			// Config.appType is read only when the link is first built: the C2DM type gets the
			// HTTP client link, and any other value gets the Jabber link. Changing Config.appType
			// afterwards does not replace a link that already exists.
			if(Config.AppTypeEnum.C2DM.equals(Config.appType)){
				remoteAccess = new HttpClientRemoteAccess(eventBus, getSession(), context);
			}else{
				remoteAccess = new JabberRemoteAccess(eventBus, getSession(), context);
			}
			// The link is registered for connectivity changes only at creation, so each link
			// instance is registered once; clear undoes this with unregisterReceiver.
			context.registerReceiver(remoteAccess, RemoteAccess.CONNECTIVITY_CHANGE_FILTER);
		}
		return remoteAccess;
	}
	
	@Override
	public JabberVoipAccess getVoipRemoteAccess(){
		if(voipRemoteAccess == null){
			// Built like the Jabber remote link, with the same bus, session and context, and
			// registered for the same connectivity filter.
			voipRemoteAccess = new JabberVoipAccess(eventBus, getSession(), context);
			context.registerReceiver(voipRemoteAccess, RemoteAccess.CONNECTIVITY_CHANGE_FILTER);
		}
		return voipRemoteAccess;
	}
	
	@Override
	public Context getRootContext() {
		return context;
	}

	@Override
	public RecentContactPresenter getRecentContactPresenter() {
		if(null == recentContactPresenter){
			recentContactPresenter = new RecentContactPresenterImpl(this);
		}
		return recentContactPresenter;
	}

	@Override
	public LoginPresenter getLoginPresenter() {
		if(null == loginPresenter){
			loginPresenter = new LoginPresenterImpl(this);
		}
		return loginPresenter;
	}

	@Override
	public RegisterPresenter getRegisterPresenter() {
		if(null == registerPresenter){
			registerPresenter = new RegisterPresenterImpl(this);
		}
		return registerPresenter;
	}

	@Override
	public PrivateChatPresenter getPrivateChatPresenter() {
		if(null == privateChatPresenter){
			privateChatPresenter =  new PrivateChatPresenterImpl(this);
		}
		return privateChatPresenter;
	}


	@Override
	public ContactListPresenter getContactListPresenter() {
		if(null == contactListPresenter){
			contactListPresenter = new ContactListPresenterImpl(this);
		}
		return contactListPresenter;
	}

	@Override
	public SearchContactPresenter getSearchContactPresenter() {
		if(null == searchContactPresenter){
			searchContactPresenter = new SearchContactPresenterImpl(this);
		}
		return searchContactPresenter;
	}

	@Override
	public SearchLocalContactPresenter getSearchLocalContactPresenter() {
		if(null == searchLocalContactPresenter){
			searchLocalContactPresenter = new SearchLocalContactPresenterImpl(this);
		}
		return searchLocalContactPresenter;
	}

	@Override
	public SearchResultPresenter getSearchResultPresenter() {
		if(null == searchResultPresenter){
			searchResultPresenter = new SearchResultPresenterImpl(this);
		}
		return searchResultPresenter;
	}

	@Override
	public SettingPresenter getSettingPresenter() {
		if(null == settingPresenter){
			settingPresenter = new SettingPresenterImpl(this);
		}
		return settingPresenter;
	}

	@Override
	public void clear() {
		session = null;
		suleServer = null;
		// The remote links were registered as receivers on the root context; the rebuilt factory
		// registers its own.
		if(remoteAccess != null){
			context.unregisterReceiver(remoteAccess);
		}
		if(voipRemoteAccess != null){
			context.unregisterReceiver(voipRemoteAccess);
		}
		
		// A presenter's activity is finished only when the presenter, its display and that
		// display's activity are all present. The presenter reference is then dropped either way.
		if(loginPresenter != null && loginPresenter.getDisplay() != null 
				&& loginPresenter.getDisplay().asActivity() != null){
			loginPresenter.getDisplay().asActivity().finish();
		}
		loginPresenter = null;
		if(registerPresenter != null && registerPresenter.getDisplay() != null 
				&& registerPresenter.getDisplay().asActivity() != null){
			registerPresenter.getDisplay().asActivity().finish();
		}
		registerPresenter = null;
		if(recentContactPresenter != null && recentContactPresenter.getDisplay() != null){
			// The recent-contact list is emptied whenever a display exists, even if that display
			// has no activity to finish.
			recentContactPresenter.getDisplay().clearItems();
			if(recentContactPresenter.getDisplay().asActivity() != null){
				recentContactPresenter.getDisplay().asActivity().finish();
			}
		}
		recentContactPresenter = null;
		
		if(privateChatPresenter != null && privateChatPresenter.getDisplay() != null 
				&& privateChatPresenter.getDisplay().asActivity() != null){
			privateChatPresenter.getDisplay().asActivity().finish();
		}
		privateChatPresenter = null;
		if(contactListPresenter != null && contactListPresenter.getDisplay() != null){
			// As with the recent contacts, the contact list is cleared before its activity, if
			// any, is finished.
			contactListPresenter.getDisplay().clearItems();
			if(contactListPresenter.getDisplay().asActivity() != null){
				contactListPresenter.getDisplay().asActivity().finish();
			}
		}
		contactListPresenter = null;
		if(addNewContactPresenter != null && addNewContactPresenter.getDisplay() != null 
				&& addNewContactPresenter.getDisplay().asActivity() != null){
			addNewContactPresenter.getDisplay().asActivity().finish();
		}
		addNewContactPresenter = null;
		// These presenters have no screen handled here and are simply dropped.
		contactsChooseDialogPresenter = null;
		composePresenter = null;
		sendSmsMessageManager = null;
		// The static reference is dropped last. After this, initFactory with a context builds a
		// new factory, which reloads the session from storage and creates a new event bus.
		AppFactoryImpl.factory = null;
	}

	@Override
	public AddNewContactPresenter getAddNewContactPresenter() {
		if(null == addNewContactPresenter){
			addNewContactPresenter = new AddNewContactPresenterImpl(this);
		}
		return addNewContactPresenter;
	}

	@Override
	public ContactsChooseDialogPresenter getContactsChooseDialogPresenter() {
		if(null == contactsChooseDialogPresenter){
			contactsChooseDialogPresenter = new ContactsChooseDialogPresenterImpl(this);
		}
		return contactsChooseDialogPresenter;
	}

	@Override
	public ComposePresenter getComposePresenter() {
		if(null == composePresenter){
			composePresenter = new ComposePresenterImpl(this);
		}
		return composePresenter;
	}

	@Override
	public SendSmsMessageManager getSendSmsMessageManager() {
		if(null == sendSmsMessageManager){
			// Unlike the presenters, this manager is built without a reference to the factory.
			sendSmsMessageManager = new SendSmsMessageManagerImpl();
		}
		return sendSmsMessageManager;
	}

	@Override
	public InviteFriendPresenter getInviteFriendPresenter() {
		if(null == inviteFriendPresenter){
			// Passes the static instance rather than this; while this object is the current
			// factory, both refer to the same object.
			inviteFriendPresenter  = new InviteFriendPresenterImpl(AppFactoryImpl.factory);
		}
		return inviteFriendPresenter;
	}
}
