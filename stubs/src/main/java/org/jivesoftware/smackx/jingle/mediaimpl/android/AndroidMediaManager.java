/*
 * Stand-in for the Android Jingle media manager (org.jivesoftware.smackx.jingle.mediaimpl.android)
 * that the app shipped alongside Smack and that no registry serves. It plugs into Smack 3.2.1's
 * Jingle negotiation like a real media manager (one audio payload type, one media session per
 * call) but is a device stand-in: its sessions capture, send and play no audio.
 *
 * Signalling to the app: when a call's media is started, the session posts one
 * CallStatusChangeEvent1(CALLING) on the event bus given through setEventBus. That is the event
 * CallUserActivity (the caller's screen) shows as "in call"; nothing else in the app posts it.
 * The callee's screen gets its "in call" status (IncomingCallStatusChangeEvent 70) from
 * JabberVoipAccess's transport listener, so nothing is posted for that here, and nothing is
 * posted when media stops (hang-up is driven by the app's own commands and screens).
 */
package org.jivesoftware.smackx.jingle.mediaimpl.android;

import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.mvp.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smackx.jingle.JingleSession;
import org.jivesoftware.smackx.jingle.media.JingleMediaManager;
import org.jivesoftware.smackx.jingle.media.JingleMediaSession;
import org.jivesoftware.smackx.jingle.media.PayloadType;
import org.jivesoftware.smackx.jingle.nat.JingleTransportManager;
import org.jivesoftware.smackx.jingle.nat.TransportCandidate;

public class AndroidMediaManager extends JingleMediaManager {

	private static final Logger LOG = Logger.getLogger(AndroidMediaManager.class.getName());

	/** Offered audio format: G.711 mu-law (PCMU), static RTP payload id 0, 8 kHz, mono. */
	private final List<PayloadType> payloads;

	private volatile EventBus eventBus;

	public AndroidMediaManager(JingleTransportManager transportManager) {
		super(transportManager);
		PayloadType pcmu = new PayloadType.Audio(0, "PCMU", 1, 8000);
		payloads = Collections.unmodifiableList(Collections.singletonList(pcmu));
	}

	/** The bus on which media start is reported to the app; may be left unset. */
	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public List<PayloadType> getPayloads() {
		return payloads;
	}

	@Override
	public JingleMediaSession createMediaSession(PayloadType payloadType,
			TransportCandidate remote, TransportCandidate local, JingleSession jingleSession) {
		return new SilentMediaSession(payloadType, remote, local, jingleSession);
	}

	private void post(CallStatusChangeEvent1 event) {
		EventBus bus = eventBus;
		if (bus == null) {
			return;
		}
		try {
			bus.onEvent(event);
		} catch (RuntimeException e) {
			// A failing UI handler must not break the Jingle negotiation thread.
			LOG.log(Level.WARNING, "event handler failed", e);
		}
	}

	/** One call's media; keeps start/stop state only and moves no audio. */
	private class SilentMediaSession extends JingleMediaSession {

		private volatile boolean transmitting;
		private volatile boolean transmitEnabled = true;
		private volatile boolean receiving;
		private final AtomicBoolean startReported = new AtomicBoolean(false);
		private final AtomicBoolean mediaReportedReceived = new AtomicBoolean(false);

		SilentMediaSession(PayloadType payloadType, TransportCandidate remote,
				TransportCandidate local, JingleSession jingleSession) {
			super(payloadType, remote, local, null, jingleSession);
			initialize();
		}

		@Override
		public void initialize() {
			LOG.fine("media session for " + getPayloadType().getName() + " ("
					+ address(getLocal()) + " <-> " + address(getRemote()) + ")");
		}

		@Override
		public void startTrasmit() {
			transmitting = true;
			reportStarted();
		}

		@Override
		public void startReceive() {
			receiving = true;
			reportStarted();
			// Tell the listeners (the JingleSession) that the media path is up, as a real
			// receiver does on its first packet.
			if (mediaReportedReceived.compareAndSet(false, true)) {
				mediaReceived(address(getRemote()));
			}
		}

		@Override
		public void setTrasmit(boolean active) {
			transmitEnabled = active;
		}

		@Override
		public void stopTrasmit() {
			transmitting = false;
		}

		@Override
		public void stopReceive() {
			receiving = false;
		}

		private void reportStarted() {
			if (startReported.compareAndSet(false, true)) {
				LOG.fine("media started");
				post(new CallStatusChangeEvent1(CallStatusChangeEvent1.CALLING));
			}
		}

		private String address(TransportCandidate candidate) {
			return candidate == null ? "" : candidate.getIp() + ":" + candidate.getPort();
		}
	}
}
