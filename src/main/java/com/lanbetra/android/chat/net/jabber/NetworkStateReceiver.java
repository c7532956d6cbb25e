/*
 * Declares an empty class with no fields or methods.
 */
package com.lanbetra.android.chat.net.jabber;

public class NetworkStateReceiver {
}
