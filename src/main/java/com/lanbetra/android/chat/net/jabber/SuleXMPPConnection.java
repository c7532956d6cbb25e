/*
 * Extends Smack's XMPPConnection so that connect, login and sendPacket are gated on isNormalTime.
 * When the check fails, the connection is dropped and a SuleXMPPException with a localized message
 * is thrown, but only if a context was set; with a null context the call just returns after
 * disconnecting. isNormalTime returns true as written, so every call reaches XMPPConnection.
 */
package com.lanbetra.android.chat.net.jabber;

import android.content.Context;

import com.lanbetra.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;

/**
 * 继承XMPPConnection
 * 在此类中对各种操作进行时间有效性的判断
 */
public class SuleXMPPConnection extends XMPPConnection {
    /**
     * Needed only to look up the error strings; when it is null, refused calls fail silently.
     */
    public Context context;

    public SuleXMPPConnection(String serviceName) {
        super(serviceName);
    }

    public SuleXMPPConnection(ConnectionConfiguration config) {
        super(config);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void login(String username, String password) throws XMPPException {
        if (isNormalTime()) {
            super.login(username, password);
        } else {
            // The disconnect happens before the context check, so the stream is closed even when
            // no exception follows.
            super.disconnect();
            if (context != null) {
                throw new SuleXMPPException(context.getString(R.string.xmpp_login_not_normal_time));
            }
        }
    }

    @Override
    public synchronized void connect() throws XMPPException {
        if (isNormalTime()) {
            super.connect();
        } else {
            super.disconnect();
            if (context != null) {
                throw new SuleXMPPException(context.getString(R.string.xmpp_connect_not_normal_time));
            }
        }
    }

    @Override
    public void sendPacket(Packet packet) {
        if (isNormalTime()) {
            super.sendPacket(packet);
        } else {
            super.disconnect();
            if (context != null) {
                throw new SuleXMPPException(context.getString(R.string.xmpp_send_packet_not_normal_time));
            }
        }
    }

    /**
     * 判断程序开启的时间是否合理
     */
    public boolean isNormalTime() {
        boolean result = true;
        return result;
    }
}
