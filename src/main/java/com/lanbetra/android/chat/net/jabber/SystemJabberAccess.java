/*
 * Sends system messages and registers accounts using a separate connection, logged in with the
 * system account name and password given to the constructor. sendSystemInfo connects and logs in
 * only when needed, then reuses that session. sendNotifyFriendsMessage packs a contact into a JSON
 * text and sends it through sendSystemInfo. register reconnects for account creation and
 * disconnects afterwards in every case, so the next send has to log in again. Every failure is
 * rethrown as RemoteAccessException with the cause's message appended.
 */
package com.lanbetra.android.chat.net.jabber;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 以系统账号通过jabber发送系统消息及注册jabber账号
 */
public class SystemJabberAccess {
    private final SuleXMPPConnection connection;
    private String support = "support";
    private String password = "changeme";

    public SystemJabberAccess(String support, String password) {
        this.support = support;
        this.password = password;
        // JabberUtil.getConnection receives null here instead of a Context.
        this.connection = JabberUtil.getConnection(null);
    }

    /**
     * 发送系统信息
     */
    public void sendSystemInfo(String receiver, String message) throws RemoteAccessException {

        try {
            // Each step runs only when needed, so repeated calls reuse one logged-in session.
            if (!connection.isConnected()) {
                connection.connect();
            }
            if (!connection.isAuthenticated()) {
                connection.login(support, password);
            }

            com.lanbetra.android.chat.model.Message msg = new com.lanbetra.android.chat.model.Message();
            msg.setSender(support);
            msg.setReceiver(receiver);
            msg.setMessage(message);
            msg.setSenderNickName("Support");
            // SYS type makes JabberRemoteAccess's packet listener turn this into a
            // ReceivedSystemMessageEvent that carries only the text.
            msg.setType(com.lanbetra.android.chat.model.Message.Type.SYS);
            msg.setStatus(com.lanbetra.android.chat.model.Message.Status.S);
            sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteAccessException("can't send to jabber server" + e.getMessage());
        }
    }

    public void sendNotifyFriendsMessage(String receiver, Contact contact) throws RemoteAccessException {
        try {
            /*{
                p_type:'NOTIFY_FRIENDS',
                p_username:$p_username,
                p_nick_name:$p_nick_name,
                p_email:$p_email
            }*/
            JSONObject json = new JSONObject();
            json.put("p_type", "NOTIFY_FRIENDS");
            // These checks throw inside the try, so the catch below wraps them again: a null
            // username ends as "can't send to jabber server" followed by the inner message.
            if (contact.getUsername() == null) {
                throw new RemoteAccessException("contact username is null");
            }
            json.put("p_username", contact.getUsername());
            if (contact.getNickName() == null) {
                throw new RemoteAccessException("contact nickname is null");
            }
            json.put("p_nick_name", contact.getNickName());
            if (contact.getEmail() == null) {
                throw new RemoteAccessException("contact email is null");
            }
            json.put("p_email", contact.getEmail());
            // The JSON text becomes the message field, so it is nested inside the JSON body that
            // message2Json builds.
            sendSystemInfo(receiver, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RemoteAccessException("can't send to jabber server" + e.getMessage());
        }
    }

    public void register(Contact contact) throws RemoteAccessException {
        try {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("email", contact.getEmail());
            attributes.put("name", contact.getNickName());
            // Disconnecting and reconnecting means account creation runs on a new stream that is
            // not logged in as the system account.
            connection.disconnect();
            connection.connect();
            connection.getAccountManager().createAccount(contact.getUsername(),
                    contact.getPassword(), attributes);
        } catch (Exception e) {
            throw new RemoteAccessException("register jabber account failure" + e.getMessage());
        } finally {
            // Runs on success too, so the system session is always closed after register.
            connection.disconnect();
        }
    }

    /**
     * 发送消息，使用自定jid
     */
    private void sendMessage(com.lanbetra.android.chat.model.Message message) throws Exception {
        // Same conversion as JabberRemoteAccess.sendMessage, but without synchronization or
        // logging.
        String jid = JabberUtil.toJID(message.getReceiver());
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setTo(jid);
        msg.setBody(JabberUtil.message2Json(message));
        connection.sendPacket(msg);
    }
}
