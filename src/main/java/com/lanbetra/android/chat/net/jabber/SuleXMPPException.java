/*
 * Unchecked exception with a message; SuleXMPPConnection throws it when it refuses a call.
 */
package com.lanbetra.android.chat.net.jabber;

public class SuleXMPPException extends RuntimeException {
    public SuleXMPPException(String msg){
        super(msg);
    }
}
