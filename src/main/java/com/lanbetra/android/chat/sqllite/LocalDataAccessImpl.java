/*
 * Implements LocalDataAccess as a layer over a Dao, adding logic that spans several tables. It
 * writes the new id back into stored messages and inserts or updates recent conversation entries.
 * Friend storage fills in missing details and can upload the contact book, and removing a
 * conversation also removes its history. Most methods simply forward to the Dao. GetIns lazily
 * builds one shared instance over a DaoImpl.
 */
package com.lanbetra.android.chat.sqllite;

import android.content.Context;
import android.text.TextUtils;

import com.lanbetra.R;
import com.lanbetra.android.chat.SuleApplication;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Message.Type;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalDataAccessImpl implements LocalDataAccess {

	/**
	 * Backend for every call, set once in the constructor.
	 */
	private Dao dao;

	/**
	 * Shared instance from GetIns; the public constructor can still build separate instances over
	 * another Dao.
	 */
	private static LocalDataAccessImpl instance;

	public LocalDataAccessImpl(Dao dao) {
		this.dao = dao;
	}

	/**
	 * Returns null when called with a null context before any instance exists; once an instance
	 * exists, the context is ignored.
	 */
	public static LocalDataAccess GetIns(Context context) {
		if (instance == null && context != null) {
			instance = new LocalDataAccessImpl(new DaoImpl(context));
		}
		return instance;
	}

	@Override
	public Message storeHistory(Message message) {
		Long id = dao.save(message);
		// The row id returned by save is narrowed to int for Message.setId.
		message.setId(id.intValue());
		return message;
	}

	@Override
	public boolean updateRecentContact(String user, Contact contact, Message message) {
		boolean isNewMessageRefreshed = false;
		// The stored friend is looked up by realAccount, while the conversation row below is keyed
		// by contact.getUsername().
		Contact friend = findFriend(user, contact.getRealAccount());
		
		if (!message.isSMS()) {
			// Only non-SMS messages qualify: a stored friend that is not net but is a telephone
			// user gets the incoming contact's data merged, and the method then returns true.
			if (friend != null && !friend.isNet() && friend.isTelephoneUser()) {
				mergeFriendData(user, contact);
				isNewMessageRefreshed = true;
			}
		}

		// A stored nickname replaces the one carried by the incoming contact, which is changed in
		// place.
		if (friend != null && !TextUtils.isEmpty(friend.getNickName())) {
			contact.setNickName(friend.getNickName());
		}
		ConversationData db = dao.findRecentContact(user, contact.getUsername());
		ConversationData data = new ConversationData();
		data.setUser(user);
		data.setUsername(contact.getUsername());
		data.setNickName(contact.getNickName());

		// Messages of type F show the R.string.image_message text instead of their body.
		if (Type.F.equals(message.getType())) {
			data.setMessage(SuleApplication.getContext().getString(R.string.image_message));
		} else {
			data.setMessage(message.getMessage());
		}
		data.setSender(message.getSender());
		// Status becomes R when the message is already R or message.isMine(user) holds, otherwise
		// D; e.g. an incoming message in status D stays D, and the user's own message becomes R.
		if (Status.R.equals(message.getStatus()) || message.isMine(user)) {
			data.setStatus(Status.R);
		} else if (!message.isMine(user)) {
			data.setStatus(Status.D);
		}
		data.setTime(message.getRealTime(user));
		// Insert or update: with no existing row for this user and username the entry is saved,
		// otherwise it is updated.
		if (db == null) {
			SuleLog.v("updateRecentContact", "save new:" + data);
			dao.save(data);
		} else {
			SuleLog.v("updateRecentContact", "update:" + data);
			dao.update(data);
		}
		return isNewMessageRefreshed;
	}

	@Override
	public List<Message> getHistoryList(String sender, String receiver, int limit) {
		return dao.findHistoryList(sender, receiver, limit);
	}

	@Override
	public void updateMessageStatus(long id, Status status) {
		dao.updateMessageStatus(id, status);
	}
	
	@Override
    public void updateMessageStatus(String sender, String receiver, long createTime, Status status) {
        dao.updateMessageStatus(sender, receiver, createTime, status);
    }

	@Override
	public void storeSession(Session session) {
		// Update first, and insert only when no row changed, so the first session is saved and
		// later ones overwrite it.
		if (dao.update(session) == 0) {
			dao.save(session);
		}
	}

	@Override
	public Session getSession() {
		return dao.findSession();
	}

	@Override
	public boolean storeFriend(AppFactory factory, Contact contact, boolean isRequestNickName) {
		boolean isNewFriendAdded = false;
		String user = factory.getSession().getUsername();
		// The check matches on realAccount, while saving and the upgrade below use the contact's
		// username.
		Contact temp = findFriend(user, contact.getRealAccount());
		if (temp == null) {
			contact.setUserId(user);
			// Contacts marked isMiss get phone and net filled from
			// AndroidUtil.fetchNewFriendInformation using the root context.
			if (contact.isMiss()) {
				contact.setPhone((String) AndroidUtil.fetchNewFriendInformation(factory.getRootContext(), contact.getUsername(), "phone", String.class));
				contact.setNet((Boolean) AndroidUtil.fetchNewFriendInformation(factory.getRootContext(), contact.getUsername(), "net", Boolean.class));
			}
			// A contact without a phone is not saved, and the method returns false.
			if (!TextUtils.isEmpty(contact.getPhone())) {
				dao.save(contact);
				isNewFriendAdded = true;
				// The nicknames are converted to pinyin, then this one contact is sent with the
				// session's phone. A RemoteAccessException is only printed; it does not undo the
				// save or change the result.
				if (isRequestNickName) {
					PresenterUtil.convertContactNicknameToPinyin(factory);
					List<Contact> contactsBook = new ArrayList<Contact>();
					contactsBook.add(contact);
					try {
						factory.getSuleServer().sendContactBook(contactsBook, factory.getSession().getPhone());
					} catch (RemoteAccessException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// An existing contact is upgraded only when it was not net and the incoming one is
			// net; only that case returns true.
			if (!temp.isNet() && contact.isNet()) {
				updateFriendToSystemUser(user, contact.getUsername());
				isNewFriendAdded = true;
			}
		}
		return isNewFriendAdded;
	}

	@Override
	public List<Contact> getFriends(String userId) {
		return dao.findFriends(userId);
	}

	@Override
	public List<Contact> getFriends(String userId, int offset, int rows) {
		return dao.findFriends(userId, offset, rows);
	}

	@Override
	public int getFriendsCount(String userId) {
		return dao.getFriendsCount(userId);
	}

	@Override
	public boolean removeRecentContact(String sender, String username) {
		boolean isRemoveRecentContactSuccessful = false;
		// History is removed only when a recent entry existed, and the result depends only on that
		// conversation removal.
		if (dao.removeRecentContact(sender, username) > 0) {
			isRemoveRecentContactSuccessful = true;
		}
		if (isRemoveRecentContactSuccessful) {
			dao.removeHistoryMessage(sender, username);
			return true;
		}
		return false;
	}

	@Override
	public boolean removeFriendContact(String sender, String username) {
		return dao.removeFriend(sender, username) > 0;
	}

	@Override
	public boolean isFriend(String sender, String realAccount) {
		Contact contact = dao.findFriend(sender, realAccount);
		// Any stored contact counts, whatever its net state.
		if (contact != null) {
			return true;
		}
		return false;
	}

	@Override
	public List<Contact> searchFriendsByName(String username, String name) {
		return dao.searchFriendsByName(username, name);
	}

	@Override
	public void updateMessageStatus(String sender, String receiver, Status status) {
		// Forwards to dao.updateConversationStatus, so it changes the conversation entry's status
		// exactly as updateConversationStatus below does.
		dao.updateConversationStatus(sender, receiver, status);
	}

	@Override
	public List<Message> getUnsuccessfullySentMessage(String sender, String receiver, long maxTime) {
		return dao.findMessageByStatus(sender, receiver, Status.S, maxTime);
	}

	@Override
	public Message getMessage(String sender, String receiver, long createTime) {
		return dao.findMessage(sender, receiver, createTime);
	}

	@Override
	public Set<String> getUnsuccessfullySentMessageReceivers(String user) {
		return dao.findUnsuccessfullySentMessageReceivers(user, Status.S);
	}

	@Override
	public void updateFriendToSystemUser(String user, String username) {
		dao.updateFriendToSystemUser(user, username);
	}

	@Override
	public Contact findFriend(String sender, String realAccount) {
		return dao.findFriend(sender, realAccount);
	}

	@Override
	public void mergeFriendData(String user, Contact contact) {
		dao.mergeFriendData(user, contact);
	}

	@Override
	public boolean checkIfFirstSMSMessage(String sender, String receiver) {
		return dao.checkIfFirstSMSMessage(sender, receiver);
	}

	@Override
	public void clearDatabase() {
		dao.clear();
	}

	@Override
	public List<ConversationData> getRecentContactData(String username, int start, int limit) {
		return dao.getRecentContactData(username, start, limit);
	}

	@Override
	public int getRecentContactDataCount(String username) {
		return dao.getRecentContactDataCount(username);
	}

	@Override
	public boolean deleteMessageById(int messageId) {
		// Succeeds only when exactly one row was deleted; 0 or more rows gives false.
		return dao.deleteMessageById(messageId) == 1;
	}

	@Override
	public List<Contact> getFriendListOrderByRecentContact(String username) {
		return dao.getFriendListOrderByRencentContact(username);
	}

	@Override
	public void updateConversationStatus(String user, String username, Status status) {
		dao.updateConversationStatus(user, username, status);
	}

	@Override
	public void updateRecentContact(String user, String username, Message message) {
		// Forwards to the message overload of dao.updateConversationStatus.
		dao.updateConversationStatus(user, username, message);
	}

	@Override
	public void upgradeContactTableForV1(String username) {
		dao.upgradeContactTableForV1(username);
	}

	@Override
	public Set<String> getContactsNames() {
		return dao.getContactsNames();
	}
	
	@Override
    public boolean isTableExists(String table_name) {
        return dao.isTableExists(table_name);
    }

	@Override
	public Map<String, String> getNotInvitedFriendFromLocalDB(String user) {
	    List<Contact> contacts = dao.getNotInvitedFriendFromLocalDB(user);
	    HashMap<String, String> contactsMap = new HashMap<String, String>();
	    // A null or empty list gives an empty map; duplicate usernames keep the last nickname.
	    if (contacts == null || contacts.isEmpty()) {
	        return contactsMap;
	    } 
	    
	    for (int i = 0; i < contacts.size(); i++){
	        Contact contact = contacts.get(i);
	        contactsMap.put(contact.getUsername(), contact.getNickName());
	    }
	    
	    return contactsMap;
	}
	
	@Override
	public boolean isSuleMember(String sender) {
	    return dao.isSuleMember(sender);
	}

	@Override
	public void updateContactsToMyFriend(String user) {
		dao.updateContactsToMyFriend(user);		
	}
	
	@Override
	public void storeMockFriend(List<Contact> contacts, Session session){
		int length = contacts.size();
		for (int i = 0 ; i < length ; i++){
			Contact contact = contacts.get(i);
			// isFriend looks up by realAccount and is given the username here, once under the
			// session user and once under the contact's own userId; the contact is saved only if
			// neither finds a match.
			if(!isFriend(session.getUsername(), contact.getUsername()) && !isFriend(contact.getUserId(), contact.getUsername())){
				dao.save(contact);
			}
		}
	}

	@Override
	public List<Contact> getUnSignedContacts(String username, String defaultSign) {
		return dao.getUnSignedContacts(username, defaultSign);
	}

	@Override
	public void updateContctSignAndNickname(String username, String sign, String nickname, boolean isNet, Session session) {
		try{
			// The username is passed as the realAccount argument of findFriend.
			Contact contact = dao.findFriend(session.getUsername(), username);
			if(contact != null){
				dao.updateContctSignAndNickname(session.getUsername(), username, sign, nickname);
			}else{
				// A contact not found is created with a fixed email, an empty password, and its
				// phone set to the username.
				Contact contact1 = new Contact();
				contact1.setEmail("mock@gmail.com");
				contact1.setNet(isNet);
				contact1.setNickName(nickname);
				contact1.setPassword("");
				contact1.setPhone(username);
				contact1.setSign(sign);
				contact1.setUserId(session.getUsername());
				contact1.setUsername(username);
				dao.save(contact1);
			}
		}catch(Exception e){
			//update contact sign and nickname failed
		}
		
		
	}

	@Override
	public List<Contact> searchContactByGroup(String contactGroupName,
			String contactName, Session session) {
		List<Contact> searchResult = null;
		// A null or empty group name searches all of the session user's friends by name. Otherwise
		// searchContactByGroupName is used, which takes the search text before the group name.
		if(TextUtils.isEmpty(contactGroupName)){
			searchResult = dao.searchFriendsByName(session.getUsername(), contactName);
		}else{
			searchResult = dao.searchContactByGroupName(session.getUsername(), contactName, contactGroupName);
		}
		return searchResult;
	}

	@Override
    public void updateMessageContent(Message message) {
        // Uses the generic Dao.update with the message as its Domain, so the columns written are
        // those in the message's getDBData.
        dao.update(message);
    }
}
