/*
 * An empty public class with no fields or methods.
 */
package com.lanbetra.android.chat.uimock;

public class PrivateChatUI {
}
