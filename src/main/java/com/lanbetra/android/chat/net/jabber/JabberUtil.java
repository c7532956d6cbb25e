package com.lanbetra.android.chat.net.jabber;

import android.content.Context;

import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.net.Config;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * jabber工具类：创建连接，转换jid，消息与json互转
 */
public class JabberUtil {

    /**
     * Resource bound by Smack's two-argument login; a Jingle call needs the callee's full JID.
     */
    private static final String VOIP_RESOURCE = "Smack";

    // 消息json的字段名
    private static final String ID = "id";
    /**
     * These keys are the body format; renaming one makes json2Message miss fields in bodies
     * written with the old name.
     */
    private static final String SENDER = "sender";
    private static final String SENDER_NICK_NAME = "senderNickName";
    private static final String RECEIVER = "receiver";
    private static final String RECEIVER_NICK_NAME = "receiverNickName";
    private static final String MESSAGE = "message";
    private static final String TELEPHONE = "telephone";
    private static final String TYPE = "type";
    private static final String STATUS = "status";
    private static final String CREATE_TIME = "createTime";
    private static final String RECEIVE_TIME = "receiveTime";

    /**
     * A new, not yet connected connection to the chat server for each call. The context is used
     * for error texts and may be null.
     */
    public static SuleXMPPConnection getConnection(Context context) {
        return createConnection(Config.JABBER_HOST, Config.JABBER_PORT, Config.JABBER_SERVER,
                context);
    }

    /**
     * A new, not yet connected connection to the voip server for each call.
     */
    public static SuleXMPPConnection getVoipConnection(Context context) {
        return createConnection(Config.VOIP_SERVER_ADDRESS, Config.VOIP_SERVER_PORT,
                Config.VOIP_SERVER_NAME, context);
    }

    /**
     * The servers offer no TLS and authenticate with SASL PLAIN, so TLS is switched off and SASL
     * kept on. Smack reconnects a dropped connection by itself; the callers follow it through
     * their connection listeners.
     */
    private static SuleXMPPConnection createConnection(String host, int port, String serviceName,
            Context context) {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, serviceName);
        config.setSecurityMode(SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(true);
        SuleXMPPConnection connection = new SuleXMPPConnection(config);
        connection.setContext(context);
        return connection;
    }

    /**
     * user -> user@JABBER_SERVER
     */
    public static String toJID(String user) {
        return user + "@" + Config.JABBER_SERVER;
    }

    /**
     * user -> user@VOIP_SERVER_NAME/Smack
     */
    public static String toVoipJID(String user) {
        return user + "@" + Config.VOIP_SERVER_NAME + "/" + VOIP_RESOURCE;
    }

    /**
     * The user name of a jid, e.g. bob@server/Smack -> bob. A jid without '@' has no user part,
     * so it is returned without its resource.
     */
    public static String fromJID(String jid) {
        if (jid == null) {
            return null;
        }
        // The first '@' splits, so an '@' in the resource does not matter: a@b/c@d gives a.
        int at = jid.indexOf('@');
        if (at >= 0) {
            return jid.substring(0, at);
        }
        // Example: server/Smack gives server; a jid with neither '@' nor '/' is returned
        // unchanged.
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    /**
     * Every field except the display-only showTime. Null fields are left out; enums go by name
     * and times as milliseconds.
     */
    public static String message2Json(Message message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, message.getId());
        // org.json's put with a null value removes the key, which is how null fields are left out.
        json.put(SENDER, message.getSender());
        json.put(SENDER_NICK_NAME, message.getSenderNickName());
        json.put(RECEIVER, message.getReceiver());
        json.put(RECEIVER_NICK_NAME, message.getReceiverNickName());
        json.put(MESSAGE, message.getMessage());
        json.put(TELEPHONE, message.getTelephone());
        // Checked because getName on a null enum would throw; the key is then absent and the
        // reader keeps NORMAL.
        if (message.getType() != null) {
            json.put(TYPE, message.getType().getName());
        }
        if (message.getStatus() != null) {
            json.put(STATUS, message.getStatus().getName());
        }
        // Times are always written, so a receiveTime of 0, meaning not yet received, survives the
        // round trip.
        json.put(CREATE_TIME, message.getCreateTime());
        json.put(RECEIVE_TIME, message.getReceiveTime());
        return json.toString();
    }

    /**
     * Reads what message2Json writes. Sender and receiver are required; a missing optional field
     * keeps the Message default. A body that is null, not JSON, or has an unknown type or status
     * throws JSONException.
     */
    public static Message json2Message(String body) throws JSONException {
        if (body == null) {
            throw new JSONException("message body is null");
        }
        JSONObject json = new JSONObject(body);
        Message message = new Message();
        // getString throws JSONException for a missing key, which makes sender and receiver
        // required.
        message.setSender(json.getString(SENDER));
        message.setReceiver(json.getString(RECEIVER));
        // A body without an id keeps 0, the value of a message never stored.
        if (json.has(ID)) {
            message.setId(json.getInt(ID));
        }
        message.setSenderNickName(getString(json, SENDER_NICK_NAME));
        message.setReceiverNickName(getString(json, RECEIVER_NICK_NAME));
        message.setMessage(getString(json, MESSAGE));
        message.setTelephone(getString(json, TELEPHONE));
        // isNull is true for both a missing key and an explicit null, so either keeps the default
        // NORMAL.
        if (!json.isNull(TYPE)) {
            String type = json.getString(TYPE);
            try {
                // valueOf is case-sensitive, so "normal" is rejected as an unknown type.
                message.setType(Message.Type.valueOf(type));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown message type: " + type);
            }
        }
        if (!json.isNull(STATUS)) {
            String status = json.getString(STATUS);
            try {
                message.setStatus(Message.Status.valueOf(status));
            } catch (IllegalArgumentException e) {
                throw new JSONException("unknown message status: " + status);
            }
        }
        // A missing createTime keeps the constructor's current time, not 0.
        if (json.has(CREATE_TIME)) {
            message.setCreateTime(json.getLong(CREATE_TIME));
        }
        if (json.has(RECEIVE_TIME)) {
            message.setReceiveTime(json.getLong(RECEIVE_TIME));
        }
        return message;
    }

    /**
     * The string value, or null when the field is missing or null.
     */
    private static String getString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }
}
