/*
 * Declares the storage operations that LocalDataAccessImpl delegates to. They cover the session,
 * messages and their statuses, contacts, and recent conversation entries. Writes take this
 * package's Domain type, so each stored object supplies its own table, key and column values. Many
 * queries are scoped by the owning user's name, passed as the first argument.
 */
package com.lanbetra.android.chat.sqllite;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Session;

import java.util.List;
import java.util.Set;

public interface Dao
{
    public boolean isTableExists(String table_name);

    /**
     * LocalDataAccessImpl.storeHistory unboxes the returned id, so it must not be null when saving
     * a message.
     */
    public Long save(Domain domain);

    /**
     * Returns the number of rows changed; LocalDataAccessImpl.storeSession takes 0 to mean nothing
     * is stored yet and then calls save.
     */
    public int update(Domain domain);

    public void updateMessageStatus(long id, Status status);

    public void updateConversationStatus(String user, String username,
            Status status);

    /**
     * Used by LocalDataAccessImpl.updateRecentContact(user, username, message) to refresh a
     * conversation from a message.
     */
    public void updateConversationStatus(String username, String sender, Message message);

    public Session findSession();

    public List<Contact> findFriends(String userId);

    public List<Contact> findFriends(String userId, int offset, int rows);

    public List<Message> findHistoryList(String sender, String receiver,
            int limit);

    /**
     * LocalDataAccessImpl reports success when this returns more than 0.
     */
    public int removeFriend(String user, String username);

    public int removeHistoryMessage(String sender, String receiver);

    public List<ConversationData> getRecentContactData(String username,
            int start, int limit);

    public int getRecentContactDataCount(String username);

    public int getFriendsCount(String userId);

    public ConversationData findRecentContact(String username,
            String contactUsername);

    /**
     * A result above 0 makes LocalDataAccessImpl also call removeHistoryMessage for the same pair.
     */
    public int removeRecentContact(String user, String username);

    public List<Contact> searchFriendsByName(String username, String name);

    /**
     * LocalDataAccessImpl counts exactly 1 as success.
     */
    public int deleteMessageById(int messageId);

    public List<Contact> getFriendListOrderByRencentContact(String username);

    public Set<String> getContactsNames();

    /**
     * LocalDataAccessImpl turns the result into a username-to-nickname map, and a null or empty
     * list becomes an empty map.
     */
    public List<Contact> getNotInvitedFriendFromLocalDB(String user);

    public boolean isSuleMember(String sender);

    public Contact findFriend(String sender, String realAccount);
    
    public void updateAllMessageStatus(String sender, String receiver, Status status);

    public List<Contact> getUnSignedContacts(String username, String sign);

    public void updateContctSignAndNickname(String user, String username, String sign, String nickname);

    public void updateContactsToMyFriend(String user);

    public void updateFriendToSystemUser(String user, String username);

    public void upgradeContactTableForV1(String username);

    public void clear();

    public Message findMessage(String sender, String receiver, long createTime);

    /**
     * LocalDataAccessImpl calls this with Status.S to collect unsent messages up to maxTime.
     */
    public List<Message> findMessageByStatus(String sender, String receiver, Status status, long maxTime);

    /**
     * Called with Status.S by LocalDataAccessImpl.getUnsuccessfullySentMessageReceivers.
     */
    public Set<String> findUnsuccessfullySentMessageReceivers(String user, Status status);

    public void mergeFriendData(String user, Contact contact);

    public boolean checkIfFirstSMSMessage(String sender, String receiver);

    public List<Contact> searchContactByGroupName(String user, String searchText, String groupName);

    public void updateMessageStatus(String sender, String receiver, long createTime, Status status);
}
