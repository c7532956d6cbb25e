/*
 * A checked exception that carries only a message text and no cause.
 */
package com.lanbetra.android.chat.ex;

public class SuleConnectionException extends Exception{

	public SuleConnectionException(String msg){
		super(msg);
	}
}
