/*
 * Static helpers that the chat screens call for post-login work, background contact sync, device
 * details and user alerts. onLogined runs the login sequence in this order: it puts the user in
 * the session, logs in the remote channels, saves the session, and starts a poller that keeps
 * merging contacts into friends until storeAllContacts sets read_status_finished in the
 * local_user_info preferences. It then uploads the address book and opens the conversation list.
 * The alert methods read their sound, vibration and LED switches from those same preferences and
 * post notifications under id 0, or under the layout ids that clearNotification and
 * clearCallNotification cancel. Static fields hold cached device details and the player and
 * vibrator of a ring in progress, which notifySameAsInCalling and stopNotifySameAsInCalling share.
 */
package com.lanbetra.android.chat.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.IncomingCallActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.AddressBook;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.presenter.PrivateChatPresenter;
import com.lanbetra.android.chat.service.SuleSmsService;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;
import com.lanbetra.android.chat.sqllite.LocalDataAccessImpl;

import java.io.IOException;
import java.util.List;

/**
 * 视图展示公用类
 */

public class PresenterUtil {

	public static String currentActivity = "";
	
	/**
	 * Filled lazily by getDeviceInfo; both stay null until first read, and the number stays null
	 * while the SIM is not ready.
	 */
	private static String device_id = null;
	private static String current_phone_number = null;
	/**
	 * The ring player and the repeating vibrator of the current incoming-call alert, kept static
	 * so stopNotifySameAsInCalling can stop what notifySameAsInCalling started.
	 */
	private static MediaPlayer nodify_in_calling = null;
	private static Vibrator vibrator = null;
	
	/**
	 * 登陆或注册成功以后的处理
	 * @param factory
	 * @param user
	 * @param activity
	 * @param resend
	 */
	public static void onLogined(final AppFactory factory, Contact user, Activity activity, final boolean resend) {
	
		// 把联系人相关的信息写入相应的cache中
		writeToSession(factory.getSession(), user);

		// 登录成功以后，激活长链接服务
		factory.getRemoteAccess().login();
		// Voice login runs only where voice is supported; the message channel login above always
		// runs.
		if(AndroidUtil.isSupportVoice()) {
			factory.getVoipRemoteAccess().login();
		}
		
		// 改变登录和登出状态
		LocalResolver.updateLoginStatus(activity.getApplicationContext(), true);

		// 把联系人相关的信息写入相应的数据库中
		writeToLocalDatabase(factory.getLocalDataAccess(), factory.getSession());
		
		// 从数据库中读取数据，字段read_status由unread修改为reader
		updateReadedContactToMyFriend(activity.getApplicationContext(), factory);
		
		// 上传通讯录
		sendBookList(factory, resend);
		
		// 跳转到ConversationListActivity
		Intent intent = new Intent();
		// CLEAR_TOP with SINGLE_TOP reuses an existing ConversationListActivity and removes the
		// activities above it instead of stacking a new copy.
		intent.setClass(activity, ConversationListActivity.class);
		intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		activity.startActivity(intent);
		// Finishing the calling login or register screen keeps Back from returning to it.
		activity.finish();
    	
        try {
        	// A detached thread defers the server contact sync: it sleeps 120 seconds (120*1000
        	// ms), then syncs with the session's username and phone. Any failure is only printed,
        	// and nothing here joins or interrupts the thread.
        	new Thread(
        		new Runnable(){
					public void run() {
						try {
							Thread.sleep(120*1000);
	        				factory.getSuleServer().sychronousContact(factory.getSession().getUsername(), factory.getSession().getPhone());
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (RemoteAccessException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}   		
        		} 
        	).start();
        } catch (Exception e) {
	    	
	    }
        
      
	}
	
	// 把通讯录数据从通讯录内容提供者读取出来存放到数据库中
	@SuppressWarnings("unused")
	private static void writePhoneContactToContact(final AppFactory factory, final Context context) {
		// Runs on an AsyncTask worker. An address-book entry may hold several numbers joined by
		// '|', and each one that normalises to a mobile number is stored as a non-network friend
		// whose username and phone are that number.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				LocalDataAccess db_access = factory.getLocalDataAccess();
				Contact contact = new Contact();

				List<AddressBook> abs = LocalResolver.readAllContacts(context.getContentResolver(),
						factory.getSession().getUsername());
				int length = abs.size();
				for (int j = 0; j < length; j++) {
					AddressBook book = abs.get(j);
					
					String[] phone_list = book.getPhones().split("\\|");
					int phone_count = phone_list.length;
					String nick_name = book.getDisplayName();
					for (int i = 0; i < phone_count; i++) {
						String real_phone = StringUtil.formatPhoneNumber(phone_list[i]);
						// 非手机号码丢掉
						if (!StringUtil.isMobilePhone(real_phone))
							continue;
						// An entry with a blank display name takes its first valid number as
						// nickname; because nick_name is reassigned, later numbers of the same
						// entry keep that first number as nickname.
						if (nick_name.trim().equals("")) {
							nick_name = real_phone;
						}
						contact.setNickName(nick_name);
						contact.setEmail(book.getEmails());
						contact.setPhone(real_phone);
						contact.setUsername(real_phone);
						contact.setSign(StringUtil.cn2FirstChar(nick_name));
						contact.setNet(false);
						db_access.storeFriend(factory, contact, false);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				super.onPostExecute(result);

				// 完成读取之后把读取的状态写入sharedPrefrence
				SharedPreferences preferences = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
				// onPostExecute runs on the main thread after the loop has stored every entry, so
				// read_status is written only after the import finishes.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("read_status", true);
				editor.commit();
			}
		}.execute();

	}
	
	// 把周边人从unreaded状态修改为readed状态
	private static void updateReadedContactToMyFriend(final Context context, final AppFactory factory) {
		try {
	        // Polls on its own thread. Each pass merges contacts into friends for the session
	        // user, then exits if storeAllContacts has set read_status_finished, or else waits 2
	        // seconds and repeats. The merge runs at least once, and the loop keeps going as long
	        // as the flag stays unset.
	        Thread thread = new Thread(new Runnable(){
	    		public void run() {
					SharedPreferences preferences = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
					while(true) {						
						 // 从本地数据库中把从通讯录读取出来的联系人，找到user_info头像信息赋给我的朋友
						factory.getLocalDataAccess().updateContactsToMyFriend(factory.getSession().getUsername());
						if(preferences.getBoolean("read_status_finished", false)) {
							break;
						} else {
							try {
								Thread.sleep(2*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}			    		
	    		}   		
	    	});
	        thread.start();
        } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * 保存用户信息到session
	 * @param session
	 * @param user
	 */
	private static void writeToSession(Session session, Contact user) {
		session.setContact(user);
	}
	
	/**
	 * 保存session到本地数据库
	 * @param localDataAccess
	 * @param session
	 */
	private static void writeToLocalDatabase(LocalDataAccess localDataAccess, Session session) {
		// Called after writeToSession, so the saved session already carries the logged-in contact.
		localDataAccess.storeSession(session);
	}
	

	/**
	 * 启动Android聊天服务
	 * @param context
	 */
	public static void startAndroidChatService(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				// The service is started from the AsyncTask worker, which is then held for one
				// second; an interrupt only ends that wait early.
				context.startService(new Intent(context, SuleSmsService.class));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * 显示错误提示
	 * @param context
	 * @param errMsg
	 */
	public synchronized static void showError(Context context, String errMsg) {
		// synchronized on the PresenterUtil class, so it shares one lock with storeAllContacts,
		// and a long contact import delays error toasts.
		Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Both getters fill the cache through getDeviceInfo and may return null: the id when
	 * TelephonyManager has none, the number when the SIM is not ready or the line number is
	 * unknown.
	 */
	public static String getDeviceId(Context context) {
		getDeviceInfo(context);
		return device_id;
	}
	
	public static String getPhoneNumber(Context context) {
		getDeviceInfo(context);
		return current_phone_number;
	}
	
	private static void getDeviceInfo(Context context) {
		// The lookup repeats on every call while either value is null, so a missing number causes
		// a fresh TelephonyManager query, and the device id is read again, each time.
		if (device_id == null || current_phone_number == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = tm.getDeviceId();
			if (  TelephonyManager.SIM_STATE_READY == tm.getSimState() ) { 
				current_phone_number = tm.getLine1Number();
			}
		}			
	}
	
	/**
	 * 将通讯录数据加入到数据库中
	 */
	public synchronized static void storeAllContacts(AppFactory factory, Context context) {
        // Imports every address-book entry under owner "my" as a mock friend of the session; the
        // flag set afterwards ends the polling thread of updateReadedContactToMyFriend.
        List<AddressBook> addressBooks = LocalResolver.readAllContacts(context.getContentResolver(), "my");
        for (AddressBook ba : addressBooks) {
        	factory.getLocalDataAccess().storeMockFriend(ba.toContacts("my"), factory.getSession());
        }  
        
        SharedPreferences preferences = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
		// The flag is written only while it is still false, so repeat imports skip the commit.
		if(!preferences.getBoolean("read_status_finished",false)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("read_status_finished", true);
			editor.commit();
		}
	}
	
	/**
	 * Starts an incoming-call alert that lasts until stopNotifySameAsInCalling: a looping default
	 * ringtone when sound is on and a repeating vibration when vibration is on. Both switches
	 * default to on when they were never saved.
	 */
	public static void notifySameAsInCalling(Context context) {
		SharedPreferences settings = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
        Boolean setting_playing_sound = settings.getBoolean(context.getString(R.string.settings_sound), true);
        if (setting_playing_sound) {    
    		// A player left over from an earlier ring is released before a new one is made, so two
    		// ringtones never overlap. With no ringtone set the URI is null, which MediaPlayer.create
    		// does not take, so no player is made.
    		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    		if (nodify_in_calling == null) {
    			nodify_in_calling = ringtone == null ? null : MediaPlayer.create(context, ringtone);
    		} else {     		
    			nodify_in_calling.stop();
    			nodify_in_calling.release();
    			nodify_in_calling = null;
    			nodify_in_calling = ringtone == null ? null : MediaPlayer.create(context, ringtone);
    		}

    		// There is no player when no ringtone is set or MediaPlayer.create cannot load it; the
    		// call then only vibrates.
    		if (nodify_in_calling != null) {
    			nodify_in_calling.setLooping(true);
    			try {
    				// MediaPlayer.create returns a player that is already prepared, so stop and
    				// prepare return it to the prepared state before start. An IOException from
    				// prepare is only logged, and the call then only vibrates.
    				nodify_in_calling.stop();
    				nodify_in_calling.prepare();
    				nodify_in_calling.start();
    			} catch (IOException e) {
    				SuleLog.println(e.getMessage());
    			}
    		}
        }
    	
        Boolean setting_vibration = settings.getBoolean(context.getString(R.string.settings_vibration), true);
        if (setting_vibration) {
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notification = new Notification();
    		if (vibrator != null) {
    			vibrator.cancel();
    			vibrator = null;
    		}
    		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    		// The pattern {1000, 1000} waits one second and then vibrates for one second; repeat
    		// index 0 loops it from the start until cancel().
    		vibrator.vibrate(new long[] {1000, 1000}, 0);
    		// An empty notification is posted under id 0, the id the message sound, vibration and
    		// LED alerts also use, so each post replaces the previous one.
    		notificationManager.notify(0, notification);
        }
	}
	
	/**
	 * Stops and releases the player and cancels the vibration; resetting both fields to null makes
	 * a second call do nothing.
	 */
	public static void stopNotifySameAsInCalling() {
		if (nodify_in_calling != null) {
			nodify_in_calling.stop();
			nodify_in_calling.release();
			nodify_in_calling = null;
		}
		
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
	
	/**
	 * 播放提示音
	 */
	public static void playNotifyMember(Context context) {
		// 播放收到消息提示音
		playReceivedMessageSound(context);
		
		// 播放收到消息震动
		playReceivedMessageVibration(context);
		
		// 点亮LED灯
		lightenLEDScreen(context);
	}
	
	/**
	 * Plays the same alerts as playNotifyMember and adds a status-bar entry that opens the
	 * sender's chat.
	 */
	public static void playNotifyTip(final AppFactory factory, Context context, Message message) {
		// 播放收到消息提示音
		playReceivedMessageSound(context);
		
		// 播放收到消息震动
		playReceivedMessageVibration(context);
		
		// 点亮LED灯
		lightenLEDScreen(context);
		
		// 通知栏中显示提示
		showReviewedMessageTip(factory, context, message);
	}

	/**
	 * Posts an auto-cancelling entry that opens IncomingCallActivity. Its id is the
	 * activity_call_user layout id, so clearCallNotification removes it and a repeat post replaces
	 * it.
	 */
	public static void playCallNotify(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = R.drawable.icon;			
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent(context, IncomingCallActivity.class);

		// With request code 0 and no flags, an earlier matching PendingIntent is reused unchanged.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

		n.setLatestEventInfo(
				context, 
				context.getString(R.string.app_name),
				"速聊网络电话",
				pi);
		
		nm.notify(R.layout.activity_call_user, n);
	}


	
	/**
	 * 检查是否存在用户数据记录登录信息
	 */
	public static void checkLoginBeforeAndIntoRecentlyContact(final Context context, final AppFactory factory) {		
		// Resolves a session on a worker thread in up to three steps: the factory's session; if
		// that is null, the one held by the factory's local data access; if there is still none,
		// or there is no factory, the one from LocalDataAccessImpl.GetIns(context). The task
		// yields true only when a session is found and it reports isLoginedBefore.
		new AsyncTask<Void, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Session session = null;				
				LocalDataAccess localDataAccess = null;
				if(factory!=null) {
					session = factory.getSession();
					if(session == null) {
						localDataAccess= factory.getLocalDataAccess();
					}		
					if(localDataAccess!=null) {
						session = localDataAccess.getSession();
					}
				}
				if(session == null) {				
					session =LocalDataAccessImpl.GetIns(context).getSession();
				}
				if(session!=null && session.isLoginedBefore()) {
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean isLoginedBefore) {					
				if(isLoginedBefore) {
					Intent intent = new Intent();
					intent.setClass(context, ConversationListActivity.class);
					intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				}
			}					
		}.execute();
	}
	
	/**
	 * 判断wifi是否连接
	 * @param inContext
	 * @return
	 */
	public static boolean isWiFiActive(Context inContext) {
	    // Returns true for the first network that is named "WIFI" and is connected; a missing
	    // manager or network list gives false.
	    Context context = inContext.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null)
	    {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}

	/**
	 * Posts a notification that carries only DEFAULT_SOUND under id 0, so the system plays its
	 * default notification sound; the switch defaults to on.
	 */
	private static void playReceivedMessageSound(Context context) {
		// 在短信状态栏显示提示音，如果设置了设置提示
    	SharedPreferences settings = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);    	
        Boolean setting_playing_sound = settings.getBoolean(context.getString(R.string.settings_sound), true);

        SuleLog.i("ChatActivity.addMessageItem", "sound enabled: " + setting_playing_sound.toString());
        if (setting_playing_sound) {
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notification = new Notification();
    		SuleLog.i("ChatActivity.addMessageItem", "notified by sound");
    		notification.defaults = Notification.DEFAULT_SOUND;
    		notificationManager.notify(0, notification);
        }
	}
	
	/**
	 * 给LCD屏幕上点亮led灯
	 * @param context
	 */
	private static void lightenLEDScreen(Context context) {
		// 如果设置了LED颜色，则点亮LED灯
    	SharedPreferences settings = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
        // The default setting of 0 means no LED. A positive value indexes
        // Constants.LCD_COLORS_LIST, so it must be below that list's length.
        int setting_led_color = settings.getInt(context.getString(R.string.settings_theme_color), 0);
       
        SuleLog.i("ChatActivity.addMessageItem", "LED color:" + setting_led_color);
        if (setting_led_color > 0) {
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notification = new Notification();
    		notification.ledARGB = Constants.LCD_COLORS_LIST[setting_led_color];
    		// The LED blinks 100 ms on and 100 ms off, and lights only because FLAG_SHOW_LIGHTS is
    		// set.
    		notification.ledOffMS = 100;
    		notification.ledOnMS = 100;
    		notification.flags = Notification.FLAG_SHOW_LIGHTS;
    		notificationManager.notify(0, notification);
        }
	}
	
	private static void playReceivedMessageVibration(Context context) {
		// 如果设置了震动提示
    	SharedPreferences settings = context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
        Boolean setting_vibration = settings.getBoolean(context.getString(R.string.settings_vibration), true);
        SuleLog.i("ChatActivity.addMessageItem", "vibration enabled: " + setting_vibration.toString());
        if (setting_vibration) {            	
        	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notification = new Notification();
    		SuleLog.i("ChatActivity.addMessageItem", "notified by vibrate");
    		
    		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A single 1000 ms buzz from a local Vibrator, separate from the static one used for
            // calls, so stopNotifySameAsInCalling does not affect it.
            vibrator.vibrate(1000);	
    		notificationManager.notify(0, notification);
        }
	}

	private static void showReviewedMessageTip(AppFactory factory, Context context, Message message) {		
		SuleLog.i("service.tip", "notified on title bar");
		
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = R.drawable.email_unread;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent(context, ChatActivity.class);
		
		// When the private chat presenter is showing this sender, its fields are refreshed from
		// the message, and its email is set to empty.
		PrivateChatPresenter chatPresenter = factory.getPrivateChatPresenter();
		if(chatPresenter.getDisplay()!=null && chatPresenter.getDisplay().getUsername().equals(message.getSender())) {
			chatPresenter.setUsername(message.getSender());
			chatPresenter.setNickName(message.getSenderNickName());
			chatPresenter.setPhone(message.getTelephone());
			chatPresenter.setEmail("");
		} 
		
		i.putExtra("username", message.getSender());
		i.putExtra("nickname", message.getSenderNickName());
		i.putExtra("phone", message.getTelephone());
		i.putExtra("email", "");

		// FLAG_CANCEL_CURRENT drops the earlier PendingIntent with request code 0, so the entry
		// opens the newest sender's chat with these extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Messages of type F show the image_message string instead of their body.
		String msg_text = Message.Type.F.equals(message.getType())?context.getString(R.string.image_message):message.getMessage();

		n.setLatestEventInfo(
				context, 
				new StringBuilder(String.valueOf(context.getString(R.string.app_name)))
				.append(context.getString(R.string.notify_new_conversation))
				.toString(),
				new StringBuilder(String.valueOf(message.getSenderNickName()))
				.append(context.getString(R.string.say))
				.append(msg_text)
				.toString(),
				pi);
		
		// The activity_chat layout id is the notification id, so each new message replaces the
		// single entry and clearNotification cancels it.
		nm.notify(R.layout.activity_chat, n);
	}
	
	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.layout.activity_chat);
	}
	
	public static void clearCallNotification(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.layout.activity_call_user);
	}
	
	/**
	 * 转换周边用户的用户名为拼音
	 * @param factory
	 */
	public static void convertContactNicknameToPinyin(final AppFactory factory) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Loads the session user's contacts returned by getUnSignedContacts for "1"
					// and passes them to the server for conversion; a RemoteAccessException is
					// only printed.
					List<Contact> unSigned = factory.getLocalDataAccess().getUnSignedContacts(factory.getSession().getUsername(), "1");
					factory.getSuleServer().convertContacts(unSigned, factory.getSession().getUsername());
				} catch (RemoteAccessException e) {
					e.printStackTrace();
				}
				return null;
			}	
			
		}.execute();
	}

	/**
	 * 上传通讯录
	 * @param factory
	 * @param isReSent
	 */
	public static void sendBookList(final AppFactory factory, final boolean isReSent) {
		try {
			// On a worker thread: reads the session user's address book and uploads it when it is
			// not empty, then sends sendCCCIAMessage five times 12 seconds apart, which holds the
			// worker for about a minute. A RemoteAccessException from the upload or from any send
			// skips the remaining steps and is logged.
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Session session = factory.getSession();
					    ContentResolver resolver = factory.getRootContext().getContentResolver();
						List<AddressBook> my_book_list = LocalResolver.readAllContacts(resolver, session.getUsername());
						if(!my_book_list.isEmpty()) {
							factory.getSuleServer().sendAddressBook(my_book_list, true, isReSent, session.getUsername()); 
						}
						SuleLog.i("PresenterUtil.sendBookList", "send contact list successful");
						for(int i=0; i< 5; i++) {
							factory.getRemoteAccess().sendCCCIAMessage(session.getUsername());
							try {
								Thread.sleep(12 * 1000);
							} catch (InterruptedException e) {							
							}
						}
					} catch (RemoteAccessException e) {
						SuleLog.i("RegisterPresenterImpl", e.getMessage());
					}
						
					return null;
				}							
			}.execute();
		} catch (Exception e) {
			
		}
	}
}
