/*
 * Implements the chat RemoteAccess over XMPP through Smack. reLogin connects and logs in under
 * connectionLock, and most outgoing operations call checkAccountIsLogined first, which runs
 * reLogin and then reports whether state reached CONNECTED. Incoming Message packets have JSON
 * bodies; the packet listener decodes them and posts them as ClientEvents on the eventBus.
 * Password, nickname, email, address book and search requests go to SuleServerRemoteAccess
 * instead. state, connectedAvailable and lastReceivedTime are shared by the listener callbacks,
 * reLogin, network broadcasts and the background threads, and disconnect swaps in a new,
 * unconnected connection object for the next reLogin.
 */
package com.lanbetra.android.chat.net.jabber;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanbetra.R;
import com.lanbetra.android.chat.event.ClientEvent;
import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.event.MessageSentEvent;
import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.event.ReceivedSystemMessageEvent;
import com.lanbetra.android.chat.event.SearchSuccessfullyEvent;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.suleserver.SuleServerRemoteAccess;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;

/**
 * 使用xmpp协议来与服务器通信的RemoteAccess
 */
public class JabberRemoteAccess extends RemoteAccess {
    /**
     * disconnect() replaces this object every time it runs, so a reference taken before a
     * disconnect still points at the closed connection.
     */
    protected SuleXMPPConnection connection;
    // reLogin与disconnect共用的锁，connection会被替换，不能用它加锁
    protected final Object connectionLock = new Object();
    // 是否连接上了
    protected boolean connectedAvailable = false;
    //上次收到消息的时间
    private long lastReceivedTime = 0l;
    //跟网络相关的服务
    private ConnectivityManager connectivityManager;
    /**
     * Last network state passed to onReceive; the shown code only writes it.
     */
    private NetworkInfo.State netState;
    //服务器的状态
    private ConnectionState state;
    //服务器的状态监听
    private ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void connectionClosed() {
            // Both close callbacks set DISCONNECTED, which is one of the conditions reLogin needs
            // before it will try again.
            state = ConnectionState.DISCONNECTED;
            connectedAvailable = false;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            state = ConnectionState.DISCONNECTED;
            connectedAvailable = false;
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Only state changes here; connectedAvailable keeps its old value until a close or
            // success callback runs.
            state = ConnectionState.DISCONNECTED;
        }

        @Override
        public void reconnectionSuccessful() {
            state = ConnectionState.CONNECTED;
            connectedAvailable = true;
        }

        @Override
        public void reconnectionFailed(Exception e) {
            state = ConnectionState.DISCONNECTED;
        }
    };
    /**
     * Registered through the static XMPPConnection method in the constructor, so the library calls
     * it for any XMPPConnection it reports, not only this object's connection.
     */
    private ConnectionCreationListener connectionCreationListener = new ConnectionCreationListener() {

        @Override
        public void connectionCreated(Connection connection) {
            connectedAvailable = true;
        }
    };
    //消息接收监听
    private final PacketListener packetListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
           // Registered in reLogin with a null filter, so every packet arrives here and refreshes
           // lastReceivedTime, even if it is not a Message.
           try {
                lastReceivedTime = System.currentTimeMillis();
                SuleLog.i("Received Package : ", packet.toXML());
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    SuleLog.i("JabberRemoteAccess.startReceiveMessage", "receive message sender["
                            + message.getFrom() + "] receiver[ " + message.getTo() + " ] msg["
                            + message.getBody() + "]");
                    // A body that is not valid JSON ends in the JSONException branch below, which
                    // only logs and keeps the connection.
                    com.lanbetra.android.chat.model.Message msg = JabberUtil
                            .json2Message(message.getBody());
                    // A message addressed to another username, or one that arrives while session
                    // is null, is dropped without an event.
                    if (session != null && msg.getReceiver().equals(session.getUsername())) {
                        msg.setReceiveTime(System
                                .currentTimeMillis());
                        ClientEvent event = null;
                        // NORMAL and M become ReceivedMessageEvent; SYS carries only its text in
                        // ReceivedSystemMessageEvent; every other type, receipts included, also
                        // becomes ReceivedMessageEvent.
                        if (msg.getType().equals(com.lanbetra.android.chat.model.Message.Type.NORMAL) || msg.getType().
                                equals(com.lanbetra.android.chat.model.Message.Type.M)) {
                            event = new ReceivedMessageEvent(msg);
                        } else if (msg.getType().equals(com.lanbetra.android.chat.model.Message.Type.SYS)) {
                            event = new ReceivedSystemMessageEvent(msg.getMessage());
                        } else {
                            // 收到了回复
                            event = new ReceivedMessageEvent(msg);
                        }
                        eventBus.onEvent(event);
                    }
                }
            } catch (JSONException e) {
                SuleLog.i("JabberRemoteAccess.startReceiveMessage", "receive message failure error: "
                        + e.getMessage());
            } catch (Exception e) {
                // Any other exception drops and replaces the connection, and the next reLogin
                // rebuilds it.
                disconnect();
                SuleLog.i("JabberRemoteAccess.startReceiveMessage", "receive message failure error: "
                        + e.getMessage());
            }
        }
    };
    private final PacketFilter packetFilter = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return packet instanceof Message;
        }
    };
    //SuleServer连接器
    private SuleServerRemoteAccess suleServer;

    public JabberRemoteAccess(EventBus eventBus, Session session, Context context) {
        super(eventBus, session, context);
        // Must be set before anything calls isNetworkAvailable, which reads it.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.state = ConnectionState.DISCONNECTED;
        XMPPConnection.addConnectionCreationListener(connectionCreationListener);
        this.connection = getConnection();
        suleServer = new SuleServerRemoteAccess(session, context);
        // reLogin blocks on network I/O, so the first login runs on its own thread and the
        // constructor returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reLogin();
            }
        }).start();
    }

    /**
     * 登录jabber服务器后的操作
     */
    protected void afterLoginToJabberServer() {
    }

    /**
     * Nothing to start here; incoming messages arrive through the packetListener that reLogin
     * adds.
     */
    @Override
    public void startReceiveMessageService() {
    }

    /**
     * 修改用户密码
     *
     * @param newPassword
     */
    @Override
    public void modifyPassword(final String newPassword) {
        try {
            // The SuleServer change runs first. If it throws, the Jabber password stays the same.
            // If the Jabber change throws after the server change worked, the error event is still
            // posted.
            if (checkAccountIsLogined(true, true)) {
                //连接自己的服务器修改密码
                suleServer.modifyPassword(newPassword);
                SuleLog.i("JabberRemoteAccess.modifyPassword", "modify user password");
                connection.getAccountManager().changePassword(newPassword);
            }
        } catch (Exception e) {
            SuleLog.i("JabberRemoteAccess.modifyPassword", e.getMessage());
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.modify_password_failure), ErrorEvent.TYPE_SETTING));
        }
    }

    /**
     * 修改用户昵称
     *
     * @param newNickName
     */
    @Override
    public void modifyNickName(final String newNickName) {
        try {
            // Only SuleServer is updated; the Jabber account is not touched.
            if (checkAccountIsLogined(true, true)) {
                suleServer.modifyNickName(newNickName);
                SuleLog.i("JabberRemoteAccess.modifyNickName", "modify nick name,new nick name is ["
                        + newNickName + "]");
            }
        } catch (Exception e) {
            SuleLog.i("JabberRemoteAccess.modifyNickName", e.getMessage());
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.modify_nickname_failure), ErrorEvent.TYPE_SETTING));
        }
    }

    @Override
    public void modifyEmail(String newEmail) {
        try {
            if (checkAccountIsLogined(true, true)) {
                suleServer.modifyEmail(newEmail);
                SuleLog.i("JabberRemoteAccess.modifyEmail", "start modify email,new email is ["
                        + newEmail + "]");
            }
        } catch (Exception e) {
            SuleLog.i("JabberRemoteAccess.modifyEmail", e.getMessage());
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.modify_email_failure), ErrorEvent.TYPE_SETTING));
        }
    }


    @Override
    public boolean send(com.lanbetra.android.chat.model.Message message) {
        boolean flag = false;
        try {
            // Authentication is read straight from the connection, not from state. If the
            // connection is not authenticated, the method returns false and posts no event.
            reLogin();
            if (connection.isAuthenticated()) {
                message.setSender(session.getUsername());
                message.setSenderNickName(session.getNickName());
                // The serialized body carries the session's own phone; the friend's phone is put
                // back afterwards for the local event.
                final String friendPhone = message.getTelephone();
                // 先set为自己
                message.setTelephone(session.getPhone());
                sendMessage(message);
                SuleLog.i("JabberRemoteAccess.send", "message already sent : " + message);
                // RECEIPT messages get no MessageSentEvent, and their telephone stays set to the
                // session's phone.
                if (!message.getType().equals(com.lanbetra.android.chat.model.Message.Type.RECEIPT)) {
                    // 还原
                    message.setTelephone(friendPhone);
                    MessageSentEvent event = new MessageSentEvent(message);
                    message.setStatus(com.lanbetra.android.chat.model.Message.Status.S);
                    eventBus.onEvent(event);
                }
                // Only reached when the connection is authenticated and sendMessage did not throw.
                flag = true;
            }

        } catch (Exception e) {
            // On any failure the connection is replaced, and the error text is the localized
            // prefix plus the exception message.
            disconnect();
            SuleLog.i("JabberRemoteAccess.send", e.getMessage());
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.send_message_failed)
                    + e.getMessage(), ErrorEvent.TYPE_PRIVATE_CHAT));
        }
        return flag;
    }

    /**
     * 发送消息，不用回复
     *
     * @param message
     */
    @Override
    public void sendNoReceipt(final com.lanbetra.android.chat.model.Message message) {
        // Same path as send, but the telephone is not swapped and no success or error event is
        // posted.
        try {
            reLogin();
            if (connection.isAuthenticated()) {
                message.setSender(session.getUsername());
                message.setSenderNickName(session.getNickName());
                sendMessage(message);
                SuleLog.i("JabberRemoteAccess.sendNoReceipt successfully", "");
            }
        } catch (Exception e) {
            disconnect();
            SuleLog.i("JabberRemoteAccess.sendNoReceipt", e.getMessage());
        }
    }

    @Override
    public void sendCCCIAMessage(final String receiver) {
        // Goes through sendNoReceipt, so a failure is only logged.
        com.lanbetra.android.chat.model.Message message = new com.lanbetra.android.chat.model.Message();
        message.setType(com.lanbetra.android.chat.model.Message.Type.C);
        message.setStatus(com.lanbetra.android.chat.model.Message.Status.I);
        message.setMessage("CCCIA");
        message.setSender(session.getUsername());
        message.setReceiver(receiver);
        sendNoReceipt(message);
    }

    /**
     * 回复消息状态（此消息只是服务器用,用户端不会收到）
     *
     * @param username
     * @param messageId
     * @param status
     */
    @Override
    public void sendMessageStatus(final String username, final int messageId,
                                  final com.lanbetra.android.chat.model.Message.Status status) {
        // Only JSONException is caught; runtime exceptions from sendPacket reach the caller.
        try {
            if (checkAccountIsLogined(true, true)) {
                com.lanbetra.android.chat.model.Message message = new com.lanbetra.android.chat.model.Message();
                message.setType(com.lanbetra.android.chat.model.Message.Type.RECEIPT);
                message.setId(messageId);
                message.setReceiver(username);
                message.setStatus(status);
                message.setSender(session.getUsername());
                message.setSenderNickName(session.getNickName());
                sendMessage(message);
            }
        } catch (JSONException e) {
            disconnect();
            SuleLog.i("JabberRemoteAccess.sendMessageStatus", e.getMessage() + " error : " + e);
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.send_message_failed)
                    + context.getString(R.string.unsupportedencodingexception)));
        }
    }

    @Override
    public void logout() {
        // The server logout and disconnect run before session is replaced, so both still see the
        // old session. Later reLogin calls read credentials and isLoginedBefore from the new
        // Session.
        suleServer.logout();
        disconnect();
        session = new Session();
        LocalResolver.emptyMyContacts();
    }

    @Override
    public void sendAddressBook(List<AddressBook> datas) {
        // Failures are only logged; no ErrorEvent is posted.
        try {
            if (checkAccountIsLogined(true, true)) {
                SuleLog.v("JabberRemoteAccess.sendAddressBook", "start send address book");
                suleServer.sendAddressBook(datas, true, true, session.getUsername());
            }
        } catch (Exception e) {
            SuleLog.i("JabberRemoteAccess.sendAddressBook", "send address failure error: "
                    + e.getMessage());
        }
    }

    /**
     * 把选中的通讯录手机号码发送给SuleServer
     *
     * @param datas
     */
    @Override
    public void sendCheckedNumber(final Bundle datas) {
        try {
            if (checkAccountIsLogined(true, true)) {
                SuleLog.v("JabberRemoteAccess.sendCheckedNumber", "start send checked numbers");
                // Bundle keys are phone numbers and values are display names. For example,
                // {"100":"A"} is sent once as checked numbers and again as one AddressBook with
                // phones "100" and display name "A", using the false, false flags.
                if (datas != null && !datas.isEmpty()) {
                    suleServer.sendCheckedNumbers(datas, session.getUsername());
                    Set<String> nums = datas.keySet();
                    List<AddressBook> books = new ArrayList<AddressBook>();
                    for (Iterator<String> iterator = nums.iterator(); iterator.hasNext(); ) {
                        String phone = iterator.next();
                        String contact_display_name = datas.getString(phone);
                        AddressBook addressBook = new AddressBook();
                        addressBook.setDisplayName(contact_display_name);
                        addressBook.setPhones(phone);
                        addressBook.setUsername(session.getUsername());
                        books.add(addressBook);
                    }
                    suleServer.sendAddressBook(books, false, false, session.getUsername());
                }
            }
        } catch (Exception e) {
            SuleLog.i("JabberRemoteAccess.sendCheckedNumber", "send address failure error: "
                    + e.getMessage());
        }
    }

    /**
     *搜索
     *
     * @param keyword
     */
    @Override
    public void search(String keyword) {
        // No login check is done. A list of size 0 posts an ErrorEvent of TYPE_SEARCH instead of a
        // success event.
        List<Contact> searchContact = suleServer.search(keyword);
        if (searchContact.size() > 0) {
            eventBus.onEvent(new SearchSuccessfullyEvent(searchContact));
        } else {
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.search_no_record), ErrorEvent.TYPE_SEARCH));
        }
    }

    /**
     * jabberConnection Reconnect
     */
    private void reLogin() {
        // State moves to CONNECTED or DISCONNECTED before the lock is released, so any caller that
        // holds the lock never sees CONNECTING. While state is CONNECTED, nothing runs here until
        // a listener or onReceive resets it.
        synchronized (connectionLock) {
            if (session.isLoginedBefore() && ConnectionState.DISCONNECTED == state
                    && !connection.isConnected()) {
                state = ConnectionState.CONNECTING;
                try {
                    if (!connection.isConnected()) {
                        // The listener is added to whichever object connection points at now, so a
                        // connection swapped in by disconnect() gets it again on its next login.
                        connection.connect();
                        connection.addConnectionListener(connectionListener);
                    }
                    if (!connection.isAuthenticated()) {
                        connection.login(session.getUsername(), session.getPassword());
                        connection.addPacketListener(packetListener, null);
                        afterLoginToJabberServer();
                    }
                    // Set even when the connection was already connected and authenticated, so the
                    // state check in checkAccountIsLogined passes.
                    state = ConnectionState.CONNECTED;
                    // 登陆成功，唤醒等待连接的线程
                    connectionLock.notifyAll();
                } catch (Exception e) {
                    // 登录失败时断开，下次reLogin重新连接并登录
                    if (connection.isConnected()) {
                        // Unlike disconnect(), this keeps the same connection object for the next
                        // attempt.
                        connection.disconnect();
                    }
                    state = ConnectionState.DISCONNECTED;
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The broadcast extra supplies the network info, so netInfo is read without a null check.
        NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo.State netState = netInfo.getState();
        this.netState = netState;
        if (netState != NetworkInfo.State.CONNECTED) {
            // Resetting state lets the next reLogin pass its DISCONNECTED check after the network
            // comes back.
            state = ConnectionState.DISCONNECTED;
        } else {
            // Each CONNECTED broadcast starts its own thread. It retries reLogin every 10000 ms
            // until the current connection reports connected, and an interrupt only cuts one sleep
            // short.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (session.isLoginedBefore()) {
                        while (!connection.isConnected()) {
                            reLogin();
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public long getLastReceivedTime() {
        return lastReceivedTime;
    }

    /**
     * Both flags are ignored.
     */
    public boolean checkNetworkIsAvailable(boolean isEvent, boolean isThrows) {
        return isNetworkAvailable();
    }

    /**
     * 检查与网络和服务器是否是否连接
     */
    public boolean checkConnectionIsAvailable(boolean isEvent, boolean isTryConn, boolean isThrows)
            throws SuleConnectionException {
        // The flags are ignored and nothing is thrown; the result is network availability AND
        // connectedAvailable.
        boolean network = isNetworkAvailable();
        return network && connectedAvailable;
    }


    @Override
    public synchronized boolean checkAccountIsLogined() {
        if (isNetworkAvailable())
            SuleLog.d("checkAccountIsLogined", "network is fine");
        else
            SuleLog.d("checkAccountIsLogined", "network is bad");
        if (connectedAvailable)
            SuleLog.d("checkAccountIsLogined", "connectedAvailable is fine");
        else
            SuleLog.d("checkAccountIsLogined", "connectedAvailable is bad");

        if (connection != null && connection.isAuthenticated()) {
            SuleLog.d("checkAccountIsLogined", "Authenticated is fine");
        } else {
            SuleLog.d("checkAccountIsLogined", "Authenticated is bad");
        }
        return isNetworkAvailable() && connectedAvailable
                && connection != null && connection.isAuthenticated();
    }

    /**
     * 尝试重新登录，返回是否已登入jabber服务器
     */

    @Override
    public boolean checkAccountIsLogined(boolean isEvent, boolean isTryConn) {
        // Both flags are ignored. The result is whatever state reLogin left, or a later listener
        // update.
        reLogin();
        return (state == ConnectionState.CONNECTED);
    }

    /**
     * 尝试重新登录，返回是否已登入jabber服务器
     */

    @Override
    public boolean checkAccountIsLogined(boolean isEvent, boolean isTryConn, boolean isThrows) {
        reLogin();
        return (state == ConnectionState.CONNECTED);
    }

    /**
     * 发送消息，使用自定jid
     */
    protected synchronized void sendMessage(com.lanbetra.android.chat.model.Message message) throws JSONException {
        // The receiver username is turned into a JID, and the whole model message is serialized as
        // the JSON body. Synchronizing on this object means sends go out one at a time.
        String jid = JabberUtil.toJID(message.getReceiver());
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setTo(jid);
        msg.setBody(JabberUtil.message2Json(message));
        SuleLog.d("JabberRemoteAccess.sendMessage", message.toString());
        connection.sendPacket(msg);
    }

    @Override
    public boolean getNetworkIsAvaliable() {
        return isNetworkAvailable();
    }

    @Override
    public boolean isConnectedAndAuthed() {
        // Reports connectedAvailable alone; it checks neither the network nor authentication.
        return connectedAvailable;
    }

    @Override
    public boolean getConnectionIsAvaliable() {
        return connectedAvailable;
    }

    @Override
    public void disconnect() {
        // Uses the same lock as reLogin, so the connection cannot be swapped in the middle of a
        // login. state is not changed here.
        synchronized (connectionLock) {
            if (connection != null && connection.isConnected()) {
                connection.disconnect();
            }
            connection = getConnection();
        }
    }

    /**
     * Opens the stream only. It does not log in, add listeners or update state; those happen in
     * reLogin.
     */
    public void connect() throws XMPPException {
        SuleLog.println("connect to jabber server.");
        if (connection == null) {
            connection = getConnection();
        }
        if (!connection.isAuthenticated()) {
            connection.connect();
        }
    }

    /**
     * 创建一个connection
     * 子类可覆盖此方法
     */
    protected SuleXMPPConnection getConnection() {
        return JabberUtil.getConnection(context);
    }

    @Override
    public void login() {
        reLogin();
    }

    private boolean isNetworkAvailable() {
        // No active network, which gives null, counts as unavailable.
        NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();
        return (network_info != null) && (network_info.isAvailable());
    }

    @Override
    public void addContact(final Contact contact) {
        // Roster calls use the network, so they run in an AsyncTask. Only isNet contacts are
        // added, and only while authenticated. An existing entry is left alone, and exceptions are
        // just printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (contact != null && contact.isNet() && connection != null && connection.isAuthenticated()) {
                        Roster roster = connection.getRoster();
                        String username = JabberUtil.toJID(contact.getUsername());
                        RosterEntry rosterEntry = roster.getEntry(username);
                        if (rosterEntry == null) {
                            roster.createEntry(username, contact.getNickName(), null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public com.lanbetra.android.chat.model.Message sendImageMessage(com.lanbetra.android.chat.model.Message message) {
        com.lanbetra.android.chat.model.Message res = null;
        try {
            if (checkAccountIsLogined(true, true)) {
                final String friendPhone = message.getTelephone();
                // 先set为自己
                message.setTelephone(session.getPhone());
                sendMessage(message);
                // 还原
                message.setTelephone(friendPhone);
                message.setStatus(com.lanbetra.android.chat.model.Message.Status.S);
                res = message;
            }

        } catch (Exception e) {
            disconnect();
            SuleLog.i("JabberRemoteAccess.send", e.getMessage());
            eventBus.onEvent(new ErrorEvent(context
                    .getString(R.string.send_message_failed)
                    + e.getMessage(), ErrorEvent.TYPE_PRIVATE_CHAT));
        }
        return res;
    }

    /**
     * CONNECTING exists only inside reLogin's locked block.
     */
    private enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }
}
