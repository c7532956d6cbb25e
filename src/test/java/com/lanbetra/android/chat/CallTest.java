/*
 * Drives voice calls end to end under Robolectric. Each test boots the app host, logs a fresh user
 * in through the log-in screen and registers a second phone as an OtherPhone. It then either dials
 * out from CallUserActivity or lets the friend ring in to IncomingCallActivity. Progress is read
 * from several places: the screen's status text, toasts and button visibility, the ringback flag
 * of RtpStreamReceiver, the shadow media player and vibrator, and the Jingle sessions taken from
 * each side's voice access through OtherPhone.field. Conditions are polled with AppHost.waitFor,
 * mostly with 20-second limits, and the screens' own long sleeps are cut short by interrupting
 * their threads.
 */
package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.CallUserActivity;
import com.lanbetra.android.chat.activity.IncomingCallActivity;
import com.lanbetra.android.chat.activity.LoginActivity;
import com.lanbetra.android.chat.command.AudioCcciaCommand;
import com.lanbetra.android.chat.command.HangupCallCommand;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.jivesoftware.smackx.jingle.JingleSession;
import org.sipdroid.media.RtpStreamReceiver;

/** Voice calls between the app and a friend's phone over the voice host and the RTP bridge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Phones the current test opened, or null when it opened none. They are fields so that
	 * hangUpThePhones can still close them after a failed assertion.
	 */
	private OtherPhone friend;
	private OtherPhone second;

	/**
	 * Runs after every test, passed or failed. The null check skips phones the test never made;
	 * only aSecondCallDuringOneIsRefused sets second.
	 */
	@After
	public void hangUpThePhones() {
		for (OtherPhone phone : new OtherPhone[] { friend, second }) {
			if (phone != null) {
				phone.close();
			}
		}
	}

	/**
	 * Fetched anew on each call rather than held in a field, so every polled condition reads the
	 * factory's current voice access.
	 */
	private static JabberVoipAccess voip() {
		return AppFactoryImpl.initFactory(null).getVoipRemoteAccess();
	}

	/** A fresh user logged in to the app through its log-in screen, on both XMPP hosts. */
	private static String loggedInUser() throws Exception {
		// The account must exist on the servers before the log-in screen can accept it.
		String me = Servers.newPhone();
		Servers.register(me, "pass1", "我");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Lets the new screen's pending start-up work run before its fields are filled in.
		AppHost.idle();
		((EditText) login.findViewById(R.id.username_or_email_field)).setText(me);
		((EditText) login.findViewById(R.id.password_field)).setText("pass1");
		// The log-in then proceeds off the test thread, hence the two polled waits below.
		login.findViewById(R.id.next_button).performClick();
		// The screen finishing is taken as the end of the form's work, but the XMPP sessions may
		// not be up yet.
		AppHost.waitFor("the log-in", () -> login.isFinishing(), 20000);
		// Waits for the chat and voice connections to be logged in and for the voice access to
		// hold a value in its jm field. A call is only placed once all three hold.
		AppHost.waitFor("both XMPP log-ins", () -> AppFactoryImpl.initFactory(null).getRemoteAccess()
				.checkAccountIsLogined() && voip().checkAccountIsLogined()
				&& OtherPhone.field(voip(), "jm") != null, 20000);
		return me;
	}

	/**
	 * Registers a further fresh number with the given nickname and connects it as an OtherPhone,
	 * which records the commands it receives and can accept a call.
	 */
	private static OtherPhone phone(String nickName) throws Exception {
		String user = Servers.newPhone();
		Servers.register(user, "pass2", nickName);
		return new OtherPhone(user, "pass2");
	}

	/** Opens the call screen as ChatActivity's call button does. */
	private static CallUserActivity call(String username, String nickName) {
		// The voice status is set before the screen is built, as the call button does.
		voip().setCurrentStatus(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallUserActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("nickname", nickName);
		// setup() drives the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(CallUserActivity.class, intent).setup().get();
	}

	/** A phone's outgoing or incoming Jingle session. */
	private static JingleSession session(JabberVoipAccess voip, String direction) {
		// direction names the field on the voice access as it is spelled there: the side that
		// received the call is read with "incoming", the side that placed it with "outcoming".
		return (JingleSession) OtherPhone.field(voip, direction);
	}

	private static String status(Activity screen) {
		// The status shown on either call screen is the text of calling_title.
		return ((TextView) screen.findViewById(R.id.calling_title)).getText().toString();
	}

	private static void waitForStatus(Activity screen, String status) {
		// The status named in the failure message is read once, when the message is built before
		// waiting, not when the wait gives up.
		AppHost.waitFor("the status " + status + " (now " + status(screen) + ")",
				() -> status.equals(status(screen)), 20000);
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Lets the screen's fixed waits (30 s for the friend's answer, 60 s for the pick-up) run out
	 * now: each sleeps in an AsyncTask of the screen and takes an interrupt as the end of its wait.
	 */
	private static void letWaitsRunOut(Class<?> screen) {
		// Polls until it has interrupted at least one thread. A thread matches when its top frame
		// is a sleep method and some frame below is a doInBackground of a nested or anonymous
		// class of the screen, whose class names are the screen's name followed by "$".
		AppHost.waitFor("a wait of " + screen.getSimpleName(), () -> {
			boolean found = false;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = thread.getValue();
				// startsWith covers sleep as well as any native sleep variant the VM puts on top
				// of the stack.
				if (stack.length > 0 && stack[0].getMethodName().startsWith("sleep")
						&& Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("doInBackground")
								&& frame.getClassName().startsWith(screen.getName() + "$"))) {
					// Every match found in one pass is interrupted, so both waits end if both are
					// sleeping.
					thread.getKey().interrupt();
					found = true;
				}
			}
			// Stays false while no task has reached its sleep yet, so the wait also covers a task
			// that is still starting.
			return found;
		}, 20000);
	}

	@Test
	public void callingAFriendRingsBackShowsInCallAndHangingUpEndsItOnBothSides() throws Exception {
		AppHost.boot();
		String me = loggedInUser();
		friend = phone("张三");
		CallUserActivity screen = call(friend.user, "张三");
		assertEquals("张三", ((TextView) screen.findViewById(R.id.calling_receiver_name)).getText().toString());

		// ringingFrom is filled on the friend's side with the caller's user once the call reaches
		// that phone.
		AppHost.waitFor("the friend's phone to ring", () -> me.equals(friend.ringingFrom), 20000);
		assertEquals("拨号中...", status(screen));
		// Before ringing, the app asks the friend with an AudioCcciaCommand, and that is the first
		// command the friend records.
		assertTrue(friend.commands.get(0) instanceof AudioCcciaCommand);
		assertTrue(RtpStreamReceiver.ringbackOn);
		// Accept and reject belong to answering a call; the dialling screen keeps both hidden.
		assertFalse(shown(screen, R.id.calling_receiver_accept) || shown(screen, R.id.calling_receiver_reject));

		assertTrue(friend.accept());
		waitForStatus(screen, "通话中");
		assertFalse(RtpStreamReceiver.ringbackOn);
		// Ending the screen's waits after the friend answered must not change the in-call status,
		// which the check after idle confirms.
		letWaitsRunOut(CallUserActivity.class);
		AppHost.idle();
		assertEquals("通话中", status(screen));

		screen.findViewById(R.id.calling_receiver_hangup).performClick();
		waitForStatus(screen, "已经挂断");
		// Hanging up both sends a HangupCallCommand to the friend and closes the friend's Jingle
		// session.
		friend.waitForCommand(HangupCallCommand.class);
		AppHost.waitFor("the friend's call to end", () -> session(friend.voip, "incoming").isClosed(), 20000);
		// An empty session id together with status 0 is how the app side shows it is idle again.
		AppHost.waitFor("the app's call to end", () -> voip().getCallSessionId().isEmpty(), 20000);
		assertEquals(0, voip().getCurrentStatus());
		assertFalse(RtpStreamReceiver.ringbackOn);
		assertFalse(shown(screen, R.id.calling_receiver_hangup));
		screen.findViewById(R.id.return_to_conversation).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aHangUpThatRunsAfterTheScreenResetTheStatusStillEndsTheCall() throws Exception {
		AppHost.boot();
		String me = loggedInUser();
		friend = phone("张三");
		CallUserActivity screen = call(friend.user, "张三");
		AppHost.waitFor("the friend's phone to ring", () -> me.equals(friend.ringingFrom), 20000);
		assertTrue(friend.accept());
		waitForStatus(screen, "通话中");

		// The screens reset the status on the UI thread and hang up the media on a thread of its own.
		voip().setCurrentStatus(0);
		// onHangupCall runs only after the status is already 0, the order the two threads can
		// take; the friend's session must still close.
		voip().onHangupCall();
		AppHost.waitFor("the friend's call to end", () -> session(friend.voip, "incoming").isClosed(), 20000);
	}

	@Test
	public void aBusyFriendShowsBusy() throws Exception {
		AppHost.boot();
		loggedInUser();
		friend = phone("张三");
		friend.voip.setCurrentStatus(70); // the friend is on another call
		CallUserActivity screen = call(friend.user, "张三");

		// The app gets a busy answer to its ask. It toasts, offers the way back to the
		// conversation and resets its own status to 0, and the friend's phone never rings.
		AppHost.waitFor("the busy message", () -> getString(R.string.call_other_side_busy_now)
				.equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(shown(screen, R.id.return_to_conversation));
		assertEquals(0, voip().getCurrentStatus());
		assertNull(friend.ringingFrom);
	}

	@Test
	public void aFriendWhoseAppDoesNotAnswerCannotTakeCalls() throws Exception {
		AppHost.boot();
		loggedInUser();
		// Registered on the servers but never connected, so nothing answers the app's ask.
		String offline = Servers.newPhone();
		Servers.register(offline, "pass2", "李四");
		CallUserActivity screen = call(offline, "李四");
		waitForStatus(screen, "检查对方是否支持通话功能中...");
		// The ringback already plays while the app is still asking whether the friend can take
		// calls.
		assertTrue(RtpStreamReceiver.ringbackOn);

		// Ending the answer wait early makes the screen give up on the ask, show the
		// cannot-support text as both status and toast, and stop the ringback.
		letWaitsRunOut(CallUserActivity.class);
		String cannot = getString(R.string.call_user_cannot_support);
		waitForStatus(screen, cannot);
		assertEquals(cannot, ShadowToast.getTextOfLatestToast());
		assertFalse(RtpStreamReceiver.ringbackOn);
		assertTrue(shown(screen, R.id.return_to_conversation));
	}

	@Test
	public void aFriendWhoDoesNotPickUpShowsNoAnswer() throws Exception {
		AppHost.boot();
		String me = loggedInUser();
		friend = phone("张三");
		CallUserActivity screen = call(friend.user, "张三");
		AppHost.waitFor("the friend's phone to ring", () -> me.equals(friend.ringingFrom), 20000);

		// The friend rang but never accepts. Ending the pick-up wait leads to the no-answer status
		// and toast and empties the app's session id.
		letWaitsRunOut(CallUserActivity.class);
		waitForStatus(screen, "对方无响应.");
		assertEquals(getString(R.string.call_user_cannot_response), ShadowToast.getTextOfLatestToast());
		AppHost.waitFor("the app's call to end", () -> voip().getCallSessionId().isEmpty(), 20000);
		assertTrue(shown(screen, R.id.return_to_conversation));
	}

	@Test
	public void hangingUpWhileDiallingStaysHungUpWhenTheWaitsEnd() throws Exception {
		AppHost.boot();
		String me = loggedInUser();
		friend = phone("张三");
		CallUserActivity screen = call(friend.user, "张三");
		AppHost.waitFor("the friend's phone to ring", () -> me.equals(friend.ringingFrom), 20000);
		screen.findViewById(R.id.calling_receiver_hangup).performClick();
		waitForStatus(screen, "已经挂断");
		// Cleared so that any toast raised once the waits end would show up in the null check
		// below.
		ShadowToast.reset();

		letWaitsRunOut(CallUserActivity.class);
		// Gives the screen a second to act on its interrupted waits before checking that the
		// hung-up status and the empty toast both held.
		ChatTest.afterASecond();
		assertEquals("已经挂断", status(screen));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callScreensClosedBeforeTheServiceAnswersClose() throws Exception {
		AppHost.boot();
		Intent intent = new Intent().putExtra("username", "张三");
		// Each screen is created and destroyed at once, before the service it uses could have
		// answered. Each must reach the destroyed state without throwing.
		assertTrue(Robolectric.buildActivity(CallUserActivity.class, intent).create().destroy().get().isDestroyed());
		assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, intent).create().destroy().get().isDestroyed());
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The phone's default ringtone, as the device's settings and media player know it. */
	private static AtomicReference<MediaPlayer> ringtone() {
		// Points the system ringtone setting at a media URI and registers that source with the
		// shadow player as 3000 ms long with no preparation delay, so the incoming screen can
		// create and start a player for it.
		Application app = RuntimeEnvironment.getApplication();
		Uri tone = Uri.parse("content://media/internal/audio/media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new MediaInfo(3000, 0));
		AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		// Every player created afterwards replaces the one held, so the reference always ends on
		// the latest player.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
		return player;
	}

	/** The friend calls as CallUserActivity does: asks the app first, then opens a Jingle session. */
	private static IncomingCallActivity ring(OtherPhone caller, String me) {
		// Cleared so the answer awaited below is one to this ask and not a command left from an
		// earlier call.
		caller.commands.clear();
		caller.send(AudioCcciaCommand.getCommand(me, caller.user));
		AudioCcciaCommand answer = caller.waitForCommand(AudioCcciaCommand.class);
		// The app must say it supports calls and is not busy before the caller opens a Jingle
		// session.
		assertTrue(answer.isSupport() && !answer.isBusy());
		// The caller's status is set as the dialling screen would have it before its session
		// opens.
		caller.voip.setCurrentStatus(6);
		caller.voip.call(me);
		AtomicReference<Intent> intent = new AtomicReference<Intent>();
		AppHost.waitFor("the incoming call screen", () -> {
			// compareAndSet keeps the first intent found; later polls drain the started list and
			// would find nothing.
			intent.compareAndSet(null, startedIncomingCallScreen());
			return intent.get() != null;
		}, 20000);
		// The app only asks for the incoming screen to start, so the screen is built here from the
		// intent it sent.
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent.get()).setup().get();
		AppHost.idle();
		return screen;
	}

	/** The intent of the incoming call screen among the activities started so far, or null. */
	private static Intent startedIncomingCallScreen() {
		Intent found = null;
		// Drains the queue of started activities, so each intent is seen once. If several incoming
		// screens were started, the last wins, and other screens started meanwhile are dropped.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (IncomingCallActivity.class.getName().equals(next.getComponent().getClassName())) {
				found = next;
			}
		}
		return found;
	}

	private static Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void anIncomingCallRingsAcceptingIsInCallAndHangingUpEndsItOnBothSides() throws Exception {
		AppHost.boot();
		AtomicReference<MediaPlayer> ringtone = ringtone();
		String me = loggedInUser();
		friend = phone("张三");
		IncomingCallActivity screen = ring(friend, me);
		assertEquals(friend.user, ((TextView) screen.findViewById(R.id.calling_receiver_name)).getText().toString());
		assertEquals("来电", status(screen));
		assertTrue(ringtone.get().isPlaying());
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertTrue(shown(screen, R.id.calling_receiver_accept) && shown(screen, R.id.calling_receiver_reject));

		screen.findViewById(R.id.calling_receiver_accept).performClick();
		waitForStatus(screen, "通话中");
		// 70 is the status while in a call; aBusyFriendShowsBusy gives the friend the same value
		// to make it busy.
		assertEquals(70, voip().getCurrentStatus());
		assertTrue(shadowOf(vibrator()).isCancelled());
		assertFalse(ringtone.get().isPlaying());
		assertFalse(shown(screen, R.id.calling_receiver_accept));

		screen.findViewById(R.id.calling_receiver_hangup).performClick();
		waitForStatus(screen, "已经挂断");
		friend.waitForCommand(HangupCallCommand.class);
		// On this side the friend placed the call, so its session is read as outcoming.
		AppHost.waitFor("the friend's call to end", () -> session(friend.voip, "outcoming").isClosed(), 20000);
		AppHost.waitFor("the app's call to end", () -> voip().getCallSessionId().isEmpty(), 20000);
		screen.findViewById(R.id.return_to_conversation).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anIncomingCallWithNoRingtoneSetStillShowsAndVibrates() throws Exception {
		AppHost.boot();
		String me = loggedInUser();
		friend = phone("张三");
		IncomingCallActivity screen = ring(friend, me);
		assertEquals("来电", status(screen));
		assertTrue(shadowOf(vibrator()).isVibrating());
	}

	@Test
	public void rejectingStopsTheRingingAndTellsTheCallerAndTheNextCallRingsAgain() throws Exception {
		AppHost.boot();
		AtomicReference<MediaPlayer> ringtone = ringtone();
		String me = loggedInUser();
		friend = phone("张三");
		IncomingCallActivity screen = ring(friend, me);
		assertTrue(ringtone.get().isPlaying());

		screen.findViewById(R.id.calling_receiver_reject).performClick();
		waitForStatus(screen, "已经拒绝来电");
		friend.waitForCommand(HangupCallCommand.class);
		AppHost.waitFor("the friend's call to be declined", () -> session(friend.voip, "outcoming").isClosed(), 20000);
		assertFalse(ringtone.get().isPlaying());
		assertTrue(shadowOf(vibrator()).isCancelled());
		assertEquals(0, voip().getCurrentStatus());

		screen.findViewById(R.id.return_to_conversation).performClick();
		// Going back and being rung again must open a fresh incoming screen, which starts the
		// ringtone again.
		assertEquals("来电", status(ring(friend, me)));
		assertTrue(ringtone.get().isPlaying());
	}

	@Test
	public void aSecondCallDuringOneIsRefused() throws Exception {
		AppHost.boot();
		ringtone();
		String me = loggedInUser();
		friend = phone("张三");
		IncomingCallActivity screen = ring(friend, me);
		screen.findViewById(R.id.calling_receiver_accept).performClick();
		waitForStatus(screen, "通话中");
		// The running call's session id, compared after the refusal to show the call was not
		// replaced.
		String call = voip().getCallSessionId();

		second = phone("李四");
		second.send(AudioCcciaCommand.getCommand(me, second.user));
		// A second caller that asks first is told busy.
		assertTrue(second.waitForCommand(AudioCcciaCommand.class).isBusy());
		second.voip.call(me); // a caller that does not ask first is refused by the voice line
		AppHost.waitFor("the refusal", () -> session(second.voip, "outcoming").isClosed(), 20000);
		// The refused call starts no incoming screen, and the first call keeps its id and its open
		// sessions on both sides.
		assertNull(startedIncomingCallScreen());
		assertNotEquals("", call);
		assertEquals(call, voip().getCallSessionId());
		assertFalse(session(voip(), "incoming").isClosed());
		assertFalse(session(friend.voip, "outcoming").isClosed());
		assertEquals("通话中", status(screen));
	}
}
