/*
 * Places and receives voice calls over an XMPP connection using Smack's Jingle extension, and
 * reports call progress as events on the shared event bus. After login, a background thread builds
 * the JingleManager with a bridged transport and an Android media manager. It registers a listener
 * that routes terminate requests to hang-up, initiate requests to the single pending-request slot,
 * and content-accept requests to onAcceptMyCall. One integer status, the outgoing and incoming
 * sessions and the pending request are shared between that listener thread and the callers. call
 * and accept cannot succeed until that thread has assigned jm.
 */
package com.lanbetra.android.chat.net.jabber.voip;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.event.ClientEvent;
import com.lanbetra.android.chat.event.IncomingCallStatusChangeEvent;
import com.lanbetra.android.chat.event.ReceiveCallEvent;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.net.jabber.JabberRemoteAccess;
import com.lanbetra.android.chat.net.jabber.JabberUtil;
import com.lanbetra.android.chat.net.jabber.SuleXMPPConnection;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.jingle.JingleActionEnum;
import org.jivesoftware.smackx.jingle.JingleManager;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.JingleSessionRequest;
import org.jivesoftware.smackx.jingle.listeners.JingleSessionRequestListener;
import org.jivesoftware.smackx.jingle.listeners.JingleTransportListener;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.mediaimpl.android.AndroidMediaManager;
import org.jivesoftware.smackx.jingle.mediaimpl.multi.MultiMediaManager;
import org.jivesoftware.smackx.jingle.nat.BridgedTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;
import org.json.JSONException;
import org.sipdroid.media.RtpStreamReceiver;

public class JabberVoipAccess extends JabberRemoteAccess implements JabberVoipInterface {

	/**
	 * Zero means idle, as isCallAvailable tests; other values come from the event classes'
	 * constants or the literal 7 set on accept.
	 */
	private int current_status = 0;
	private JingleManager jm;
	private JingleSession incoming;
	private JingleSession outcoming;
	private AudioManager am;

	/**
	 * Only one incoming request is held at a time; onHangupCall clears it so the next initiate
	 * request can take its place.
	 */
	private JingleSessionRequest current_request;

	/**
	 * The last event published; onDenyIncomingCall publishes it again as it stands.
	 */
	private ClientEvent event;

	/**
	 * One listener is shared by the outgoing and incoming sessions, so either one reaching an
	 * established transport sets and publishes CALLING.
	 */
	private JingleTransportListener jingle_trans_listener = new JingleTransportListener() {

		public void transportEstablished(TransportCandidate local,
				TransportCandidate remote) {
			SuleLog.println("JabberVoipAccess.jingle_trans_listener.transportEstablished");
			setCurrentStatus(IncomingCallStatusChangeEvent.CALLING);
			event = new IncomingCallStatusChangeEvent(current_status);
			eventBus.onEvent(event);
		}

		public void transportClosed(TransportCandidate cand) {
			SuleLog.println("session closed");
		}

		public void transportClosedOnError(XMPPException e) {
			SuleLog.println("session closed on error");
		}
	};
	

	/**
	 * The audio manager is fetched once here and used only by ringBack.
	 */
	public JabberVoipAccess(EventBus eventBus, Session session, Context context) {
		super(eventBus, session, context);
		am = (AudioManager) context
				.getSystemService(android.content.Context.AUDIO_SERVICE);
	}

	@Override
	public void call(String user_name) {
		
		// Nothing happens unless the login check passes; the overridden check also turns on the
		// Jingle service first.
		if(checkAccountIsLogined(false,false)) {

		String friend_jid = JabberUtil.toVoipJID(user_name);
		// Any earlier outgoing session is closed first, so at most one outgoing session is held.
		if (outcoming != null) {
			outcoming.close();
			outcoming = null;
		}
		try {
			// The status becomes DIALING before the session exists and is not reset when creation
			// throws.
			setCurrentStatus(CallStatusChangeEvent1.DIALING);
			// jm is only assigned by the thread started in afterLoginToJabberServer. A call made
			// before that thread runs finds jm still null and fails as a failed creation does.
			if (jm == null) {
				throw new XMPPException("Jingle manager not ready");
			}
			outcoming = jm.createOutgoingJingleSession(friend_jid);
			outcoming.startOutgoing();
			outcoming.addTransportListener(jingle_trans_listener);
			SuleLog.i("called user", "user_name : " + user_name + " friend_jid :" + friend_jid);
		} catch (XMPPException e) {
			Log.d("JabberVoipAccess.call", e.toString());
		}
		}
	}

	public void onReceiveCall() {
		Log.d("JabberVoipAccess.onReceiveCall", "onReceiveCall");
		event = new ReceiveCallEvent(JabberUtil.fromJID(
				current_request.getFrom()));
		eventBus.onEvent(event);
	}

	/**
	 * Accepts only while the status is above zero; at zero it returns false and leaves the pending
	 * request alone.
	 */
	public boolean onAcceptIncomingCall() {
		boolean success = false;
		try {
			int status = getCurrentStatus();
			if (status > 0) {
				// No pending request publishes ERROR; otherwise the listener is attached before
				// startIncoming, the status becomes 7 and the result is true.
				if (current_request == null) {
					setCurrentStatus(IncomingCallStatusChangeEvent.ERROR);
					event = new IncomingCallStatusChangeEvent(current_status);
					eventBus.onEvent(event);
				} else {
					incoming = current_request.accept();
					incoming.addTransportListener(jingle_trans_listener);
					incoming.startIncoming();
					setCurrentStatus(7);
					success = true;
				}
			}
			
		} catch (XMPPException e) {
			Log.d("JabberVoipAccess.onAcceptIncomingCall",e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Rejects and then also tears down any call through onHangupCall.
	 */
	public void onDenyIncomingCall(JingleSessionRequest session) {
		this.onDenyIncomingCall(session,true);
	}

	public void onDenyIncomingCall(JingleSessionRequest session,boolean run_hangup) {
		Log.d("JabberVoipAccess.onDenyIncomingCall", "onDenyIncomingCall");
		eventBus.onEvent(event);
		// A null argument means the stored pending request is rejected.
		if (session == null) {
			session = current_request;
		}
		if (session != null) {
			session.reject();
		}
		// The session listener passes false for a second incoming request, so the call already in
		// progress survives.
		if(run_hangup){
			this.onHangupCall();
		}
	}
	
	// The remote side accepted my call
	public void onAcceptMyCall(JingleSessionRequest session) {
		SuleLog.println("JabberVoipAccess.onAcceptMyCall");
		setCurrentStatus(CallStatusChangeEvent1.MEDIA_PREPAREING);
		event = new CallStatusChangeEvent1(current_status);
		eventBus.onEvent(event);
		ringBack(false);
	}

	public int getCurrentStatus() {
		return current_status;
	}

	public void setCurrentStatus(int current_status) {
		this.current_status = current_status;
	}

	@Override
	public void afterLoginToJabberServer() {
		// The catch covers only starting the thread; exceptions inside run are not caught here.
		try {
			new Thread(new Runnable() {	
				public void run() {
					Log.d("JabberVoipAccess.afterLoginToJabberServer","afterLoginToJabberServer");
					List<JingleMediaManager> media_managers = new ArrayList<JingleMediaManager>();
					// The bridged transport is both the media managers' transport and a
					// session-creation listener on jm.
					BridgedTransportManager btm = new BridgedTransportManager(connection);
					MultiMediaManager mmm = new MultiMediaManager(btm);
					AndroidMediaManager amm = new AndroidMediaManager(btm);
					amm.setEventBus(eventBus);
					mmm.addMediaManager(amm);
					media_managers.add(mmm);

					jm = new JingleManager(connection, media_managers);
					jm.addCreationListener(btm);
					jm.addJingleSessionRequestListener(new JingleSessionRequestListener() {
						public void sessionRequested(JingleSessionRequest request) {
							Log.d("JabberVoipAccess.sessionRequested", request.getJingle()
									.getAction().toString());
							
							
							// Actions other than terminate, initiate and content-accept are only
							// logged.
							if (request.getJingle().getAction()
									.equals(JingleActionEnum.SESSION_TERMINATE)) {
											onHangupCall();
							} else if (request.getJingle().getAction()
									.equals(JingleActionEnum.SESSION_INITIATE)) {
								// The first initiate request is kept and announced; a later one is
								// rejected while this slot is full.
								if (current_request == null) {
										current_request = request;	
										onReceiveCall();
								} else {
									onDenyIncomingCall(request, false);
								}
								
							} else if (request.getJingle().getAction()
									.equals(JingleActionEnum.CONTENT_ACCEPT)) {
								Log.d("JabberVoipAccess.sessionRequested","Remote Accepted my call");
								onAcceptMyCall(request);
							}
						}
					});
				}
			}).start();
		} catch (Exception e) {
			SuleLog.e("afterLoginToJabberServer",e.getMessage());
		}
	}

	@Override
	public synchronized void onHangupCall() {
		
		Log.d("onHangupCall","start onHangupCall");
		
		// Sessions are torn down while status is non-zero or a session is still open: the call
		// screens reset the status to 0 on the UI thread while this runs on its own. When idle
		// with no session, only the pending request is dropped.
		if(!isCallAvailable() || outcoming != null || incoming != null) {
		try {

			if (outcoming != null) {
				Log.d("onHangupCall","stop outcoming");
				outcoming.terminate();
				outcoming.close();
			}
			
			if (incoming != null) {
				Log.d("onHangupCall","stop incoming");
				incoming.terminate();
				incoming.close();
				
			}
			
			// Clearing the request lets the next initiate request be stored instead of rejected.
			if (current_request != null) {
				current_request = null;
			}
			
		} catch (XMPPException e) {
			Log.d("onHangupCall",e.getMessage());
		} finally {
			outcoming = null;
			incoming = null;
		}
		} else {
			current_request = null;
		}
	}

	/**
	 * Both overloads enable the Jingle service before delegating; this one always passes false for
	 * isThrows.
	 */
	@Override
	public synchronized boolean checkAccountIsLogined(boolean isEvent, boolean isTryConn) {
		JingleManager.setJingleServiceEnabled();
		return super.checkAccountIsLogined(isEvent, isTryConn, false);
	}
	
	@Override
	public boolean checkAccountIsLogined(boolean isEvent, boolean isTryConn,
			boolean isThrows) {
		JingleManager.setJingleServiceEnabled();
		return super.checkAccountIsLogined(isEvent, isTryConn, isThrows);
	}
	

	/**
	 * true sets in-call audio mode and starts the ringback tone; false restores normal mode and
	 * stops it.
	 */
	public void ringBack(boolean enable) {
		if (enable) {
			am.setMode(AudioManager.MODE_IN_CALL);
		} else {
			am.setMode(AudioManager.MODE_NORMAL);
		}
		RtpStreamReceiver.ringback(enable);
	}

	/**
	 * The outgoing session's id takes priority, then the incoming session's, then the pending
	 * request's; with none, the result is an empty string.
	 */
	public String getCallSessionId() {
		return outcoming != null ? outcoming.getSid() : (incoming != null ? incoming
				.getSid()
				: (this.current_request != null ? this.current_request
						.getSessionID() : ""));

	}
	
	public boolean isCallAvailable() {
		return current_status == 0;
	}

	@Override
	protected SuleXMPPConnection getConnection() {
		return JabberUtil.getVoipConnection(context);
	}
	
	@Override
	public void disconnect(){
		// Under reLogin's lock. The connection is replaced in one step, so it is never null.
		synchronized (connectionLock) {
			if(connection != null && connection.isConnected()){
				connection.disconnect();
			}
			connection = getConnection();
		}
	}
	
	@Override
	public void connect() throws XMPPException {
		// The connection is created lazily, and connect runs only if it is not already
		// authenticated.
		if(connection == null){
			connection = getConnection();
		}
		if(!connection.isAuthenticated()){
			connection.connect();
			
			// A logging-only listener is added after each connect that ends authenticated.
			if(connection != null &&connection.isAuthenticated()){
				SuleLog.println("successfully connect to openfire server.");
				connection.addConnectionListener(new ConnectionListener() {
					
					@Override
					public void reconnectionSuccessful() {
						SuleLog.println("reconnect openfire server reconnectionSuccessful.");
					}
					
					@Override
					public void reconnectionFailed(Exception e) {
					}
					
					@Override
					public void reconnectingIn(int seconds) {
						SuleLog.println("reconnect openfire server reconnectingIn.");	
					}
					
					@Override
					public void connectionClosedOnError(Exception e) {	
						SuleLog.println("disconnect openfire server on error.");				
					}
					
					@Override
					public void connectionClosed() {
						SuleLog.println("disconnect openfire server successfully");
					}
				});
			}
			
		}
		
	}

@Override
protected synchronized void sendMessage(Message message) throws JSONException {		
		// The receiver is mapped to its VoIP JID and the whole message is sent as a JSON body over
		// this class's connection.
		String jid = JabberUtil.toVoipJID(message.getReceiver());		
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setTo(jid);
		msg.setBody(JabberUtil.message2Json(message));
		SuleLog.d("JabberRemoteAccess.sendMessage", message.toString());
		connection.sendPacket(msg);
}

}
