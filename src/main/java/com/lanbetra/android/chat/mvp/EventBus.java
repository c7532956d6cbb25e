package com.lanbetra.android.chat.mvp;

import com.lanbetra.android.chat.event.ClientEvent;

/**
 * 注意：
 * 1：EventBus是通过ClientEvent的Type（T）来索引消息绑定者列表（HashMap<Type, Set<Handler>>），
 * 因此每个T的类型只能注册不同的Handler
 * 2：onEvent是将eventBus中所有存储的该消息的hander发出，不过在其内部可通过转换成对应的ClientEvent对象而区分开来
 */
public interface EventBus {

	<H extends ClientEvent.Handler> void onEvent(ClientEvent event);

	<H extends ClientEvent.Handler> void addHandler(ClientEvent.Type<H> type, H handler);

	<H extends ClientEvent.Handler> void removeHandler(ClientEvent.Type<H> type, H handler);

}
