/*
 * Tests SettingActivity, the reset and the update check that ConversationListActivity runs.
 * Settings are changed by tapping a preference row by its key and then clicking the latest
 * dialog's item or button, each followed by AppHost.idle. The effects are checked on the account
 * server, the session, notifications and outgoing messages. Reset is run under a temporary
 * SecurityManager that records System.exit instead of ending the JVM. The update tests write
 * latest_version.json into the account server's data folder and delete it in finally blocks, and
 * the check is gated by update_check_time in the "local_user_info" preferences.
 */
package com.lanbetra.android.chat;

import static com.lanbetra.android.chat.ChatTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.ExitActivity;
import com.lanbetra.android.chat.activity.InviteFriendActivity;
import com.lanbetra.android.chat.activity.SettingActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.sqllite.LocalDataAccessImpl;
import com.lanbetra.android.chat.util.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, reset, and the app's update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMappedFile.class)
public class SettingsTest {

	private static SettingActivity openSettings() {
		// Idles after setup so the screen has filled in the account's values.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AppHost.idle();
		return settings;
	}

	/** The user taps the setting with that key in the list. */
	private static void tap(SettingActivity settings, int key) {
		// Rows that are not a Preference, or whose key differs from settings.getString(key), are
		// skipped. The first match is clicked through a freshly made row view.
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && settings.getString(key).equals(((Preference) row).getKey())) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				AppHost.idle();
				return;
			}
		}
		// Reached only when no row carries the key, for example when the setting is missing from
		// the list.
		throw new AssertionError("no setting " + settings.getString(key));
	}

	private static void pick(int item) {
		// Clicks the item at that index in the latest AlertDialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle();
	}

	/**
	 * The latest dialog must be an AlertDialog; the button is one of DialogInterface's BUTTON_
	 * constants.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.idle();
	}

	@Test
	public void settingsShowTheAccountAndEachChangeTakesEffectOnTheNextMessage() throws Exception {
		String me = Servers.newPhone();
		AppFactory app = Peer.startLoggedIn(me, "我");
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			SettingActivity settings = openSettings();
			assertEquals(2, Collections.frequency(AppHost.texts(settings), me)); // the name and the phone

			tap(settings, R.string.settings_displayname);
			((EditTextPreference) settings.findPreference(settings.getString(R.string.settings_displayname)))
					.getEditText().setText("小明");
			// Pressing OK saves the typed name. The check below reads it back from the server, not
			// only from the app's session.
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("小明", Servers.post("/account/?action=search_name", "user_name", me)
					.getJSONObject("data").getJSONObject("user").getString("displayname"));
			assertEquals("小明", app.getSession().getNickName());
			// After the restart, the test waits for the XMPP log-in, then reopens settings to show
			// that the name was kept.
			AppHost.boot(); // the app starts again
			AppHost.waitFor("the XMPP log-in", () -> Peer.factory().getRemoteAccess().checkAccountIsLogined(), 20000);
			settings = openSettings();
			assertEquals("小明", ((EditTextPreference) settings.findPreference(
					settings.getString(R.string.settings_displayname))).getText());
			// The two taps toggle sound and vibration; the checks below expect both to be off
			// afterwards.
			tap(settings, R.string.settings_sound);
			tap(settings, R.string.settings_vibration);

			friend.say(me, "一");
			// The message tip is posted under the id R.layout.activity_chat, while id 0 is used
			// for the sound, vibration and light notification.
			AppHost.waitFor("the first tip", () -> shadowOf(nm).getNotification(R.layout.activity_chat) != null, 20000);
			assertNull(shadowOf(nm).getNotification(0)); // no sound, vibration or light
			assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

			tap(settings, R.string.settings_theme_color);
			// Item 1 in both colour lists. The light's ledARGB must then equal LCD_COLORS_LIST[1],
			// and an outgoing bubble must use the blue selector.
			pick(1);
			tap(settings, R.string.settings_theme_charwindow_color);
			pick(1);
			friend.say(me, "二");
			AppHost.waitFor("the light", () -> shadowOf(nm).getNotification(0) != null, 20000);
			assertEquals(Constants.LCD_COLORS_LIST[1], shadowOf(nm).getNotification(0).ledARGB);

			ChatActivity chat = ChatTest.openChat(friend.user, "张三");
			ChatTest.send(chat, "你好");
			// The friend's copy of the message must carry the new nickname.
			assertEquals("小明", friend.await("the text", m -> "你好".equals(m.getMessage())).getSenderNickName());
			// Bubbles 0 and 1 are the friend's "一" and "二", so index 2 is the user's "你好".
			ChatTest.waitForBubbles(chat, 3);
			TextView mine = (TextView) ChatTest.bubble(chat, 2).findViewById(R.id.out_message);
			assertEquals(R.xml.out_message_selector_blue, shadowOf(mine.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void invitesGoByEmailLinkOrSmsAndResetLogsOutClearsTheAppAndEndsIt() throws Exception {
		String me = Servers.newPhone();
		AppFactory app = Peer.startLoggedIn(me, "我");
		Context context = RuntimeEnvironment.getApplication();
		// One phone-book contact is the reason the SMS invite screen gets a list of size 1.
		AppHost.phoneBook(context, "李四", Servers.newPhone());
		SettingActivity settings = openSettings();

		tap(settings, R.string.settings_invite_email);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("来和我用即时聊天吧", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://downloads.example/a.apk"));
		tap(settings, R.string.settings_invite_twitter);
		Intent link = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse(settings.getString(R.string.url_twitter_share)), link.getData());
		tap(settings, R.string.settings_invite_msg);
		// The SMS invite screen starts asynchronously, so the test waits for it.
		AppHost.waitFor("the invite screen", () -> shadowOf(settings).peekNextStartedActivity() != null, 20000);
		assertEquals(1, ((List<?>) nextStarted(settings, InviteFriendActivity.class)
				.getSerializableExtra("result")).size());

		// RemoteAccess is held from before the reset so the test can check afterwards that it
		// logged out and that its receiver was unregistered.
		RemoteAccess xmpp = app.getRemoteAccess();
		tap(settings, R.string.settings_reset);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent reset = nextStarted(settings, ExitActivity.class);
		List<Integer> exits = new ArrayList<Integer>();
		System.setSecurityManager(new SecurityManager() { // stops the process's exit in this JVM
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded and a SecurityException thrown, so the JVM keeps running
				// while the test learns that the app called exit.
				exits.add(status);
				throw new SecurityException("the app ends its process");
			}
		});
		ExitActivity exit;
		try {
			exit = Robolectric.buildActivity(ExitActivity.class, reset).setup().get();
			AppHost.waitFor("the exit", () -> !exits.isEmpty(), 20000);
		} finally {
			// Restored in finally, so later tests run without the manager even if the wait times
			// out.
			System.setSecurityManager(null);
		}
		// Exactly one exit, with status 0.
		assertEquals(Arrays.asList(0), exits);
		Intent home = shadowOf(exit).getNextStartedActivity();
		assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(xmpp.checkAccountIsLogined());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(registered -> registered.broadcastReceiver == xmpp));
		assertFalse(LocalResolver.checkLogin(context));
		assertNull(LocalDataAccessImpl.GetIns(context).getSession());
		// The reset leaves no session, no login flag and empty "local_user_info" preferences.
		assertTrue(context.getSharedPreferences("local_user_info", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/** The update dialog, if one shows. */
	private static AlertDialog updateDialog() {
		// Scans every shown dialog for a showing AlertDialog titled "发现新版本", and returns null if
		// there is none. String.valueOf turns a null title into "null", which does not match.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog && shown.isShowing()
					&& "发现新版本".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
				return (AlertDialog) shown;
			}
		}
		return null;
	}

	/** Opens the conversation list as a day after the last check for a newer version. */
	private static ConversationListActivity openListAfterADay() {
		// Removing update_check_time lets the check run, as the daily test below shows. commit
		// writes synchronously before the activity is built.
		Peer.factory().getRootContext().getSharedPreferences("local_user_info", Context.MODE_PRIVATE).edit()
				.remove("update_check_time").commit();
		return Robolectric.buildActivity(ConversationListActivity.class).setup().get();
	}

	/** The same, while the account server announces a newer version; waits for the update dialog. */
	private static AlertDialog openListWithUpdate(String summary) throws Exception {
		File latest = new File(Servers.dataDir(), "account-server/latest_version.json");
		// The summary is pasted into the JSON text unescaped, so it must not contain quotes or
		// backslashes.
		Files.write(latest.toPath(), ("{\"versionCode\": 2, \"versionName\": \"1.1\", \"summary\": \"" + summary
				+ "\"}").getBytes(StandardCharsets.UTF_8));
		try {
			openListAfterADay();
			AppHost.waitFor("the update dialog", () -> updateDialog() != null, 20000);
			return updateDialog();
		} finally {
			// The file is deleted even when the wait fails.
			latest.delete(); // the servers are shared: other apps see no update
		}
	}

	/** The app's new version on the download server: an archive of this app, signed as the build signs it. */
	private static byte[] publishTheApp() throws Exception {
		// The app's own package file is published as a.apk, so its signature matches the installed
		// app; the bytes are returned for comparison.
		byte[] release = Files.readAllBytes(Paths.get(RuntimeEnvironment.getApplication().getPackageCodePath()));
		Files.write(new File(Servers.dataDir(), "file-server/a.apk").toPath(), release);
		return release;
	}

	@Test
	public void aNewerVersionShowsItsSummaryAndOkDownloadsItAndOpensTheInstaller() throws Exception {
		Peer.startLoggedIn(Servers.newPhone(), "我");
		byte[] release = publishTheApp();
		AlertDialog update = openListWithUpdate("修复了一些问题");
		ConversationListActivity list = (ConversationListActivity) update.getOwnerActivity();
		assertEquals("发现新版本", shadowOf(update).getTitle());
		// The message is a fixed sentence, a newline and the server's summary.
		assertEquals("有新版本可以下载，是否现在更新？\n修复了一些问题", shadowOf(update).getMessage());

		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("the installer", () -> shadowOf(list).peekNextStartedActivity() != null, 20000);
		Intent install = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer is pointed at the downloaded file, which must hold exactly the published
		// bytes.
		assertArrayEquals(release, Files.readAllBytes(Paths.get(install.getData().getPath())));
		ProgressDialog bar = list.checkVersionProgressDialog;
		// The progress dialog's maximum and progress both equal the archive's length, so the
		// download completed.
		assertEquals(release.length, bar.getMax());
		assertEquals(release.length, bar.getProgress());
	}

	@Test
	public void withNoUpdateOrOnCancelTheInviteCheckFollowsTheCheckIsDailyAndOnlyThisAppsArchiveInstalls()
			throws Exception {
		String me = Servers.newPhone();
		AppFactory app = Peer.startLoggedIn(me, "我");
		SharedPreferences sp = app.getRootContext().getSharedPreferences("local_user_info", Context.MODE_PRIVATE);
		String noContacts = "没有可邀请的联系人"; // the invite check, the first time for a user

		// With no latest_version.json there is no update dialog, and the invite check runs in its
		// place.
		openListAfterADay();
		AppHost.waitFor("the invite check", () -> noContacts.equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertNull(updateDialog());

		ShadowToast.reset();
		// Removing the user's SEND_SMS key makes the invite check run again as a first time, here
		// after Cancel.
		sp.edit().remove(me + "SEND_SMS").commit();
		openListWithUpdate("新版本").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor("the invite check", () -> noContacts.equals(ShadowToast.getTextOfLatestToast()), 20000);

		// within a day the server is not asked again
		File latest = new File(Servers.dataDir(), "account-server/latest_version.json");
		// This file has no versionName; the result below depends only on the time check.
		Files.write(latest.toPath(), "{\"versionCode\": 2, \"summary\": \"新版本\"}".getBytes(StandardCharsets.UTF_8));
		try {
			long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
			// Set 23 h 59 min ago, which is less than a day: the server is not asked and the
			// result is false.
			sp.edit().putLong("update_check_time", now - day + 60000).commit();
			assertEquals(false, app.getSuleServer().checkHasNewVersion(app.getRootContext(), sp).get("result"));
			// Set 24 h 1 min ago: the server is asked, the result is true, and update_check_time
			// moves to now or later.
			sp.edit().putLong("update_check_time", now - day - 60000).commit();
			assertEquals(true, app.getSuleServer().checkHasNewVersion(app.getRootContext(), sp).get("result"));
			assertTrue(sp.getLong("update_check_time", 0) >= now);
		} finally {
			latest.delete();
		}

		// the phone's app was signed by another key than the download
		publishTheApp();
		Context context = RuntimeEnvironment.getApplication();
		// The installed app's signature is replaced with a different one, so the download no
		// longer matches it.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		AlertDialog update = openListWithUpdate("新版本");
		ConversationListActivity list = (ConversationListActivity) update.getOwnerActivity();
		ShadowToast.reset();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A mismatched archive is refused with a toast. No installer starts and no sule.apk is
		// left in external storage.
		AppHost.waitFor("the refusal", () -> "网络读写出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "sule.apk").exists());
	}
}
