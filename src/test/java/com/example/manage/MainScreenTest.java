/*
 * Tests of DeviceManageActivity, the main screen. They cover the device list filled from the
 * server, the sliding menu in MainLayout, the menu items that swap fragments or start other
 * screens, and the warning and share prompt passed in through intent extras. The static helpers
 * are shared with other test classes: mainScreen signs in and builds the screen, click passes a
 * real row view to the click listener, row reads a row's name and type, and touch feeds raw
 * touches to the layout. behindSignInPage changes the server.url system property, pointing it
 * either at a local HttpServer that answers every request with an HTML page and status 200, or
 * back at the test server.
 */
package com.example.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.ble.PairingActivity;
import com.example.install.PhotoFilterActivity;
import com.example.layout.MainLayout;
import com.example.services.SyncDeviceService;
import com.example.setting.DeviceMainActivity;
import com.example.webclient.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

	public static DeviceManageActivity mainScreen(String user, String pw) {
		// The intent from signIn carries the account, and setup takes the screen through create,
		// start and resume.
		return Robolectric.buildActivity(DeviceManageActivity.class, signIn(user, pw)).setup().get();
	}

	public static void click(ListView list, int position) {
		// The row view is built first and passed in, unlike performItemClick(null, ...) elsewhere,
		// so listeners that read the clicked view get a real one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Created on the first call and kept for the rest of the JVM. Later calls reuse the same port.
	 */
	private static HttpServer signInPage;

	/** on: the app's requests reach a Wi-Fi sign-in page (HTML, HTTP 200) instead of the server; off: the server again. */
	public static void behindSignInPage(boolean on) throws IOException {
		if (signInPage == null) {
			// Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue
			// length to the system default.
			signInPage = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			// The "/" context matches every path, so each endpoint the app calls gets the same
			// page.
			signInPage.createContext("/", ex -> {
				byte[] page = "<html>请先登录无线网络</html>".getBytes(StandardCharsets.UTF_8);
				// A 200 status with an exact length means the app sees a successful HTTP exchange
				// whose body is HTML, not the server's reply.
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			});
			signInPage.start();
		}
		// When turned off, this uses server.url() of the current test's server, so the property
		// always points at a running server.
		System.setProperty("server.url", on ? "http://127.0.0.1:" + signInPage.getAddress().getPort() + "/" : server.url());
	}

	static void touch(MainLayout layout, int action, float x) {
		// Down and event times are both 0 and y is fixed at 100. Only the action and x matter to
		// the drag, and the event goes straight to onContentTouch with the layout's content view.
		layout.onContentTouch(layout.content, MotionEvent.obtain(0, 0, action, x, 100, 0));
	}

	static String row(ListView list, int position) {
		// A fresh view is built for the position each time, so this reads what the adapter would
		// show, not a recycled child.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_device_name)).getText() + " "
				+ ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_device_type)).getText();
	}

	@Test
	public void deviceListSyncsAndOpensDevices() {
		registerAccount("13800000501", "abcd1234", "主人");
		// Each account sets up its own device; only the first device belongs to the user who signs
		// in.
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000501", "abcd1234", "Slock0501", "前门", "80", "k1", "3", "0,0", "0101");
		registerAccount("13800000502", "abcd1234", "朋友");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000502", "abcd1234", "Slock0502", "后门", "70", "k2", "3", "0,0", "0101");
		DeviceManageActivity main = mainScreen("13800000501", "abcd1234");
		assertEquals("我的钥匙", ((TextView) main.findViewById(R.id.activity_device_manage_title)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Only the user's own device is listed at first, with the admin type label.
		assertEquals("前门 管理员", row(list, 0));
		// after the menu was opened and closed, row 0 still opens the first device
		main.findViewById(R.id.activity_device_manage_button_menu).performClick();
		// One second of idling lets the menu's opening animation finish before toggleMenu closes
		// it again.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.getMainLayout().toggleMenu();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The row must still open the device with id Slock0501, proving the row-to-device mapping
		// survived the menu opening and closing.
		click(list, 0);
		Intent device = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceMainActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("Slock0501", device.getStringExtra("BLE_DEVICE_ID"));

		// a key arrives on the server; showing the list again syncs it
		RestClient.connect_send_key(server.url() + "send_key", "13800000502", "abcd1234", "Slock0502", "anytime", "13800000501");
		// Menu position 0 shows the device list again, which triggers the sync that brings in the
		// new key.
		click((ListView) main.findViewById(R.id.activity_device_manage_listview), 0);
		shadowOf(main.getMainLooper()).idle();
		// The list view is looked up again because showing the fragment replaces it. The extra
		// name `shown` exists because `list` is reassigned and cannot be used inside the lambda.
		ListView shown = list = (ListView) main.findViewById(R.id.listview);
		waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
		// The key that has not been accepted yet sorts above the user's own device.
		assertEquals("后门 等待接收", row(list, 0));
		assertEquals("前门 管理员", row(list, 1));
		// Waiting for at least two battery updates with status 1 in the server log lets the
		// background device updates finish before the next click.
		waitFor(() -> server.logLines().stream().filter(l -> l.contains("update_device_battery -> status 1")).count() >= 2);
		click(list, 0);
		Intent pending = shadowOf(main).getNextStartedActivity();
		assertEquals(ManagePendingKeyActivity.class.getName(), pending.getComponent().getClassName());
		// A pending row opens ManagePendingKeyActivity, and the extra names the sender's account.
		assertEquals("13800000502", pending.getStringExtra("BLE_DEVICE_FROM"));
	}

	/** The add button shows while there is no device; the list and buttons follow the stored devices on each return. */
	@Test
	public void deviceListFollowsDevicesComingAndGoing() {
		registerAccount("13800000521", "abcd1234", "新人");
		// The controller is kept so the same screen can be paused and resumed as devices come and
		// go.
		ActivityController<DeviceManageActivity> screen = Robolectric.buildActivity(DeviceManageActivity.class, signIn("13800000521", "abcd1234")).setup();
		DeviceManageActivity main = screen.get();
		View add = main.findViewById(R.id.imageView1), unlock = main.findViewById(R.id.imageView_unlock);
		ListView list = (ListView) main.findViewById(R.id.listview);
		// With no devices stored, the add button shows.
		assertEquals(View.VISIBLE, add.getVisibility());
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000521", "abcd1234", "Slock0521", "侧门", "80", "k1", "3", "0,0", "0101");
		// The device is created on the server after the screen is up, so only the sync run on
		// resume can bring it in.
		screen.pause().resume();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The buttons are checked only after a second resume, one that runs after the sync has
		// stored the device.
		screen.pause().resume();
		assertEquals(View.GONE, add.getVisibility());
		assertEquals(View.VISIBLE, unlock.getVisibility());

		// deleted elsewhere; the background sync stores that while the screen is away, and it comes back offline
		RestClient.connect_delete_device(server.url() + "delete_device", "13800000521", "abcd1234", "Slock0521");
		screen.pause();
		// Calling run() directly makes the sync finish on the test thread while the screen is
		// paused, so the deletion is stored before resume.
		new SyncDeviceService(main.getApplicationContext(), "13800000521", "abcd1234").run();
		// Clearing the mobile network info makes the resume run offline. The empty list and the
		// add button must then come from the stored devices, not a fresh server reply.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		screen.resume();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, add.getVisibility());
	}

	/** A row that a sync brought opens its own device after the menu was opened and closed. */
	@Test
	public void syncedRowOpensItsDeviceAfterTheMenu() {
		registerAccount("13800000523", "abcd1234", "甲");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000523", "abcd1234", "Slock0523", "前门", "80", "k1", "3", "0,0", "0101");
		registerAccount("13800000524", "abcd1234", "乙");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000524", "abcd1234", "Slock0524", "后门", "70", "k2", "3", "0,0", "0101");
		// The battery-update count is taken before the screen exists, so the wait below sees only
		// updates caused by this screen's sync.
		long updates = server.logLines().stream().filter(l -> l.contains("update_device_battery")).count();
		DeviceManageActivity main = mainScreen("13800000523", "abcd1234");
		// The key is sent only after that first sync has finished. The new row can then come only
		// from the sync started by menu position 0.
		waitFor(() -> server.logLines().stream().filter(l -> l.contains("update_device_battery")).count() > updates);
		RestClient.connect_send_key(server.url() + "send_key", "13800000524", "abcd1234", "Slock0524", "anytime", "13800000523");
		click((ListView) main.findViewById(R.id.activity_device_manage_listview), 0);
		shadowOf(main.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("后门 等待接收", row(list, 0));
		// Two presses of the menu button open and then close the menu, idling one second each for
		// the animation.
		for (int i = 0; i < 2; i++) {
			main.findViewById(R.id.activity_device_manage_button_menu).performClick();
			shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		click(list, 0);
		// Row 0 is the synced key, so it must open Slock0524, not the device that was at row 0
		// before the sync.
		assertEquals("Slock0524", shadowOf(main).getNextStartedActivity().getStringExtra("BLE_DEVICE_ID"));
	}

	/** A drag that ends holding still keeps the menu open; once it is closed, the next drag shows the menu again. */
	@Test
	public void dragAfterStillReleaseShowsMenu() {
		registerAccount("13800000522", "abcd1234", "拖动");
		DeviceManageActivity main = mainScreen("13800000522", "abcd1234");
		MainLayout layout = main.getMainLayout();
		main.findViewById(R.id.activity_device_manage_button_menu).performClick();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Down at x=300, then two moves to x=350. The second move holds still, so the drag ends
		// with no movement at release.
		touch(layout, MotionEvent.ACTION_DOWN, 300);
		touch(layout, MotionEvent.ACTION_MOVE, 350);
		touch(layout, MotionEvent.ACTION_MOVE, 350);
		touch(layout, MotionEvent.ACTION_UP, 350);
		// A release that holds still leaves the menu open, not snapped closed.
		assertTrue(layout.isMenuShown());
		main.findViewById(R.id.activity_device_manage_button_menu).performClick();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Closing with the button hides the menu view completely.
		assertEquals(View.GONE, layout.menu.getVisibility());
		touch(layout, MotionEvent.ACTION_DOWN, 10);
		// A rightward drag of 50 pixels from x=10 is enough to make the menu view visible again.
		touch(layout, MotionEvent.ACTION_MOVE, 60);
		assertEquals(View.VISIBLE, layout.menu.getVisibility());
	}

	@Test
	public void menuOpensEveryItem() {
		registerAccount("13800000511", "abcd1234", "菜单");
		DeviceManageActivity main = mainScreen("13800000511", "abcd1234");
		ListView menu = (ListView) main.findViewById(R.id.activity_device_manage_listview);
		// The two arrays are read by menu position: a fragment's simple class name, or for
		// positions 2, 3 and 7 the activity class that position starts.
		String[] fragments = { "FragmentDeviceManage", "FragmentUserManage", null, null, "FragmentHistory", "FragmentUserSetting", "FragmentHelp", null };
		String[] screens = { null, null, PairingActivity.class.getName(), SendKeyActivity.class.getName(), null, null, null, PhotoFilterActivity.class.getName() };
		// current holds the last fragment shown. Started screens must receive it as FRAGMENT_NAME,
		// so it only changes on fragment positions.
		String current = "FragmentDeviceManage";
		for (int i = 0; i < 8; i++) {
			// The menu is opened only when it is closed: a fragment choice closes it, while
			// starting another screen leaves its state as it was.
			if (!main.getMainLayout().isMenuShown()) {
				main.findViewById(R.id.activity_device_manage_button_menu).performClick();
				shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			assertTrue(main.getMainLayout().isMenuShown());
			click(menu, i);
			shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (fragments[i] != null) {
				current = fragments[i];
				assertEquals(current, main.getMainLayout().getFragment().getClass().getSimpleName());
				// The title must equal entry i of menu_array, so the array order and the menu
				// positions must stay in step.
				assertEquals(main.getResources().getStringArray(R.array.menu_array)[i],
						((TextView) main.findViewById(R.id.activity_device_manage_title)).getText().toString());
				assertTrue(!main.getMainLayout().isMenuShown());
			} else {
				Intent screen = shadowOf(main).getNextStartedActivity();
				assertEquals(screens[i], screen.getComponent().getClassName());
				assertEquals(current, screen.getStringExtra("FRAGMENT_NAME"));
				// Starting another screen finishes the main screen, but under Robolectric the same
				// instance keeps serving the loop.
				assertTrue(main.isFinishing());
			}
		}
	}

	@Test
	public void mainScreenWarnsAndOffersToNotifyReceiver() {
		// The receiver contact is read from the shared preferences, not from the intent.
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0).edit().putString("receiver_contact", "13800000599").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceManageActivity.class);
		intent.putExtra("WARNING", "not_paired");
		// The extras carry the strings "not_paired" and "true" exactly; these produce the warning
		// toast and the share prompt.
		intent.putExtra("WECHAT_SHARE", "true");
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class, intent).setup().get();
		assertTrue(ShadowToast.showedToast("设备未配对，请重新添加设备"));
		// Accepting the prompt starts a chooser, and idling runs whatever the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent, whose text must contain the stored receiver contact.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("13800000599"));
	}
}
