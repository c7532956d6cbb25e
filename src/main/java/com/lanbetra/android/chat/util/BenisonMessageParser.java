/*
 * Cycles through the string array R.array.benison_message. A lazily created singleton loads the
 * array once, from the first Context given. getNextMessage and getPreviousMessage step from a
 * current index, wrapping around at either end. Each returns a Bundle whose only key is the
 * message text and whose int value is its new index, or null when the array is empty.
 */
package com.lanbetra.android.chat.util;

import android.content.Context;
import android.os.Bundle;

import com.lanbetra.R;

/**
 * Parser for Benison_message in Xml.
 *
 */
public class BenisonMessageParser {

	private String [] messsages;
	
	private static BenisonMessageParser parser;
	
	public static final int PREVIOUS_MESSAGE = 1;
	public static final int NEXT_MESSAGE = 2;
	
	private BenisonMessageParser(Context c){
		messsages = c.getResources().getStringArray(R.array.benison_message);
	}
	
	public static BenisonMessageParser getInstance(Context c){
		// A Context passed on later calls is ignored once the instance exists.
		if(parser == null){
			parser = new BenisonMessageParser(c);
		}
		return parser;
	}
	
	public Bundle getNextMessage(int currentMessageIndexPosition){
		Bundle b = null;
		if(hasMessageElement()){
			b = new Bundle();
			// With three messages and current index 2, index 3 is out of range, so the step wraps
			// to index 0.
			if(hasMoreMessageElement(currentMessageIndexPosition + 1)){
				b.putInt(messsages[currentMessageIndexPosition + 1], currentMessageIndexPosition + 1);
			}else{
				b.putInt(messsages[0], 0);
			}
		}
		return b;
	}
	
	public Bundle getPreviousMessage(int currentMessageIndexPosition){
		Bundle b = null;
		if(hasMessageElement()){
			b = new Bundle();

			// With three messages and current index 0, index -1 is out of range, so the step wraps
			// to the last index, 2.
			if(hasMoreMessageElement(currentMessageIndexPosition - 1)){
				b.putInt(messsages[currentMessageIndexPosition - 1], currentMessageIndexPosition - 1);
			}else{
				b.putInt(messsages[messsages.length - 1], messsages.length - 1);
			}
		}
		return b;
	}
	
	private boolean hasMessageElement(){
		return messsages != null && messsages.length != 0;
	}
	
	private boolean hasMoreMessageElement(int next){
		return next >= 0 && next < messsages.length;
	}

	public String getMessage(int index){
        // Returns "" for an empty array or an index at or past its length.
        if(hasMessageElement() && index < messsages.length)
            return messsages[index];
        else
            return "";
    }
	
}
