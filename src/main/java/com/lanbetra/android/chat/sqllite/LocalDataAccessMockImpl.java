/*
 * Answers LocalDataAccess calls without touching any storage. Write-style methods at most log a
 * verbose line through SuleLog, and read-style methods return fixed lists, null, false, true or 0.
 * The class has no instance state, so calls need no particular order and nothing written can be
 * read back. getHistoryList and getFriends are the only methods that build data, and they build it
 * fresh in memory on each call. The class is abstract, so it is used only through a subclass.
 */
package com.lanbetra.android.chat.sqllite;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class LocalDataAccessMockImpl implements LocalDataAccess {
	private static final String LOG_TAG = "LocalDataAccessMockImpl";

	/**
	 * Logs success but returns null, so callers get no stored message or id back.
	 */
	public Message storeHistory(Message e) {
		SuleLog.v(LOG_TAG, "store message success");
		return null;
	}

	/**
	 * Returns false and changes no contact.
	 */
	@Override
	public boolean updateRecentContact(String myUsername, Contact ct,
                                       Message m) {
		return false;
	}

	/**
	 * Returns three messages whatever count and sender are, all with username as sender and
	 * addressed to joe, ryan and barry in that order.
	 */
	public List<Message> getHistoryList(String username, String sender, int count) {
		List<Message> result = new ArrayList<Message>();
		Message e = new Message();
		e.setSender(username);
		// nextInt(2000) gives 0 to 1999, so the text looks like "test message1234" and differs
		// between calls.
		e.setMessage("test message" + new Random().nextInt(2000));
		e.setReceiver("joe");
		// The entry added is e.copy(), and e itself is reused and overwritten for the next entry.
		result.add(e.copy());
		e.setMessage("test message" + new Random().nextInt(2000));
		e.setReceiver("ryan");
		result.add(e.copy());
		e.setMessage("test message" + new Random().nextInt(2000));
		e.setReceiver("barry");
		result.add(e.copy());
		return result;
	}

	/**
	 * Only logs the id and the target status; nothing is updated.
	 */
	public void updateMessageStatus(long messageId, Message.Status status) {
		SuleLog.v(LOG_TAG, "update message :" + messageId + " success to "
				+ status);
	}

	public void storeSession(Session session) {
		SuleLog.v(LOG_TAG, "store session success");
	}

	/**
	 * No session is ever returned, so callers must handle null.
	 */
	public Session getSession() {
		return null;
	}

	/**
	 * Reports success without storing anything, so a caller such as GetCallLog2 sees every friend
	 * as stored.
	 */
	public boolean storeFriend(AppFactory af, Contact friend, boolean isStore) {
		SuleLog.v(LOG_TAG, "store friend success");
		return true;
	}

	/**
	 * Returns three fixed contacts, ryan, joe and barry, with user ids "1", "2" and "3";
	 * myUsername is not used.
	 */
	public List<Contact> getFriends(String myUsername) {
		List<Contact> result = new ArrayList<Contact>();
		Contact c = new Contact();
		c.setUsername("ryan");
		c.setPassword("123456");
		c.setEmail("ryan@gmail.com");
		c.setNickName("Ryan");
		c.setUserId("1");
		result.add(c);

		// A new Contact is created for each entry, so the entry already added is not overwritten.
		c = new Contact();
		c.setUsername("joe");
		c.setPassword("123456");
		c.setEmail("joe@gmail.com");
		c.setNickName("JOE");
		c.setUserId("2");
		result.add(c);

		c = new Contact();
		c.setUsername("barry");
		c.setPassword("123456");
		c.setEmail("barry@gmail.com");
		c.setNickName("Barry");
		c.setUserId("3");
		result.add(c);
		return result;
	}

	public boolean removeRecentContact(String userId, String contactUser) {
		return true;
	}

	public boolean removeFriendContact(String userId, String contactUser) {
		return true;
	}

	/**
	 * Every pair counts as friends here.
	 */
	public boolean isFriend(String userId, String contactUser) {
		return true;
	}

	public List<Contact> searchFriendsByName(String userId, String searchStr) {
		return null;
	}

	@Override
	public void clearDatabase() {
	}

	/**
	 * The paged reads return null rather than an empty list, so callers iterating the result must
	 * check for null.
	 */
	@Override
	public List<ConversationData> getRecentContactData(String myUsername,
			int from, int eachLoad) {
		return null;
	}

	@Override
	public int getRecentContactDataCount(String myUsername) {
		// A count of 0 goes with the null page above.
		return 0;
	}

	@Override
	public void updateMessageStatus(String sender, String receiver,
                                    long createTime, Message.Status status) {
	}

	@Override
	public boolean deleteMessageById(int messageId) {
		return false;
	}

	@Override
	public List<Contact> getFriends(String myUsername, int from, int eachLoad) {
		return null;
	}

	@Override
	public int getFriendsCount(String myUsername) {
		return 0;
	}

	@Override
	public List<Contact> getFriendListOrderByRecentContact(String username) {
		return null;
	}

	@Override
	public void updateMessageStatus(String sender, String receiver,
                                    Message.Status msgStatus) {
	}

	@Override
	public List<Message> getUnsuccessfullySentMessage(String sender,
                                                      String receiver, long create_time) {
		return null;
	}

	@Override
	public Message getMessage(String sender, String receiver, long create_time) {
		return null;
	}

	@Override
	public void updateConversationStatus(String username, String target,
                                         Message.Status status) {
	}

	@Override
	public void updateRecentContact(String myuser, String username, Message e) {
	}

	@Override
	public void upgradeContactTableForV1(String user) {
	}

	@Override
	public Set<String> getUnsuccessfullySentMessageReceivers(String sender) {
		return null;
	}

	@Override
	public Set<String> getContactsNames() {
		return null;
	}

	@Override
	public void updateFriendToSystemUser(String username, String system_username) {
		
	}

	@Override
	public Contact findFriend(String user, String e164) {
		return null;
	}

	@Override
	public void mergeFriendData(String user, Contact contact) {
	}

	/**
	 * Reports every table as missing.
	 */
	@Override
	public boolean isTableExists(String table_name) {
		return false;
	}

	@Override
	public boolean checkIfFirstSMSMessage(String username, String sendernumber) {
		return false;
	}

	@Override
	public Map<String, String> getNotInvitedFriendFromLocalDB(String username) {
		return null;
	}

	/**
	 * No phone number is reported as a member.
	 */
	@Override
	public boolean isSuleMember(String phoneNumbers) {
		return false;
	}

	@Override
	public void updateContactsToMyFriend(String username) {
	}

	@Override
	public void storeMockFriend(List<Contact> mockData, Session session) {
	}

	@Override
	public List<Contact> getUnSignedContacts(String user, String defaultSign) {
		return null;
	}

	@Override
	public void updateContctSignAndNickname(String username, String sign,
                                            String nickname, boolean isNet, Session session) {
	}

	@Override
	public List<Contact> searchContactByGroup(String groupName, String key,
                                              Session session) {
		return null;
	}

}
