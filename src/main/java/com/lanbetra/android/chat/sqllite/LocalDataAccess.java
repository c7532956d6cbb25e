/*
 * Application-facing access to locally stored chat data: the session, message history and
 * statuses, contacts, and recent conversation entries. LocalDataAccessImpl implements it on top of
 * Dao and adds checks that span several tables, such as saving a friend only when it is not
 * already stored.
 */
package com.lanbetra.android.chat.sqllite;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Session;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LocalDataAccess
{
    boolean isTableExists(String table_name);

    /**
     * Returns the same message object with its id set from the inserted row.
     */
    Message storeHistory(Message message);
    
    void updateMessageContent(Message message);

    /**
     * Returns true only when a non-SMS message came from a stored contact that is not net but is a
     * telephone user, so that contact's data was merged.
     */
    boolean updateRecentContact(String user, Contact contact, Message message);

    List<Message> getHistoryList(String sender, String receiver, int limit);

    void updateMessageStatus(long id, Status status);
    
    public void updateMessageStatus(String sender, String receiver, long createTime, Status status);

    void storeSession(Session session);

    Session getSession();

    /**
     * Returns true when a new contact with a phone is saved, or when an existing contact becomes a
     * system user.
     */
    boolean storeFriend(AppFactory factory, Contact contact,
            boolean invite);

    List<Contact> getFriends(String userId);

    List<Contact> getFriends(String userId, int offset, int rows);

    int getFriendsCount(String userId);

    /**
     * True only if a recent entry was removed; its message history is then removed as well.
     */
    boolean removeRecentContact(String sender, String username);

    boolean removeFriendContact(String sender, String username);

    boolean isFriend(String sender, String realAccount);

    List<Contact> searchFriendsByName(String username, String name);

    void updateMessageStatus(String sender, String receiver, Status status);

    /**
     * Returns the messages in status S up to maxTime.
     */
    List<Message> getUnsuccessfullySentMessage(String sender,
            String receiver, long maxTime);

    Message getMessage(String sender, String receiver, long createTime);

    Set<String> getUnsuccessfullySentMessageReceivers(String user);

    void updateFriendToSystemUser(String user, String username);

    Contact findFriend(String sender, String realAccount);

    void mergeFriendData(String user, Contact contact);

    boolean checkIfFirstSMSMessage(String sender, String receiver);

    void clearDatabase();

    List<ConversationData> getRecentContactData(String username, int start,
            int limit);

    int getRecentContactDataCount(String username);

    boolean deleteMessageById(int messageId);

    List<Contact> getFriendListOrderByRecentContact(String username);

    void updateConversationStatus(String user, String username, Status status);

    void updateRecentContact(String user, String username, Message message);

    void upgradeContactTableForV1(String username);

    Set<String> getContactsNames();

    /**
     * Maps each not-invited contact's username to its nickname.
     */
    Map<String, String> getNotInvitedFriendFromLocalDB(String user);
    
    boolean isSuleMember(String sender);

    void updateContactsToMyFriend(String user);

    /**
     * Saves each listed contact that is not already stored under the session user or under its own
     * userId.
     */
    void storeMockFriend(List<Contact> ret, Session session);

    List<Contact> getUnSignedContacts(String username, String defaultSign);

    /**
     * Updates a stored contact's sign and nickname, or creates the contact if none exists;
     * failures are swallowed.
     */
    void updateContctSignAndNickname(String username, String sign, String nickname, boolean isNet, Session session);

    /**
     * An empty group name searches all friends by name instead of one group.
     */
    List<Contact> searchContactByGroup(String contactGroupName ,String contactName, Session session);
}
