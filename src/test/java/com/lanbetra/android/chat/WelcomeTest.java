package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.LoginActivity;
import com.lanbetra.android.chat.activity.MainActivity;
import com.lanbetra.android.chat.activity.SuleActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void startsOnWelcomeScreenAndLoginOpensLoginActivity() {
		AppHost.boot();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();

		Button login = (Button) activity.findViewById(R.id.login_button);
		Button register = (Button) activity.findViewById(R.id.register_button);
		assertEquals("登录", login.getText().toString());
		assertEquals("注册", register.getText().toString());
		assertTrue(login.isShown() && register.isShown());

		login.performClick();
		// getNextStartedActivity removes each intent it returns, so starts queued earlier are
		// skipped until LoginActivity's. The loop also stops on an empty queue or an intent
		// without a component.
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && next.getComponent() != null
				&& !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Threads running the screens' periodic collection (SuleActivity's own runnable). */
	private static long collectorThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith(SuleActivity.class.getName() + "$"))).count();
	}

	@Test
	public void aClosedScreenLeavesNoThreadOfItsOwn() {
		AppHost.boot();
		// Counted after boot and before the screen opens, so the difference between the counts is
		// the screen's own thread.
		long before = collectorThreads();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.idle();
		assertEquals(before + 1, collectorThreads());
		main.pause().stop().destroy();
		// The thread may still be ending when destroy returns, so this polls for up to 5000 ms.
		AppHost.waitFor("the screen's thread to end", () -> collectorThreads() == before, 5000);
	}
}
