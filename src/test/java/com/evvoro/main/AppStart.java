/*
 * Runs the app from its launcher intent under Robolectric after starting FakeServer and installing
 * a FakeSlock. Each activity is built with the intent that started it, and the main looper is
 * advanced two seconds so posted and delayed work runs. The next started intent is then followed
 * until an activity starts none. The visible texts of that last screen are printed, and the server
 * is stopped.
 */
package com.evvoro.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import stubs.FakeServer;
import stubs.FakeSlock;

/**
 * The host's part (README "Start"): server and lock stand-ins up, the launcher activity of the
 * manifest started as a user's tap does, the screens it leads to followed, and the last one printed.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		FakeServer server = FakeServer.start(new File("src/test/resources/firmware"));
		// Set before any activity is built, so code that reads server.url sees this server's
		// address from the first screen on.
		System.setProperty("server.url", server.url());
		new FakeSlock("Slock0001", "00:11:22:33:44:55").install();

		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = null;
		// getNextStartedActivity also removes the intent it returns, so each step is followed
		// once. When it yields null, activity holds the last screen.
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			intent = shadowOf(activity).getNextStartedActivity();
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + activity.getClass().getName() + "\nTexts:" + texts);
		server.stop();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden view ends the walk for its whole subtree, because isShown is false for children
		// of hidden parents too.
		if (!view.isShown()) {
			return;
		}
		// Text wins over the hint. An empty field with a placeholder prints the placeholder, and a
		// field with neither adds nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof TextView && ((TextView) view).getHint() != null) {
			texts.append(" [").append(((TextView) view).getHint()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
