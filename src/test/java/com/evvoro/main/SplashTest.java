/*
 * Checks where SplashActivity sends the user. It goes to login when nobody is signed in and to
 * DeviceManageActivity after a sign-in. Once a passcode is stored, it goes to PinEntryView in
 * "entry" mode. start() checks the splash's timing and returns the intent it started.
 */
package com.evvoro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.ServerTestBase;
import com.example.manage.DeviceManageActivity;
import com.example.security.PinEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends ServerTestBase {

	static Intent start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Nothing has started at 500 ms but the splash has finished by 1000 ms, so its delay lies
		// in that window. peekNextStartedActivity leaves the intent in place for the final get.
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(splash).peekNextStartedActivity() == null);
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashRoutesToLoginMainOrPin() {
		assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());

		registerAccount("13800000591", "abcd1234", "启动");
		signIn("13800000591", "abcd1234");
		assertEquals(DeviceManageActivity.class.getName(), start().getComponent().getClassName());

		// commit writes synchronously, so the next splash already sees the passcode.
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0).edit().putString("passcode", "1234").commit();
		Intent pin = start();
		assertEquals(PinEntryView.class.getName(), pin.getComponent().getClassName());
		assertEquals("entry", pin.getStringExtra("SECURITY_ACTION"));
	}
}
