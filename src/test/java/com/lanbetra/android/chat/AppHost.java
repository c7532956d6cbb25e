package com.lanbetra.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.lanbetra.android.chat.activity.ExitActivity;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.presenter.SendSmsMessageManagerImpl;
import com.lanbetra.android.chat.service.SuleSmsService;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.sqllite.DaoImpl;
import com.lanbetra.android.chat.sqllite.LocalDataAccessImpl;
import com.lanbetra.android.chat.util.BenisonMessageParser;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.SmileyParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.device.MediaProvider;
import stubs.device.PhoneDataProvider;

/**
 * The host's part of running the app under Robolectric: what Android itself would do for it.
 * Android creates a started service and hands its binder to bindService; Robolectric leaves
 * both to the host.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * Starts the app as a new process would find it: the device's providers registered, the
	 * manifest's permissions granted (an app for Android 2.2 gets them when it is installed), and
	 * AsyncTask on its thread pool, which Android keeps for apps that target Android 3.1 or
	 * earlier, and the phone's SMS service with no SMS sent yet. The package manager records the
	 * certificate the app's apk is signed with, as Android does on install. Then creates
	 * SuleSmsService as Android would on startService, and answers bindService with it.
	 */
	public static SuleSmsService boot() {
		Application app = RuntimeEnvironment.getApplication();
		// Static state is reset first, so the providers and service created below start from
		// scratch.
		newProcess();
		ProviderInfo info = new ProviderInfo();
		// Android reads several authorities for one provider from a single string separated by
		// ";".
		info.authority = TextUtils.join(";", PhoneDataProvider.AUTHORITIES);
		Robolectric.buildContentProvider(PhoneDataProvider.class).create(info);
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaProvider.AUTHORITY);
		try {
			PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(pkg.requestedPermissions);
			try (ZipFile apk = new ZipFile(app.getPackageCodePath())) { // the build signs as "app"
				Certificate signer = CertificateFactory.getInstance("X.509").generateCertificates(
						apk.getInputStream(apk.getEntry("META-INF/APP.RSA"))).iterator().next();
				shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
						.signatures = new Signature[] { new Signature(signer.getEncoded()) };
			}
		} catch (PackageManager.NameNotFoundException | IOException | GeneralSecurityException e) {
			// Any failure here stops the test at boot rather than surfacing later as a confusing
			// error.
			throw new IllegalStateException(e);
		}
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// "isms" is the name SmsManager looks the SMS service up by.
		ShadowServiceManager.addBinderService("isms", ISms.class, SMS_SERVICE);
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		SuleSmsService service = Robolectric.buildService(SuleSmsService.class).create().get();
		// Every bindService for SuleSmsService now gets this instance's binder, so bound code and
		// the test see one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SuleSmsService.class), service.onBind(null));
		return service;
	}

	/**
	 * The phone's SMS service, which SmsManager asks for the subscription to send on before it
	 * divides a text; Robolectric's ShadowSmsManager then records what is sent.
	 */
	private static final ISms SMS_SERVICE = new ISmsImplBase() {
		@Override
		public int getPreferredSmsSubscription() {
			return 1;
		}

		@Override
		public boolean isImsSmsSupportedForSubscriber(int subId) {
			return false;
		}
	};

	/**
	 * Each test is a new process for the app: its static singletons, which Robolectric keeps
	 * from one test to the next in the same JVM, are set back to their first values, and the
	 * receivers an earlier start registered are gone with its process.
	 */
	private static void newProcess() {
		// Cleared first, because tests count the SMS receivers and a previous start's receivers
		// would add to that count.
		shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
		set(AppFactoryImpl.class, "factory", null);
		set(LocalDataAccessImpl.class, "instance", null);
		set(DaoImpl.class, "DBHelper", null);
		set(ContactGroupDao.class, "dao", null);
		set(SmileyParser.class, "smileyParser", null);
		set(BenisonMessageParser.class, "parser", null);
		set(PresenterUtil.class, "device_id", null);
		set(PresenterUtil.class, "current_phone_number", null);
		LocalResolver.emptyMyContacts();
		ExitActivity.activitys.clear();
		((Map<?, ?>) get(SendSmsMessageManagerImpl.class, "alertRecord")).clear();
	}

	/**
	 * Works only on static fields, since the target object is null. A renamed field fails boot
	 * with IllegalStateException.
	 */
	private static void set(Class<?> type, String field, Object value) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Class<?> type, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until it has nothing left to do. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds, failing after the timeout. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idles before each check, so posted work is done before the condition is read. The 50
			// ms sleep gives background threads time.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			// The timeout is tested after the check, so a condition that became true during the
			// last sleep still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a start of that activity; the starts before it are dropped. */
	public static Intent waitForStart(Activity from, Class<?> target) {
		Intent[] found = new Intent[1];
		AppHost.waitFor(target.getSimpleName(), () -> {
			Intent next;
			// Starts of other activities are taken off the queue and dropped. The loop stops at
			// the first match, so later starts stay queued.
			while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
				found[0] = next.getComponent() != null
						&& target.getName().equals(next.getComponent().getClassName()) ? next : null;
			}
			return found[0] != null;
		}, 20000);
		return found[0];
	}

	/** A person with one number in the phone book (the device stand-in). */
	public static void phoneBook(Context context, String name, String phone) {
		ContentValues person = new ContentValues();
		person.put(Contacts.People.DISPLAY_NAME, name);
		Uri uri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, person);
		ContentValues number = new ContentValues();
		// The last path segment of the inserted person is its id, which ties the number row to it.
		number.put(Contacts.Phones.PERSON_ID, uri.getLastPathSegment());
		number.put(Contacts.Phones.NUMBER, phone);
		context.getContentResolver().insert(Contacts.Phones.CONTENT_URI, number);
	}

	/** The texts on screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// At least 1×1, because Bitmap.createBitmap rejects a zero width or height, as in a window
		// not yet laid out.
		int w = Math.max(root.getWidth(), 1);
		int h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The path is relative to the working directory, and mkdirs' result is ignored.
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
