package com.lanbetra.android.chat;

import com.lanbetra.android.chat.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host: opens MainActivity as the launcher would, prints the texts
 * on screen and saves the screen as target/screens/start.png. Run it with the README's start
 * command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.boot();
		// setup() runs create, start, postCreate, resume and visible, so the views are laid out
		// and shown before their texts are printed and the screen is saved.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idle();
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : AppHost.texts(activity)) {
			System.out.println(text);
		}
		File png = AppHost.screenshot(activity, "start");
		System.out.println("== screen saved as " + png.getAbsolutePath());
	}
}
