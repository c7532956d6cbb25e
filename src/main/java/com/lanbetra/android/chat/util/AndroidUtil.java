/*
 * Wraps phone features: placing a call, sending a multipart SMS, reading the call log, and keeping
 * per-user scratch values in the "temp" shared preferences. GetCallLog2 is the main path. It takes
 * names and numbers either from the local DB or from the address book, depending on the
 * read_status flag in "local_user_info", and it stores address-book entries as friends only on the
 * run that sets that flag. It then merges them with GetCallLog1's deduplicated call log. The
 * store, fetch and delete methods share keys made of the username plus "phone" or "net".
 * CallLogBean equality uses the phone alone, which is what lets contains() drop repeated numbers.
 */
package com.lanbetra.android.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.gsm.SmsManager;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.LocalResolver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidUtil {

	public static void call(Context con, String phone){
		String formatedPhone = StringUtil.formatPhoneNumber(phone);
		// Only numbers that pass isMobilePhone after formatting are dialled, but the Uri is built
		// from the unformatted phone.
		if(StringUtil.isMobilePhone(formatedPhone)){
			Uri uri = Uri.parse("tel:"+phone);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			con.startActivity(intent);
		}
	}

	/**
	 * Send a text message, split into parts if it is too long.
	 */
	public static void sendSmsMessage(String phone, String message){
		// divideMessage splits long text into SMS-sized parts; no sent or delivery intents are
		// passed, so no result is reported back.
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
	}
	
	/**
	 * Get call log
	 */
	public static List<Map<String,String>> GetCallLog(Context con){
		// Each entry is a map with the keys phone, nickname, type and date_time, all read as
		// strings.
		List<Map<String,String>> array = new ArrayList<Map<String,String>>();
        ContentResolver resolver = con.getContentResolver();  
        Uri callLogUri = CallLog.Calls.CONTENT_URI;
        String[] projection = { 
                CallLog.Calls.NUMBER, 
                CallLog.Calls.CACHED_NAME, //get nickname  
                CallLog.Calls.TYPE, //call type  
                CallLog.Calls.DATE };  
        // get call log data  
        Cursor callCursor = resolver.query( callLogUri, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        // Rows are visited by position in the call log's default sort order.
        for (int i = 0; i < callCursor.getCount(); i++) {  
            Map<String,String> map = new HashMap<String, String>();
            callCursor.moveToPosition(i);
            map.put("phone", callCursor.getString(0));
            map.put("nickname", callCursor.getString(1));
            map.put("type", callCursor.getString(2));
            map.put("date_time", callCursor.getString(3));
            array.add(map);
        }
        callCursor.close();
		return array;
	}
	
	public static List<CallLogBean> GetCallLog1(Context con){
		ContentResolver cr = con.getContentResolver(); 
		List<CallLogBean> list = new ArrayList<CallLogBean>();
        String[] projection = { 
                CallLog.Calls.NUMBER, 
                CallLog.Calls.CACHED_NAME}; 
        Cursor cursor = cr.query( CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String phone = cursor.getString(0);
            String nickName = cursor.getString(1);
            // Entries with no number or no cached name are skipped, and a number must be at least
            // 7 characters after formatting and trimming.
            if(phone != null && nickName != null){
            	phone = StringUtil.formatPhoneNumber(phone);
                if(phone != null && phone.trim().length()>=7){
                	CallLogBean cl = new CallLogBean(phone, nickName);
                	// contains() matches on phone alone, so for a repeated number the first
                	// nickname seen is kept.
                	if(!list.contains(cl)){
                		list.add(cl);
                	}
                	
                }
            }
        }
		cursor.close();
		return list;
	}

    /**
     * If the read_status flag is set, the not invited friends are read from the local DB; otherwise
     * they are read from the local address book, stored to the local DB and the flag is set.
     * The call log entries are merged in.
     */
	public static List<CallLogBean> GetCallLog2(Context con, AppFactory factory){

        Session session = factory.getSession();
        Map<String, String> phones;

        SharedPreferences sp = con.getSharedPreferences("local_user_info",
                Context.MODE_PRIVATE);

        boolean isStoreContact = false;

        // The flag is true only after an earlier run went through the address-book path to its
        // end.
        if(sp.contains("read_status") && sp.getBoolean("read_status", false)){
            isStoreContact = true;
        }

        if(isStoreContact){
            phones = factory.getLocalDataAccess().getNotInvitedFriendFromLocalDB(session.getUsername());

        }else{
            phones = LocalResolver.readLocalNameAndPhone(con.getContentResolver(), session.getUsername());
        }

        // The list starts from the call log, so a number found in both sources keeps its call-log
        // nickname.
        List<CallLogBean> list = GetCallLog1(con);

        for(String key_phone : phones.keySet()){
            if(key_phone != null){
                String nickName = phones.get(key_phone);

                if(nickName != null){
                    // A blank nickname is replaced by the number as read, before formatting; for
                    // example "   " becomes the raw key_phone.
                    if("".equals(nickName.trim())){
                        nickName = key_phone;
                    }

                    // Formatting may return null or a short string; such numbers are dropped by
                    // the length check below.
                    key_phone = StringUtil.formatPhoneNumber(key_phone);

                    if(key_phone != null && key_phone.trim().length()>=7){
                        CallLogBean cl = new CallLogBean(key_phone, nickName);
                        Contact fd = new Contact();
                        fd.setUsername(key_phone);
                        fd.setNickName(nickName);
                        fd.setPhone(key_phone);
                        // Only the address-book path stores friends, with net false, a fixed
                        // email, the session user as user id and a sign for sorting.
                        if(!isStoreContact){
                            fd.setNet(false);
                            fd.setEmail("mock@gmail.com");
                            fd.setUserId(factory.getSession().getUsername());//set user id for later use
                            fd.setSign(StringUtil.cn2FirstChar(nickName)); //set sign for contact sorting.
                            factory.getLocalDataAccess().storeFriend(factory, fd, false);
                        }
                        if(!list.contains(cl)){
                            list.add(cl);
                        }
                    }
                }
            }
        }

        // The flag is written after the loop, so if the loop throws, the next call reads the
        // address book again.
        if(!isStoreContact){
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("read_status", true);
            editor.commit();
        }

		return list;
	}

	/**
	 * Store new friend information in shared preferences
	 */
	public static void storeNewFriendInformation(Context con, Contact fd){
		// For username "ryan" the keys are "ryanphone" and "ryannet", which
		// deleteFriendInformation and fetchNewFriendInformation rebuild.
		String phoneKey = fd.getUsername()+"phone";
		String netKey = fd.getUsername()+"net";
		SharedPreferences sp = con.getSharedPreferences("temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(phoneKey, fd.getPhone());
		editor.putBoolean(netKey, fd.isNet());
		editor.commit();
	}

	/**
	 * Fetch and remove new friend information by user name and key, and value's class name.
	 */
	public static Object fetchNewFriendInformation(Context con, String username, String key, Class clazz){
		// Callers pass "phone" or "net" as key to reach what storeNewFriendInformation wrote.
		key = username + key;
		SharedPreferences sp = con.getSharedPreferences("temp", Context.MODE_PRIVATE);
		Object value = null;

		// The type is chosen by simple class name, and any class not listed falls back to getInt
		// with default 0.
		if(clazz.getSimpleName().equals(String.class.getSimpleName())){
			value = sp.getString(key, null);
		}else if(clazz.getSimpleName().equals(Float.class.getSimpleName())){
			value = sp.getFloat(key, 0f);//if clazz is float, the default value is float
		}else if(clazz.getSimpleName().equals(Boolean.class.getSimpleName())){
			value = sp.getBoolean(key, false);
		}else if(clazz.getSimpleName().equals(Long.class.getSimpleName())){
			value = sp.getLong(key, 0l);
		}else{
			value = sp.getInt(key, 0);
		}

		// The key is removed after it is read, so a second fetch returns the default: null, 0f,
		// false, 0l or 0.
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();

		return value;
	}

    /**
     * Deletes the stored phone and net information of the given user.
     */
	public static void deleteFriendInformation(Context con, String username){
		SharedPreferences sp = con.getSharedPreferences("temp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(username + "phone");
		editor.remove(username + "net");
		editor.commit();
	}

    /**
     * Whether the android support voice.
     */
	public static boolean isSupportVoice(){
		//get current sdk version
		String version = Build.VERSION.SDK;
		//convert to integer
		int intVersion = Integer.parseInt(version);
		// Build.VERSION.SDK holds the API level as a string; "8" parses to 8 and returns true, and
		// only levels below 3 return false.
		return intVersion>=3;
	}
	
	/**
	 * Holds a number and a nickname for GetCallLog1 and GetCallLog2.
	 */
	static public class CallLogBean implements  Serializable{
		private static final long serialVersionUID = 5937913839793386714L;
		public String phone;
		public String nickName;
		public CallLogBean(String p, String nn){
			phone = p;
			nickName = nn;
		}
		
		@Override
		public boolean equals(Object o) {
		    if (this == o) return true;
		    if (o == null || getClass() != o.getClass()) return false;

		    CallLogBean callLogBean = (CallLogBean) o;

		    // Two beans are equal when their phones are equal or both null; nickName is ignored.
		    if (phone != null ? !phone.equals(callLogBean.phone) : callLogBean.phone != null)
		    	return false;

		    return true;
		}

		@Override
		public int hashCode() {
		    // Hashes the phone alone, which matches equals.
		    int result = phone != null ? phone.hashCode() : 0;
		    return result;
		}
	}
}
