/*
 * Reads the device's address book from the SIM card and the phone's contacts provider, merges and
 * de-duplicates the entries, and caches them in one static list shared across the process. Callers
 * usually trigger loading through load (background thread) or readAllContacts, then derive views
 * such as a mobile-number-to-name map from the cache; emptyMyContacts drops the cache so the next
 * read rebuilds it. The class also wraps small SharedPreferences helpers for timestamps and login
 * state. Phones, emails and addresses of one contact are joined into a single string with "|"
 * between values.
 */
package com.lanbetra.android.chat.net;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <h1>本机资源读取类</h1>
 * <li>通过ContentResolver读取本机一些资料及保存在各key相联的Preferences设置的值
 *
 */
public class LocalResolver {

	public static final String SIM_CONTENT_URI = "content://icc/adn";//sim卡联系人联接地址
	
	public static final String USER_SELF_SHARED_PREFERENCES = "local_user_info";//用户个人信息保存在本地的sharedpreference的名字
	
	public static final String UPDATE_CHECK_TIME = "update_check_time";//更新检查资料最近更新时间
	public static final String LAST_CHECK_TIME = "last_check_time";
	public static final String USER_STATUS_CHECK = "USER_STATUS_CHECK";
	
	public static final String MUTIL_SPLITER = "|";//多数据连接符号
	/**
	 * Process-wide cache; the synchronized static methods lock on the class, so readAllContacts,
	 * readLocalNameAndPhone, addressBookIsEmpty and emptyMyContacts never interleave with each
	 * other.
	 */
	private static List<AddressBook> all_contacts = new ArrayList<AddressBook>();//临时保存在本地的所有联系人信息
	
	
	/**
	 * Stores the current time under phone+LAST_CHECK_TIME and logs the previously stored time, or
	 * the current one on first call, then queries both contact sources again without touching the
	 * cache.
	 */
	public static void check(ContentResolver cr, SharedPreferences sp,String phone){
		String currentValue = String.valueOf(System.currentTimeMillis());
		String time = LocalResolver.logSharedPreferences(sp, phone+LAST_CHECK_TIME, currentValue);
		SuleLog.v("LocalResolver",time);

		readLocalContacts(cr, phone);
		readSimContacts(cr, phone);
	}
	
	/**
	 * 加载默认信息
	 */
	public static void load(final ContentResolver resolver,final Session session){
		// Skips starting a thread when the cache is already filled.
		if(!all_contacts.isEmpty())
			return;

		// Reads contacts off the calling thread; because readAllContacts is synchronized, a
		// concurrent caller waits for this load and then gets the filled cache.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LocalResolver.readAllContacts(resolver,session.getUsername());// 读取本机联系人
			}
		}).start();
	}
	
	/**
	 * 察看通讯录是否为空
	 * @return
	 */
	public static synchronized boolean addressBookIsEmpty(){
		if(all_contacts == null || all_contacts.isEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * <h1>读取全部通讯录信息</h1>
	 * <li>联系人来自本地联系人以及SIM卡联系人，没有按拼音排序，如果后期有需要须自行解决
	 * @param cr
	 * @param phone
	 * @return
	 */
	public static synchronized List<AddressBook> readAllContacts(ContentResolver cr,String phone){
		// Cache hit: returns the same shared list object, not a copy.
		if(!all_contacts.isEmpty())
			return all_contacts;

		if(all_contacts.size() < 1){
			List<AddressBook> temp_list = new ArrayList<AddressBook>();
			// SIM entries are added before local ones, so when both sources give the same phone
			// string the SIM entry is kept and the local one dropped.
			List<AddressBook> sim_contacts = LocalResolver.readSimContacts(cr, phone);//读取sim卡联系人
			if(sim_contacts.size() > 0)
				temp_list.addAll(sim_contacts);

			List<AddressBook> local_contacts = LocalResolver.readLocalContacts(cr, phone);//读取本地联系人
			if(local_contacts.size() > 0)
				temp_list.addAll(local_contacts);

			if(temp_list.size() > 0){
				HashMap<String, String> record = new HashMap<String, String>();
				final int length = temp_list.size();
				for(int i = 0; i < length; i++){
						AddressBook addressBook = temp_list.get(i);
						// The key is the whole joined phone string, so "A|B" and "B|A" count as
						// different contacts, and all contacts with no number share the key "" and
						// only the first of them survives.
						String key = addressBook!=null ? addressBook.getPhones() : "";
						if(!record.containsKey(key)){
							record.put(key, "");
							all_contacts.add(addressBook);
						}
				}
			}
		}

		return all_contacts;
	}
	
	/**
	 * <h1>读取sim卡联系人</h1>
	 * @param cr
	 * @return
	 */
	private static List<AddressBook> readSimContacts(ContentResolver cr,String fromWho){
		List<AddressBook> sim_contacts = new ArrayList<AddressBook>();
		Uri simUri = Uri.parse(SIM_CONTENT_URI);
		Cursor cursor = cr.query(simUri, null, null, null, null);
		if(cursor!=null){
			while(cursor.moveToNext()){
				AddressBook ab = new AddressBook();
				ab.setUsername(fromWho);
				ab.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
				String number = cursor.getString(cursor.getColumnIndex("number"));
				// SIM rows with no number are stored with "" so later split and de-duplication
				// steps get a non-null string.
				ab.setPhones(number != null ? number : "");//没有号码的sim卡联系人
				sim_contacts.add(ab);
			}
			cursor.close();
		}
		return sim_contacts;
	}
	
	/**
	 * <h1>读取本机联系人名字和手机号码信息</h1>
	 * @param cr
	 * @param phone
	 * @return
	 */
	public static synchronized Map<String, String> readLocalNameAndPhone(ContentResolver cr,String phone){
		// Maps formatted mobile number to display name; if two contacts share a number, the one
		// later in the cache overwrites the earlier name.
		Map<String, String> r = new HashMap<String, String>();
		
		if(all_contacts.isEmpty())
			LocalResolver.readAllContacts(cr, phone);
		
		int contacts_size = all_contacts.size();
		if(contacts_size >= 1){
			for (int i = 0; i < contacts_size; i++) {
				AddressBook tmp_address = all_contacts.get(i);
				// The separator is escaped because split takes a regex and a bare "|" would split
				// between every character; "A|B" yields ["A", "B"].
				String[] phoneList = tmp_address.getPhones().split("\\"+MUTIL_SPLITER);
				final int phone_list_length = phoneList.length;
				for(int j = 0; j < phone_list_length; j++){
					String p = StringUtil.formatPhoneNumber(phoneList[j]);
					// Numbers that StringUtil does not accept as mobile after formatting are left
					// out of the map.
					if(StringUtil.isMobilePhone(p))//只读手机号码
						r.put(p, tmp_address.getDisplayName());
				}
			}
		}
		return r;
	}

	/**
	 * <h1>读取本机联系人信息</h1>
	 * @param cr
	 * @param username
	 * @return
	 */
	private static List<AddressBook> readLocalContacts(ContentResolver cr,String username){
		// Uses the legacy Contacts.People provider; only id, name and primary number columns are
		// requested, while the full phone list comes from a second query per contact.
		String[] cols = new String[] {
				Contacts.People._ID,
				Contacts.People.DISPLAY_NAME,
				Contacts.People.NUMBER
				};
		Cursor cur = cr.query(Contacts.People.CONTENT_URI,
				cols,
				null,
				null,
				null);

		List<AddressBook> contact_list = new ArrayList<AddressBook>();
		while(cur.moveToNext()){
			String contact_id = cur.getString( cur.getColumnIndex(Contacts.People._ID) );
			String contact_phone = "";

			// One extra Phones query per contact row, so the cost grows with contact count.
			contact_phone = LocalResolver.readPhones(cr, cur, contact_id);//读取电话

			AddressBook ab = new AddressBook();
			ab.setDisplayName(cur.getString( cur.getColumnIndex(Contacts.People.DISPLAY_NAME) ));
			ab.setPhones(contact_phone);
			ab.setUsername(username);

			contact_list.add(ab);
		}

		cur.close();
		return contact_list;
	}
	
	/**
	 * <h1>读取联系人地址</h1>
	 * @param cr
	 * @param contact_id
	 * @return
	 */
	private static String readAddresses(ContentResolver cr,String contact_id){
		// Collects only postal-kind contact methods for this person, joined with "|".
		StringBuffer s = new StringBuffer("");
		Cursor addressCur = cr.query(Contacts.ContactMethods.CONTENT_URI,
				null,
				Contacts.ContactMethods.PERSON_ID + " = ? and "+Contacts.ContactMethods.KIND+" = ?",
				new String[]{contact_id,String.valueOf(Contacts.KIND_POSTAL)},
				null);
		
		String address = "";
		 while(addressCur.moveToNext()){
			 address = addressCur.getString(addressCur.getColumnIndex(Contacts.ContactMethods.DATA));
			 s.append(address);
			 // Appending the separator only when the row is not the last avoids a trailing "|";
			 // two addresses give "X|Y".
			 if(!addressCur.isLast()){
				s.append(MUTIL_SPLITER); 
			 }
		 }
		 
		 addressCur.close();
		 return s.toString();
	}
	
	/**
	 * <h1>读取联系人电话</h1>
	 * @param cr
	 * @param cur
	 * @param contact_id
	 * @return
	 */
	public static String readPhones(ContentResolver cr,Cursor cur,String contact_id){
		// Joins every phone number of the given person with "|", e.g. two numbers give "A|B", none
		// gives "".
		StringBuffer s = new StringBuffer("");
		Cursor phones = cr.query(Contacts.Phones.CONTENT_URI, null, Contacts.Phones.PERSON_ID + " = ?", new String[]{contact_id}, null);
		String phone = "";
		while (phones.moveToNext()) {
			phone = phones.getString(phones.getColumnIndex(Contacts.Phones.NUMBER));
			s.append(phone);
			if(!phones.isLast()){
				s.append(MUTIL_SPLITER); 
			}
		}
		phones.close();
		return s.toString();
	}
	
	/**
	 * <h1>读取联系人email</h1>
	 * @param cr
	 * @param contact_id
	 * @return
	 */
	public static String readEmails(ContentResolver cr,String contact_id){
		// Same joining pattern as readPhones, over the person's email contact methods.
		StringBuffer s = new StringBuffer("");
		Cursor eCur = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				null,
				Contacts.ContactMethods.PERSON_ID + " = ?",
				new String[]{contact_id},
				null);

		String e_mail = "";
		while (eCur.moveToNext()) {
			e_mail = eCur.getString(eCur.getColumnIndex(Contacts.ContactMethods.DATA));
			s.append(e_mail);
			if(!eCur.isLast()){
				s.append(MUTIL_SPLITER); 
			}
		}
		eCur.close();
		return s.toString();
	}
	
	/**
	 * <h1>保存数据进SharePreferences</h1>
	 * @param sp
	 * @param key
	 * @param value
	 * @return	如果该key存在,则返回key对应的值,如果key值不存在,将设置key为新的值,并返回新的值
	 */
	public static String logSharedPreferences(SharedPreferences sp,String key,String value){
		// Reads the old value before writing: with "100" stored and value "200", the key becomes
		// "200" and "100" is returned; with nothing stored, "200" is both saved and returned. A
		// null or empty value writes nothing.
		String r = sp.getString(key, "");
		if(value != null && !"".equals(value)){
			SharedPreferences.Editor e = sp.edit();
			e.putString(key, value);
			e.commit();
		}
		return (r == null || "".equals(r)) ? value : r;
	}
	
	/**
	 * <h1>清空保存在本地的本机所有联系人的引用</h1>
	 */
	public static synchronized void emptyMyContacts(){
		// Clears the shared list in place rather than replacing it, so any caller holding the list
		// returned earlier sees it emptied too.
		all_contacts.clear();
	}
	
	/**
	 * 察看是不是已经超过一段时间，判断是不是再次检查手机联系人
	 * @param sharedPreferences
	 * @param telephone
	 * @return
	 */
	public static boolean isCheckInHour(SharedPreferences sharedPreferences, String telephone) {
		long now = System.currentTimeMillis();
		// The telephone string itself is the preference key; 0 means never checked.
		long check_time = sharedPreferences.getLong(telephone, 0);

		// 60*60*1000 = 3600000 ms, one hour: a check 2 hours old returns true and restamps now,
		// one 10 minutes old returns false and leaves the stamp.
		if(check_time == 0 || (now-check_time)>(60*60*1000)){
			SharedPreferences.Editor e = sharedPreferences.edit();
			e.putLong(telephone, now);
			e.commit();
			return true;
		}
		
		return false;
	}
	
	/**
	 * 保存登录状态
	 * @param context
	 */
	public static void updateLoginStatus(Context context,boolean isLogin) {
		// The file name and the key are both "ISLOGIN"; checkLogin reads the same pair and
		// defaults to false when nothing was saved.
		SharedPreferences sp = context.getSharedPreferences("ISLOGIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("ISLOGIN", isLogin);
		ed.commit();
	}
	
	/**
	 * 取得登录状态
	 * @param context
	 */
	public static boolean checkLogin(Context context) {
		SharedPreferences sp = context.getSharedPreferences("ISLOGIN", Context.MODE_PRIVATE);
		return sp.getBoolean("ISLOGIN", false);
	}
}
