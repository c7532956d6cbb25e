/*
 * Limits alert dialogs to one per phone number every 24 hours. A static map of number to last
 * alert time is shared by all instances. isAlertDialog does not record anything, so callers call
 * insertRecord when they show the dialog. For a number alerted at T, a check at T+1h returns
 * false, and a check at T+25h returns true and purges expired entries.
 */
package com.lanbetra.android.chat.presenter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SendSmsMessageManagerImpl implements SendSmsMessageManager{	
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic.
	 */
	private static final long DEFAULT_ALERT_DIALOG_AGAIN_PERIOD = 24*60*60*1000;
	
	private static Map<String, Long> alertRecord = new HashMap<String, Long>();   //用来存放已提示过Dialog的号码及提示时间
	
	@Override
	public boolean isAlertDialog(String phone) {
		boolean result = true;
		if (alertRecord.containsKey(phone)) {
			long lastAlertTime = alertRecord.get(phone);
			// This test is strictly greater, while checkAndRemove uses >=, so a check at exactly
			// 24 hours still returns false.
			if (System.currentTimeMillis() - lastAlertTime > DEFAULT_ALERT_DIALOG_AGAIN_PERIOD) {
				// 过了一定时间才可以再次提示用户，而不是一直提示
				// 并且check过期了的记录，清除掉
				checkAndRemove();
				result = true;
			} else {
				result = false;
			}
		} 
		return result;
	}		
	
	
	@Override
	public void insertRecord(String phone) {
		if (alertRecord.containsKey(phone)) {
			alertRecord.remove(phone);
		}
		alertRecord.put(phone, System.currentTimeMillis());
	}


	/**
	 * Removes through the iterator so that deleting entries while walking the key set does not
	 * throw ConcurrentModificationException.
	 */
	private void checkAndRemove(){
		Iterator<String> iterator = alertRecord.keySet().iterator();
		while (iterator.hasNext()) {
			String phone = iterator.next();
			if (System.currentTimeMillis() - alertRecord.get(phone) >=  DEFAULT_ALERT_DIALOG_AGAIN_PERIOD) {
				iterator.remove();
			}						
		}
	}

}
