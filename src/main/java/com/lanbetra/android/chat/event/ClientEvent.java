/*
 * Base for typed events: each subclass pairs a Handler interface with a static Type key and calls
 * its handler in dispatch.
 */
package com.lanbetra.android.chat.event;

public abstract class ClientEvent<H extends ClientEvent.Handler> {

	public static class Type<H> {
	    /**
	     * Each new Type takes the next value of a static counter, the first being 1, as its hash
	     * code.
	     */
	    private final int index = ++nextHashCode;
	    private static int nextHashCode;

	    @Override
	    public final int hashCode() {
	      return index;
	    }

	    @Override
	    public String toString() {
	      return "Event type";
	    }
	  }
	
	public interface Handler {
		
	}
	
	public abstract Type<H> getType();
	
	public abstract void dispatch(H handler);
}
