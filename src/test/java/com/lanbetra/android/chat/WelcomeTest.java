package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.LoginActivity;
import com.lanbetra.android.chat.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && next.getComponent() != null
				&& !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
