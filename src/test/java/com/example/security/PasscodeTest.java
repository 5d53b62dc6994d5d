/*
 * Walks the passcode feature through its screens: switching it on from user settings, entering it
 * when the main screen comes back, changing it and removing it. Each step is checked against the
 * "passcode" preference. The helpers chain the screens: pinScreen takes the next activity the
 * current one started, checks its SECURITY_ACTION and builds it; type clicks digit buttons; back
 * checks that the PIN screen returns to the FragmentUserSetting fragment of DeviceManageActivity
 * and builds it there. The second test covers exiting the entry screen and backing out of setup.
 */
package com.example.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.manage.DeviceManageActivity;
import com.example.manage.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest extends ServerTestBase {

	/**
	 * Indexed by digit value, so DIGITS[3] is button3. The order must stay 0 to 9.
	 */
	static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	static PinEntryView pinScreen(Activity from, String action) {
		// getNextStartedActivity consumes the recorded intent, so each call must follow exactly
		// one start. A null here would throw on the next line.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(action, intent.getStringExtra("SECURITY_ACTION"));
		return Robolectric.buildActivity(PinEntryView.class, intent).setup().get();
	}

	static void type(PinEntryView pin, String digits) {
		for (char c : digits.toCharArray()) {
			// c - '0' maps '7' to index 7. Any non-digit character gives an index outside 0..9 and
			// throws.
			pin.findViewById(DIGITS[c - '0']).performClick();
		}
	}

	static ActivityController<DeviceManageActivity> back(PinEntryView pin) {
		Intent intent = shadowOf(pin).getNextStartedActivity();
		assertEquals(DeviceManageActivity.class.getName(), intent.getComponent().getClassName());
		// Each PIN flow must return to the settings fragment, not to the default screen.
		assertEquals("FragmentUserSetting", intent.getStringExtra("FRAGMENT_NAME"));
		return Robolectric.buildActivity(DeviceManageActivity.class, intent).setup();
	}

	@Test
	public void passcodeSetEnteredChangedRemoved() {
		registerAccount("13800000581", "abcd1234", "密码");
		DeviceManageActivity main = MainScreenTest.mainScreen("13800000581", "abcd1234");
		SharedPreferences prefs = main.getSharedPreferences("mypref", 0);
		// Clicks the sixth entry of the list, which the test relies on to bring up the passcode
		// switch.
		MainScreenTest.click((ListView) main.findViewById(R.id.activity_device_manage_listview), 5);
		shadowOf(main.getMainLooper()).idle();
		main.findViewById(R.id.tb_passcode_switch).performClick();
		PinEntryView pin = pinScreen(main, "setupPasscode");
		type(pin, "1234");
		// Setup needs the same four digits twice. The pair 1234 then 1235 is rejected with the
		// mismatch message and nothing is stored; the next pair of 1234 saves it.
		type(pin, "1235");
		assertEquals("两次输入不一致，请重新输入", ((TextView) pin.findViewById(R.id.statusMessage)).getText().toString());
		type(pin, "1234");
		type(pin, "1234");
		assertEquals("1234", prefs.getString("passcode", ""));

		// back from the background the main screen asks for it
		ActivityController<DeviceManageActivity> screen = back(pin);
		assertTrue(((Switch) screen.get().findViewById(R.id.tb_passcode_switch)).isChecked());
		// Pausing and resuming the main screen must start an "entry" PIN screen before the app can
		// be used again.
		screen.pause().resume();
		pin = pinScreen(screen.get(), "entry");
		// A wrong code shows the error message and keeps the screen open for another try.
		type(pin, "0000");
		assertEquals("密码错误，请重新输入", ((TextView) pin.findViewById(R.id.statusMessage)).getText().toString());
		type(pin, "1234");

		screen = back(pin);
		screen.get().findViewById(R.id.tv_update_passcode).performClick();
		pin = pinScreen(screen.get(), "updatePasscode");
		// Changing asks for the current code first, then the new one twice, so the stored value
		// moves from 1234 to 5678.
		type(pin, "1234");
		type(pin, "5678");
		type(pin, "5678");
		assertEquals("5678", prefs.getString("passcode", ""));

		screen = back(pin);
		screen.get().findViewById(R.id.tb_passcode_switch).performClick();
		pin = pinScreen(screen.get(), "removePasscode");
		// Removing needs only the current code, and it deletes the key instead of storing an empty
		// value.
		type(pin, "5678");
		assertTrue(!prefs.contains("passcode"));
		back(pin);
	}

	@Test
	public void entryCannotBeSkippedAndCancelSavesNothing() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
		prefs.edit().putString("passcode", "1234").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinEntryView.class).putExtra("SECURITY_ACTION", "entry");
		PinEntryView pin = Robolectric.buildActivity(PinEntryView.class, intent).setup().get();
		// With a passcode stored, exit on the entry screen only finishes it and starts nothing, so
		// there is no way past it into the app.
		pin.findViewById(R.id.buttonExit).performClick();
		assertTrue(pin.isFinishing());
		assertNull(shadowOf(pin).getNextStartedActivity());

		prefs.edit().remove("passcode").commit();
		intent.putExtra("SECURITY_ACTION", "setupPasscode").putExtra("FRAGMENT_NAME", "FragmentUserSetting");
		pin = Robolectric.buildActivity(PinEntryView.class, intent).setup().get();
		type(pin, "12");
		pin.findViewById(R.id.buttonDeleteBack).performClick();
		// After typing 1 and 2 and one delete, only the first box keeps its dot.
		assertEquals("●", ((TextView) pin.findViewById(R.id.pinBox0)).getText().toString());
		assertEquals("", ((TextView) pin.findViewById(R.id.pinBox1)).getText().toString());
		// Backing out of setup still returns to settings and writes no passcode.
		pin.onBackPressed();
		back(pin);
		assertFalse(prefs.contains("passcode"));
	}
}
