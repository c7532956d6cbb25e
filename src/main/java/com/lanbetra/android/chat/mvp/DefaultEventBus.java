package com.lanbetra.android.chat.mvp;

/**
 * EventBus总线
 */
public class DefaultEventBus {
}
