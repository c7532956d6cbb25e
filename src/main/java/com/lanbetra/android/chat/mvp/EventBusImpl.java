/*
 * Keeps a registry from event type to the set of handlers registered for it. addHandler creates
 * each set lazily on first use. onEvent passes every handler in the event's type set to
 * event.dispatch. Sets are HashSets, so registering the same handler twice has effect once, and
 * dispatch order is unspecified.
 */
package com.lanbetra.android.chat.mvp;

import com.lanbetra.android.chat.event.ClientEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventBusImpl implements EventBus {


    /**
     * The unchecked casts below hold only because addHandler is the sole writer, always pairing a
     * Type<H> with a set of H.
     */
    private final Map<ClientEvent.Type<?>, Set<?>> map = new HashMap<ClientEvent.Type<?>, Set<?>>();

    @SuppressWarnings("unchecked")
    @Override
    public <H extends ClientEvent.Handler> void onEvent(ClientEvent event) {
        Set<H> hs = (Set<H>) map.get(event.getType());

        if (hs != null) {
            for (H h : hs) {
                event.dispatch(h);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <H extends ClientEvent.Handler> void addHandler(ClientEvent.Type<H> type, H handler) {

        Set<H> s = (Set<H>) map.get(type);

        if (null == s) {
            s = new HashSet<H>();
            map.put(type, s);
        }

        s.add(handler);//添加处理者
    }

    @SuppressWarnings("unchecked")
    @Override
    public <H extends ClientEvent.Handler> void removeHandler(ClientEvent.Type<H> type, H handler) {
        Set<H> s = (Set<H>) map.get(type);
        if (null != s) {
            // The emptied set stays in the map and is reused on the next addHandler.
            map.get(type).remove(handler);
        }
    }
}
