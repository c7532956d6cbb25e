/*
 * Runs as an Android service that links the chat network, an SMS receiver and the event bus to
 * local storage and the on-screen presenters. onCreate builds the factory, registers the receiver
 * and four event handlers, and starts a background thread that logs in again as needed and sends
 * CCCIA checks to peers with pending messages. Incoming messages go from onReceivedMessage to
 * handlers chosen by message type, which store the data, send receipts or replies, resend pending
 * messages and update whichever presenter has a display. Contacts from system events wait in a
 * queue that a second thread drains, and command messages reach the listeners that clients add
 * through the binder.
 */
package com.lanbetra.android.chat.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.IncomingCallActivity;
import com.lanbetra.android.chat.command.Command;
import com.lanbetra.android.chat.command.CommandListener;
import com.lanbetra.android.chat.event.IncomingCallStatusChangeEvent;
import com.lanbetra.android.chat.event.MessageSentEvent;
import com.lanbetra.android.chat.event.ReceiveCallEvent;
import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.event.ReceivedSystemMessageEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Message.Status;
import com.lanbetra.android.chat.model.Message.Type;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.FileUtils;
import com.lanbetra.android.chat.util.HttpDownloader;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuleSmsService extends Service implements ReceivedMessageEvent.Handler, ReceivedSystemMessageEvent.Handler,
		ReceiveCallEvent.Handler, MessageSentEvent.Handler {
	/**
	 * Message body used both for the I-status check that asks a peer to answer and for the
	 * D-status answer the peer sends back.
	 */
	public static final String CCCIA = "CCCIA";
	
	/**
	 * Null until onCreate runs; every handler and both threads read it, so none of them may run
	 * before onCreate.
	 */
	private AppFactory factory;
	
	/**
	 * Local binder that hands bound clients this service instance, so they can call
	 * addCommandListener and sendCommand directly.
	 */
	private SuleBinder binder = new SuleBinder();

	/**
	 * Created lazily by addCommandListener and left null until then; _deal_sule_command drops
	 * commands while it is null.
	 */
	private List<CommandListener> commandListeners;
	
	/**
	 * Contacts waiting for receiveSysMsgThread; every offer and poll holds that thread's monitor.
	 */
	private LinkedList<Contact> contactQueue = new LinkedList<Contact>();
	
	/**
	 * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
	 */
	private SmsReceiver smsReceiver;
	
	/**
	 * A bound client receives the SuleBinder, whose getService returns this instance within the
	 * same process.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come first, because the receiver, the event bus and both threads all get what they
		// need from the factory.
		factory = AppFactoryImpl.initFactory(getApplicationContext());
		
		smsReceiver = new SmsReceiver(factory);
		IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Ordered SMS broadcasts reach receivers with higher priority first, so this high value
		// puts the receiver ahead of lower-priority ones.
		smsFilter.setPriority(10000);
		factory.getRootContext().registerReceiver(smsReceiver, smsFilter);
		
		EventBus eventBus = factory.getEventBus();
		// Each registration makes this service the handler for one of the four event types it
		// implements; onDestroy removes the same four.
		eventBus.addHandler(ReceivedMessageEvent.TYPE, this);
		eventBus.addHandler(ReceivedSystemMessageEvent.TYPE, this);
		eventBus.addHandler(MessageSentEvent.TYPE, this);
		eventBus.addHandler(ReceiveCallEvent.TYPE, this);
		
		// The returned access is not kept; the call is made for its effect alone, and the check
		// thread fetches the access again itself.
		factory.getRemoteAccess();
		
		// Started last, once the factory is set, because the thread reads the session and the
		// access objects from it.
		startNewThreadCheckChatConnectionIsAvailable();
	}

	/**
	 * Releases what onCreate registered, so a service created again does not take each SMS and
	 * event a second time.
	 */
	@Override
	public void onDestroy() {
		factory.getRootContext().unregisterReceiver(smsReceiver);
		
		EventBus eventBus = factory.getEventBus();
		eventBus.removeHandler(ReceivedMessageEvent.TYPE, this);
		eventBus.removeHandler(ReceivedSystemMessageEvent.TYPE, this);
		eventBus.removeHandler(MessageSentEvent.TYPE, this);
		eventBus.removeHandler(ReceiveCallEvent.TYPE, this);
		super.onDestroy();
	}

	@Override
	public void onReceivedMessage(ReceivedMessageEvent event) {
		Message message = event.getMessage();
		
		Type type = message.getType();
		if (type.equals(Type.RECEIPT)) {
			_handle_receipt_message(message);
		} else if (type.equals(Type.C)) {
			SuleLog.i("SuleSmsService.onReceivedMessage.C", "");
			_handle_command_message(message);
		} else if (Type.F.equals(type) || Type.NORMAL.equals(type) || Type.M.equals(type) || Type.SMS.equals(type)) {
			// These four types share the normal path and are marked D before handling; types not
			// listed in any branch are ignored.
			message.setStatus(Status.D);
			_handle_normal_message(message);
		} else if (Type.N.equals(type)) {
			_handle_update_user_message(message);
		}
	}
	
	/**
	 * Reads a JSON array of user records and updates each matching local contact's sign and
	 * nickname.
	 */
	private synchronized void _handle_update_user_message(Message message) {
		String content = message.getMessage();
		
		try {
			// A JSONException part way through stops the loop, so the entries before the bad one
			// stay updated and the rest are skipped.
			JSONArray contactArray = new JSONArray(content);
			int length = contactArray.length();
			
			for(int i = 0; i < length; i++) {
				JSONObject object = contactArray.getJSONObject(i);
				
				String username = object.getString("username");
				String displayname = object.getString("displayname");
				String showName = object.getString("pinyin");
				String isNet = object.getString("isNet");
				// A value that is a mobile phone number counts as true; otherwise parseBoolean
				// gives true only for "true" in any case, so "yes" or an empty string gives false.
				boolean nNet = StringUtil.isMobilePhone(isNet) ? true : Boolean.parseBoolean(isNet);
				
				// The "pinyin" value is passed before "displayname", in the order this update
				// method takes them.
				factory.getLocalDataAccess().updateContctSignAndNickname(username, showName, displayname, nNet, factory.getSession());
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理客户端之间维持链接可用的C类型消息
	 * <li>CCCIA  聊天工具连接是可用的</li>
	 */
	private synchronized void _handle_command_message(Message message) {
		// Commands that carry the user's own name as sender are skipped, so a CCCIA this client
		// sent is never answered by itself.
		if(Type.C.equals(message.getType()) && !message.getSender().equals(factory.getSession().getUsername())) {
			if(message.getMessage().equals(SuleSmsService.CCCIA)) {
				// A D-status CCCIA is a peer's answer to this client's check, so the peer is
				// reachable and its pending messages can be sent again.
				if(Message.Status.D.equals(message.getStatus())) {
					SuleLog.i("SuleSmsService._handle_command_message CCCIA success the client["+message.getSender()+"], it is available ", "");
					
					String u = factory.getSession().getUsername();
					String f = message.getSender();
					// The cutoff passed to the query is the current time minus 40 seconds (40 *
					// 1000 ms).
					sendUnsuccessfullyMessageAgain(u, f, System.currentTimeMillis() - 40 * 1000);
					
				} else if(Message.Status.I.equals(message.getStatus())) {
					SuleLog.i("SuleSmsService._handle_command_message receive CCCIA command from ["+message.getSender()+"]", "");
					
					// The answer reuses the create and receive times of the check it answers, and
					// it is sent with sendNoReceipt, so no receipt follows it.
					Message msg = new Message();
					msg.setSender(factory.getSession().getUsername());
					msg.setReceiver(message.getSender());
					msg.setType(Type.C);
					msg.setStatus(Status.D);
					msg.setMessage(SuleSmsService.CCCIA);
					msg.setCreateTime(message.getCreateTime());
					msg.setReceiveTime(message.getReceiveTime());
					factory.getRemoteAccess().sendNoReceipt(msg);
					
					SuleLog.i("SuleSmsService._handle_command_message already receipt CCCIA command from ["+message.getSender()+"]", "");
				} 
			}
			
			// Tested on its own after the CCCIA check, so a body matching both would be handled by
			// both blocks.
			if(message.getMessage().startsWith("%SULE_COMMAND%")) {
				if(Message.Status.I.equals(message.getStatus())) {
					Command command = Command.parserCommand(message.getMessage(), factory);
					// A returning command is answered by turning the incoming message around in
					// place, which changes the message object the event carries.
					if(command.isReturn()) {
						String sender = message.getSender();
						
						message.setReceiver(sender);
						message.setSender(factory.getSession().getUsername());
						message.setStatus(Status.D);
						message.setMessage(command.getCommandString());
						factory.getRemoteAccess().sendNoReceipt(message);
						
						SuleLog.i("SuleSmsService._handle_command_message already receipt SULE_COMMAND command from ["+sender+"]", "");
					} else {
						_deal_sule_command(command);
					}
					
				} else if(Message.Status.D.equals(message.getStatus())) {
					// A D-status command is the other side's answer, so its string is parsed again
					// and passed to the listeners.
					SuleLog.i("SuleSmsService._handle_command_message SULE_COMMAND success the client [" +message.getSender()+ "]", "");
					
					_deal_sule_command(message.getMessage());
				}
			}
		}
	}

	/**
	 * Receipts carry the create time of the message they confirm, copied in sendReceiptMessage, so
	 * sender plus create time find the stored message.
	 */
	private synchronized void _handle_receipt_message(Message message) {
		SuleLog.i("SuleSmsService._handle_receipt_message", message.toString());
		
		String username = factory.getSession().getUsername();
		String friendName = message.getSender();
	    long createTime = message.getCreateTime();
	    Message.Status status = message.getStatus();
	    
		factory.getLocalDataAccess().updateMessageStatus(username, friendName, createTime, status);
		// Here the cutoff is the current time minus five minutes (60 * 1000 * 5 ms).
		sendUnsuccessfullyMessageAgain(username, friendName, System.currentTimeMillis() - 60 * 1000 * 5);

		if(factory.getRecentContactPresenter().getDisplay() != null) {
			factory.getRecentContactPresenter().onReceivedReceiptMessage(message);
		}
		// The chat presenter only hears about receipts from the user whose chat is open on screen.
		if(isChatActivity() && message.getSender().equals(getChatUsername())) {
			factory.getPrivateChatPresenter().onReceivedReceiptMessage(message);
		}
	}
	
	/**
	 * The pending messages are queried on the caller's thread while this object's lock is held,
	 * and the sending then runs on a new low-priority thread.
	 */
	private synchronized void sendUnsuccessfullyMessageAgain(String username, String receiver, long time) {
		final List<Message> unsuccessfullyMessages = factory.getLocalDataAccess().
					getUnsuccessfullySentMessage(username, receiver, time);
		
		Thread sendUnsuccessfullyMessageThread = new Thread(new Runnable(){

			@Override
			public void run() {
				for(int i = 0; i < unsuccessfullyMessages.size(); i++) {
					Message m = unsuccessfullyMessages.get(i);
					SuleLog.i("sendUnsuccessfullyMessageAgain", "status["+m.getStatus()+"]");
					
					factory.getRemoteAccess().sendNoReceipt(unsuccessfullyMessages.get(i));
					// Each message is marked D in the store right after sendNoReceipt returns, one
					// at a time, in list order.
					factory.getLocalDataAccess().updateMessageStatus(m.getId(), Status.D);
				}	
			}
		});
		sendUnsuccessfullyMessageThread.setPriority(Thread.MIN_PRIORITY + 1);
		sendUnsuccessfullyMessageThread.start();
	}
	
	private void _handle_normal_message(Message message) {	
		try {
			SuleLog.i("SuleSmsService._handle_normal_message", "");
			
			// A message already stored under the same sender, receiver and create time is a
			// repeat; it gets no receipt, no storage and no notice.
			Message lmsg = factory.getLocalDataAccess().getMessage(message.getSender(), message.getReceiver(), message.getCreateTime());
			if(lmsg == null) {
				// The receipt goes out before anything is stored, so the sender learns of delivery
				// even if a later step throws.
				sendReceiptMessage(message);

				Contact sender = new Contact();
				sender.setUsername(message.getSender());
				sender.setNickName(message.getSenderNickName());
				sender.setPhone(message.getTelephone());
				sender.setNet(!message.isSMS());
				// With no phone number in the message, the server is searched by sender name, and
				// the first match found supplies the phone number.
				if(sender.getPhone() == null || "".equals(sender.getPhone())) {
					Set<String> contactNames = new HashSet<String>();
					contactNames.add(message.getSender());
					List<Contact> contacts = factory.getSuleServer().searchContactsByNames(contactNames, factory.getSession().getUsername());
					if(contacts.size() > 0) {
						Contact c = contacts.get(0);
						sender.setPhone(c.getPhone());
					}
				}

				factory.getLocalDataAccess().storeHistory(message);
				// The result tells whether the recent-contact data changed, and it decides below
				// whether the list display is refreshed.
				boolean nDataChange = factory.getLocalDataAccess().updateRecentContact(factory.getSession().getUsername(), sender, message);
				AndroidUtil.storeNewFriendInformation(getApplicationContext(), sender);
				
				// The body of an F message is JSON whose "local" value names the image file and
				// whose "remote" value is where it is downloaded from.
				if(Type.F.equals(message.getType())) {        //下载图片
					JSONObject object = new JSONObject(message.getMessage());
					String miniPath = object.getString("local");
					String remotePath = object.getString("remote");
					String imageFolder = FileUtils.getImageStorePath() + File.separator;
					// The image is downloaded only when the local name resolves inside the image
					// folder; otherwise the message is still stored, with no file.
					if(isInsideFolder(imageFolder, miniPath)) {
						HttpDownloader.downImageFile(remotePath, imageFolder, miniPath);
					}
				}                                                                 
				
				if(factory.getRecentContactPresenter().getDisplay() != null) {
					if(nDataChange) {
						factory.getRecentContactPresenter().getDisplay().refresh();
					}
					
					factory.getRecentContactPresenter().onReceivedMessage(message);
				}
				// If the sender's chat is open, the message is shown there and marked R at once,
				// together with the conversation; otherwise only a notice is played.
				if(isChatActivity() && message.getSender().equals(getChatUsername())) {
					// SMS messages make no sound in either branch.
					if(!Type.SMS.equals(message.getType())) {
						PresenterUtil.playNotifyMember(getApplicationContext());
					}
					
					factory.getPrivateChatPresenter().onReceivedMessage(message);
					factory.getLocalDataAccess().updateMessageStatus(message.getSender(), 
							message.getReceiver(), message.getCreateTime(), Status.R);
					factory.getLocalDataAccess().updateConversationStatus(factory.getSession().getUsername(), 
							message.getSender(), Status.R);
				} else {
					if(!Type.SMS.equals(message.getType())) {
						PresenterUtil.playNotifyTip(factory, getApplicationContext(), message);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves both paths to canonical form and checks that the target lies under the folder.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching; base "/a/img" makes
			// prefix "/a/img/", so "/a/img2/x.png" fails while "/a/img/x.png" passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the folder, so no download
			// happens.
			return false;
		}
	}
	
	private void sendReceiptMessage(Message message) {
		Message msg = new Message();
		msg.setSender(factory.getSession().getUsername());
		msg.setReceiver(message.getSender());
		msg.setType(Type.RECEIPT);
		msg.setStatus(Status.D);
		// Copying the create time is what lets the far side's _handle_receipt_message find the
		// original message.
		msg.setCreateTime(message.getCreateTime());
		msg.setReceiveTime(message.getReceiveTime());
		factory.getRemoteAccess().sendNoReceipt(msg);
	}

    @Override
    public void onReceivedSystemMessage(ReceivedSystemMessageEvent event) {
        SuleLog.i("SuleSmsService.onReceivedSystemMessage", event.toString());
        
        if(event.isNotifyFriends()) {
            Contact contact = event.getContact();
            offerContact(contact);
            
            // The worker thread starts on the first notify-friends event. Later events wake it
            // if it is waiting; if it is busy, it picks up the queued contact on its next loop.
            if(Thread.State.NEW.equals(receiveSysMsgThread.getState())) {
                receiveSysMsgThread.start();
                
            } else {
                synchronized (receiveSysMsgThread) {
                    receiveSysMsgThread.notify();
                }
            }
        }
    }
    
    /**
     * Offers under the worker's monitor so the queue is never changed while the worker reads it.
     */
    private void offerContact(Contact contact) {
        synchronized (receiveSysMsgThread) {
            this.contactQueue.offer(contact);
        }
    }


    /**
     * Records an outgoing message as history and as a recent contact, and makes sure the receiver
     * is stored as a friend.
     */
    @Override
    public void onMessageSent(MessageSentEvent event) {
        Message message = event.getMessage();
        
        Contact friendContact = new Contact();
        friendContact.setUsername(message.getReceiver());
        friendContact.setNickName(message.getReceiverNickName());
        friendContact.setPhone(message.getTelephone());
        friendContact.setNet(!Type.SMS.equals(message.getType()));
        // Both net and SMS receivers are stored with miss set to true.
        friendContact.setMiss(true);
        
        factory.getLocalDataAccess().storeFriend(factory, friendContact, true);
        factory.getLocalDataAccess().storeHistory(message);
        factory.getLocalDataAccess().updateRecentContact(factory.getSession().getUsername(), friendContact, message);
        // The contact-list presenter is told of every sent message, while the other two are told
        // only when they have a display.
        factory.getContactListPresenter().onMessageSent(message);

        if(factory.getRecentContactPresenter().getDisplay() != null) {
            factory.getRecentContactPresenter().onMessageSent(message);
        }
        if(isChatActivity() && message.getReceiver().equals(getChatUsername())) {
            factory.getPrivateChatPresenter().onMessageSent(message);
        }
    }
	
	/**
	 * True only when the private chat presenter has a display and reports itself as active.
	 */
	private boolean isChatActivity() {
		return factory.getPrivateChatPresenter().getDisplay() != null 
				&& factory.getPrivateChatPresenter().isActivity();
	}
	
	/**
	 * Returns null when no chat display exists; callers check isChatActivity first, so the null is
	 * never compared.
	 */
	private String getChatUsername() {
	    return factory.getPrivateChatPresenter().getDisplay() != null 
	                ? factory.getPrivateChatPresenter().getDisplay().getUsername() : null;
	}
	
	@SuppressWarnings("unused")
	private boolean isRecentlyContactActivity() {
		return factory.getRecentContactPresenter().getDisplay() != null && 
				factory.getRecentContactPresenter().isActivity();
	}

	private void startNewThreadCheckChatConnectionIsAvailable() {
		// Starting a thread twice throws IllegalThreadStateException, so the thread is started
		// only while it is still NEW.
		if(Thread.State.NEW.equals(ccciaThread.getState())) {
			ccciaThread.setPriority(Thread.MIN_PRIORITY);
			ccciaThread.start();
		}
	}
	
	/**
	 * Built when the service object is constructed but started only by onCreate; it never ends,
	 * looping once about every minute.
	 */
	private Thread ccciaThread = new Thread(new Runnable(){

		@Override
		public void run() {
			SuleLog.println("SuleSmsService.startNewThreadCheckChatConnectionIsAvailable");
			
			Session session = factory.getSession();
			LocalDataAccess localDataAccess = factory.getLocalDataAccess();
			RemoteAccess remoteAccess = factory.getRemoteAccess();
			JabberVoipAccess jabberVoipAccess = factory.getVoipRemoteAccess();
			
			Message message = new Message();
			message.setType(Type.C);
			message.setStatus(Status.I);
			message.setMessage(SuleSmsService.CCCIA);
			int i = 0;
			while(true) {
				try {
					// Nothing is done until the session says the user has logged in at least once.
					if(session.isLoginedBefore()) {
						if(!remoteAccess.checkAccountIsLogined()) {
							remoteAccess.login();
						}
						
						if(AndroidUtil.isSupportVoice() && !jabberVoipAccess.checkAccountIsLogined()) {
							jabberVoipAccess.login();
						}

						// Only receivers with unsent messages get a check; their D-status answers
						// lead to the resend in _handle_command_message.
						Set<String> receivers = localDataAccess.getUnsuccessfullySentMessageReceivers(session.getUsername());
						for(String receiver : receivers) {
							remoteAccess.sendCCCIAMessage(receiver);
							SuleLog.i("SuleSmsService.cccia_thread, already sent the CCCIA command to ["+receiver+"]", "");
						}
					}
				} catch (Exception e) {
					// Any exception ends only the current round, and the finally block still
					// sleeps and counts.
					SuleLog.i("SuleSmsService.cccia_thread.Exception", e.getMessage());
					
				} finally {
					try {
						Thread.sleep(1000 * 60);
					} catch (InterruptedException e) {
					}
					
					// The counter rises once per round, so on every tenth round (about ten
					// minutes) a CCCIA goes to the user's own name and the counter is reset to 0.
					if(++i == 10) {
						i = 0;
						
						factory.getRemoteAccess().sendCCCIAMessage(session.getUsername());
						SuleLog.println("SuleSmsService.cccia_thread, already sent the CCCIA command to yourself");
					}
				}
			}
		}
	});
	
	/**
	 * Worker that handles queued contacts one at a time, with a 2-second gap between them. It
	 * waits on its own monitor while the queue is empty; the queue is read and offered to under
	 * that same monitor, so a contact offered before the wait always wakes it.
	 */
	private Thread receiveSysMsgThread = new Thread(new Runnable(){

        @Override
        public void run() {
            while(true) {
                
                // The empty flag is read while the lock is held, so the work outside the lock goes
                // by the state the worker actually saw.
                Contact contact = null;
                boolean empty;
                synchronized (receiveSysMsgThread) {
                    empty = contactQueue.isEmpty();
                    if(empty) {
                        try {
                            // After a wake-up the loop starts again and reads the queue afresh,
                            // instead of assuming that a contact is there.
                            receiveSysMsgThread.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        contact = contactQueue.poll();
                    }
                }
                
                // The contact is handled outside the lock, so offerContact is not blocked during
                // storage or UI work.
                if(!empty) {
                    notifyReceiveSystemMessage(contact);
                    try {
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        notifyReceiveSystemMessage(contact);
                    }
                }
            }
        }
	});
	
	/**
	 * Turns a contact from a system event into a SYS message from that contact, then stores it and
	 * shows it as if it had been received.
	 */
	private void notifyReceiveSystemMessage(Contact contact) {
		if(contact != null) {
		    String user = factory.getSession().getUsername();
			String friendUser = contact.getUsername();

			Message message = new Message();
			message.setMessage(getString(R.string.maybe_contact_to_chat, contact.getNickName()));
			message.setReceiver(user);
			message.setSender(friendUser);
			message.setSenderNickName(contact.getNickName());
			message.setType(Type.SYS);
			message.setStatus(Message.Status.D);
			
			// The message is stored with the nickname from the event, before the local friend
			// lookup below can replace it.
			factory.getLocalDataAccess().storeHistory(message);
			factory.getLocalDataAccess().updateRecentContact(user, contact, message);
			
			Contact friendContact = factory.getLocalDataAccess().findFriend(user, friendUser);
			if(friendContact != null) {
				// A friend that is stored as not net is switched to a system user, and the contact
				// is then marked as net.
				if(!friendContact.isNet()) {
					factory.getLocalDataAccess().updateFriendToSystemUser(user, friendUser);
				}
				message.setSenderNickName(friendContact.getNickName());
				contact.setNickName(friendContact.getNickName());
				contact.setNet(true);
			} else {	//找到联系人就更新存放的对应关系，没找到就重新存放对应关系 
				AndroidUtil.storeNewFriendInformation(getApplicationContext(), contact);
			}
			
			if(factory.getRecentContactPresenter().getDisplay() != null) {
				factory.getRecentContactPresenter().onReceivedMessage(message);
			}
			// As in _handle_normal_message, an open chat with this sender shows the message and
			// marks it R; otherwise a notice tip is played.
			if(isChatActivity() && message.getSender().equals(getChatUsername())) {
				factory.getPrivateChatPresenter().onReceivedMessage(message);
				factory.getLocalDataAccess().updateMessageStatus(message.getSender(), message.getReceiver(), message.getCreateTime(), Status.R);
			} else {
				PresenterUtil.playNotifyTip(factory, this, message);
			}
		}
	}

	@Override
	public void onReceiveCall(ReceiveCallEvent event) {
		SuleLog.i("SuleSmsService.onReceiveCall", event.getUsername());
		
		JabberVoipAccess voipAccess = factory.getVoipRemoteAccess();
		// The activity is opened only while the current voip status is at most WATING_CALL, and
		// the status is set to RECEIVED before it opens.
		if(voipAccess.getCurrentStatus() <= IncomingCallStatusChangeEvent.WATING_CALL) {
			voipAccess.setCurrentStatus(IncomingCallStatusChangeEvent.RECEIVED);

            PresenterUtil.notifySameAsInCalling(getApplicationContext());
			
			Intent intent = new Intent();
			// A service is not an activity context, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("username", event.getUsername());
			intent.setClass(this, IncomingCallActivity.class);
			startActivity(intent);
		}
	}
	
	public class SuleBinder extends Binder {
		
		public SuleSmsService getService() {
			return SuleSmsService.this;
		}
	}
	
	/**
	 * Null listeners are ignored; the same listener added twice is kept twice and then gets each
	 * command twice.
	 */
	public void addCommandListener(CommandListener listener) {
		if(listener != null) {
			if(commandListeners == null) {
				commandListeners = new ArrayList<CommandListener>();
			}
			commandListeners.add(listener);
		}
	}
	
	/**
	 * Removes one matching entry; when nothing was ever added, the call does nothing.
	 */
	public void removeCommandListener(CommandListener listener) {
		if(listener != null && commandListeners != null) {
			commandListeners.remove(listener);
		}
	}
	
	/**
	 * 已登录时，给命令指定的接收者发送C类型的命令消息
	 * @param command
	 */
	public void sendCommand(Command command) {
		if(command != null) {
			SuleLog.i("SuleSmsService.sendCommand", command.toString());
			
			// When the user has never logged in, the command is dropped with no error or retry.
			if(factory.getSession().isLoginedBefore()) {
				Message message = new Message();
				message.setType(Type.C);
				message.setStatus(Status.I);
				message.setMessage(command.getCommandString());
				message.setReceiver(command.getReceiver());
				message.setSender(factory.getSession().getUsername());
				
				factory.getRemoteAccess().sendNoReceipt(message);
			}
		}
	}
	
	private void _deal_sule_command(String commandInMessageString) {
		Command command = Command.parserCommand(commandInMessageString, factory);
		_deal_sule_command(command);
	}
	
	/**
	 * Passes the command to each registered listener in the order they were added.
	 */
	private void _deal_sule_command(Command command) {
		if(commandListeners == null) {
			return;
		}
		for(CommandListener commandListener : commandListeners) {
			commandListener.onCommand(command);
		}
	}

	/**
	 * Returns the factory that AppFactoryImpl.initFactory gives for this service as context,
	 * rather than reading the field set in onCreate.
	 */
	public AppFactory getAppFactory() {
		return AppFactoryImpl.initFactory(this);
	}
}
