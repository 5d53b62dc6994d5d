/*
 * Drives the device screen end to end against the test server of ServerTestBase. Each test creates
 * its accounts and lock on the server with RestClient, signs in, waits for the main screen's sync
 * and taps its first row to reach DeviceMainActivity. Robolectric's tab host starts no child
 * screens, so tab screens are only reached through tab(), which builds each one from its tab's
 * intent. Results are checked in up to three places that must agree: the views and toasts, the
 * local DatabaseImp, and the server's snapshot. Every test uses its own phone numbers and device
 * id.
 */
package com.example.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Record;
import com.example.services.ConnectionService;
import com.example.webclient.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The device screen (tabs, settings, authorized users, records), opened from a row of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest extends ServerTestBase {

	private static final String PW = "abcd1234";

	/** An account with one lock "前门" (category 0101, battery 500) set up on the server. */
	private static void owner(String user, String deviceId) {
		registerAccount(user, PW, "主人");
		// The account that sets the device up is its owner, whose screen has the authorized-users
		// tab and the delete-device button; battery "500" is above 485, the lowest value shown as
		// 充足.
		RestClient.connect_setup_device(server.url() + "setup_device", user, PW, deviceId, "前门", "500", "k", "3", "0,0", "0101");
	}

	/** A second account that gets a key of the owner's lock (accepted as "大门" unless left pending). */
	private static void key(String owner, String user, String nickname, String deviceId, boolean accept) {
		registerAccount(user, PW, nickname);
		RestClient.connect_send_key(server.url() + "send_key", owner, PW, deviceId, "anytime", user);
		// Without receive_key the key stays pending on the server, and the authorized-users list
		// shows it as 等待接收.
		if (accept) RestClient.connect_receive_key(server.url() + "receive_key", user, PW, deviceId, "大门");
	}

	/**
	 * Counts battery pushes in the server log; openDevice treats a rise in this count as the sign
	 * that the main screen's sync has finished.
	 */
	private static long batteryPushes() {
		return server.logLines().stream().filter(l -> l.contains("HTTP update_device_battery")).count();
	}

	/** Signs in, lets the main screen sync, then taps its first device row: the device screen it opens. */
	private static DeviceMainActivity openDevice(String user) {
		// Read before sign-in, so pushes already in the log from earlier tests cannot satisfy the
		// wait below.
		long pushes = batteryPushes();
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class, signIn(user, PW)).setup().get();
		waitFor(() -> batteryPushes() > pushes); // pushed once the sync has rebuilt the list
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Every user in these tests has exactly one device, so row 0 is the lock set up for them;
		// the click only queues the device screen's intent on the main screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return Robolectric.buildActivity(DeviceMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Taps tab i. Robolectric's tab host starts no screens, so the tab's screen is started from its intent. */
	private static <T extends Activity> T tab(DeviceMainActivity device, int i, Class<T> screen) {
		// Robolectric only records the switch, but the shadow's current tab spec still carries the
		// intent the real host would start.
		device.getTabHost().setCurrentTab(i);
		Intent intent = shadowOf(shadowOf(device.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(screen, intent).setup().get();
		// Registering the child makes device.getCurrentActivity() return it, as it would for a tab
		// the real host had started.
		shadowOf(device).setCurrentActivity(child);
		return child;
	}

	private static String tabTitle(DeviceMainActivity device, String label) {
		// A label with no tab gives a null spec and so a null title rather than a failure;
		// tabsFollowTheKeyType relies on this to show a key holder has no 授权用户 tab.
		TabHost.TabSpec spec = shadowOf(device.getTabHost()).getSpecByTag("tab" + label);
		return spec == null ? null : text(shadowOf(spec).getIndicatorAsView().findViewById(R.id.title));
	}

	private static DatabaseImp db() {
		return new DatabaseImp(RuntimeEnvironment.getApplication()).open();
	}

	/** The server's key of user on the device, or null. */
	private static JSONObject serverKey(String deviceId, String user) throws Exception {
		// Each mapping is one key: device_id names the lock and email holds the account's phone
		// number; the first match is returned.
		JSONArray keys = server.snapshot().getJSONArray("mappings");
		for (int i = 0; i < keys.length(); i++)
			if (keys.getJSONObject(i).getString("device_id").equals(deviceId) && keys.getJSONObject(i).getString("email").equals(user))
				return keys.getJSONObject(i);
		return null;
	}

	/** The class of the last screen started, emptying the queue. */
	private static String lastStarted() {
		String last = null;
		// Called once before an action to throw away earlier starts, so the next call names only
		// the screen that action started; intents without a component are skipped.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null) last = i.getComponent().getClassName();
		return last;
	}

	private static void waitForToast(String text) {
		// Polls until the latest toast has exactly this text; an earlier toast with the same text
		// would end the wait at once, so a repeated wait follows only after another toast has been
		// checked in between.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The owner sees three tabs in the order home, authorized users, records, with the name tab
	 * titled by the lock's name; a key holder has no authorized-users tab, so records moves to tab
	 * 1.
	 */
	@Test
	public void tabsFollowTheKeyType() {
		owner("13800000601", "Slock0601");
		key("13800000601", "13800000602", "朋友", "Slock0601", true);
		DeviceMainActivity device = openDevice("13800000601");
		assertEquals("前门", text(device.findViewById(R.id.device_main_title)));
		assertEquals("前门", tabTitle(device, "前门"));
		assertEquals("授权用户", tabTitle(device, "授权用户"));
		tab(device, 0, HomeActivity.class);
		tab(device, 1, UsersKeysActivity.class);
		tab(device, 2, DeviceRecordActivity.class);

		DeviceMainActivity holder = openDevice("13800000602");
		assertNull(tabTitle(holder, "授权用户"));
		tab(holder, 1, DeviceRecordActivity.class);
	}

	@Test
	public void batteryLevelFromTheStoredValue() {
		owner("13800000603", "Slock0603");
		HomeActivity home = tab(openDevice("13800000603"), 0, HomeActivity.class);
		assertEquals("充足", text(home.findViewById(R.id.power_status)));

		// The pairs sit on both sides of each boundary: 485 is the lowest 充足, 484 down to 350 give
		// 中等, and 349 gives 低.
		String[][] levels = { { "485", "充足" }, { "484", "中等" }, { "350", "中等" }, { "349", "低" } };
		for (String[] level : levels) {
			DatabaseImp db = db();
			db.setDeviceBattery("Slock0603", level[0]);
			db.close();
			// The label is read when the screen is built, so each stored value is checked on a new
			// HomeActivity made from the same intent.
			HomeActivity again = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
			assertEquals(level[0], level[1], text(again.findViewById(R.id.power_status)));
		}
	}

	/**
	 * "A" has one character and is refused with the 2-10 message while the dialog stays open for
	 * another try; once 后门 is accepted, the name must reach the owner's key on the server, the
	 * local database, the home label, the device title and the static tab indicator.
	 */
	@Test
	public void renameDevice() throws Exception {
		owner("13800000604", "Slock0604");
		DeviceMainActivity device = openDevice("13800000604");
		HomeActivity home = tab(device, 0, HomeActivity.class);
		home.findViewById(R.id.device_name_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
		assertEquals("前门", name.getText().toString());
		name.setText("A");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("设备名应为2-10位中英文", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		name.setText("后门");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		waitForToast("设备名更新成功");
		assertEquals("后门", serverKey("Slock0604", "13800000604").getString("device_name"));
		DatabaseImp db = db();
		assertEquals("后门", db.retrieveDeviceName("Slock0604"));
		db.close();
		assertEquals("后门", text(home.findViewById(R.id.peripheral_name)));
		assertEquals("后门", text(device.findViewById(R.id.device_main_title)));
		assertEquals("后门", text(DeviceMainActivity.getTabIndicator().findViewById(R.id.title)));
	}

	/**
	 * 门1 is two characters yet refused, so the rule rejects the digit, not only the length; after
	 * the device is deleted on the server, a valid rename gets 设备已被删除, the local row is removed
	 * and the main screen is started.
	 */
	@Test
	public void renameRefusesEmptyAndLeavesADeletedDevice() {
		owner("13800000605", "Slock0605");
		HomeActivity home = tab(openDevice("13800000605"), 0, HomeActivity.class);
		home.findViewById(R.id.device_name_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
		name.setText("");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("设备名不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("门1");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("设备名应为2-10位中英文", ShadowToast.getTextOfLatestToast());

		RestClient.connect_delete_device(server.url() + "delete_device", "13800000605", PW, "Slock0605");
		lastStarted();
		name.setText("后门");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		waitForToast("设备已被删除");
		DatabaseImp db = db();
		assertFalse(db.deviceExist("Slock0605"));
		db.close();
		assertEquals(DeviceManageActivity.class.getName(), lastStarted());
	}

	@Test
	public void autoConnectSwitch() {
		owner("13800000606", "Slock0606");
		HomeActivity home = tab(openDevice("13800000606"), 0, HomeActivity.class);
		Switch auto = (Switch) home.findViewById(R.id.tb_auto_switch);
		assertTrue(auto.isChecked());
		while (shadowOf(home.getApplication()).getNextStoppedService() != null) ;
		// The drain above and this clear remove services stopped and started while the screens
		// were set up, so each check below sees only what one toggle did.
		shadowOf(home.getApplication()).clearStartedServices();

		// Off writes "0" and stops ConnectionService, on writes "1" and starts it again; the same
		// database connection reads both changes.
		auto.performClick();
		DatabaseImp db = db();
		assertEquals("0", db.device_auto_connect("Slock0606"));
		assertEquals(ConnectionService.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
		auto.performClick();
		assertEquals("1", db.device_auto_connect("Slock0606"));
		db.close();
		assertEquals(ConnectionService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sensitivityBarStoresTheLimit() throws Exception {
		owner("13800000607", "Slock0607");
		HomeActivity home = tab(openDevice("13800000607"), 0, HomeActivity.class);
		SeekBar bar = (SeekBar) home.findViewById(R.id.volume_bar);
		assertEquals(63, bar.getProgress()); // the server's default limit 85

		bar.setProgress(50);
		// setProgress does not call onStopTrackingTouch, so the test calls the listener as the end
		// of a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		DatabaseImp db = db();
		assertEquals(80, db.retrieveOnOffLimit("Slock0607"));
		db.close();
		waitForToast("灵敏度更新成功");
		assertEquals(80, serverKey("Slock0607", "13800000607").getInt("on_off_rssi_limit"));

		// back on the screen, a touch that does not move the bar keeps the limit
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
		SeekBar same = (SeekBar) again.findViewById(R.id.volume_bar);
		// The rebuilt screen shows 50 for the stored limit 80, and a stop without a move still
		// sends that limit, reported first by the "Rssi limit: 80" toast and then by the server's
		// success toast.
		assertEquals(50, same.getProgress());
		shadowOf(same).getOnSeekBarChangeListener().onStopTrackingTouch(same);
		assertEquals("Rssi limit: 80", ShadowToast.getTextOfLatestToast());
		waitForToast("灵敏度更新成功");
		assertEquals(80, serverKey("Slock0607", "13800000607").getInt("on_off_rssi_limit"));
	}

	/**
	 * Cancelling must leave everything in place, shown by the other user's key still on the server
	 * after idle() runs the dialog's work; confirming then removes the device from the server's
	 * devices, every key to it and the local row, and returns to the main screen.
	 */
	@Test
	public void adminDeletesTheDeviceAfterCancelling() throws Exception {
		owner("13800000608", "Slock0608");
		key("13800000608", "13800000609", "朋友", "Slock0608", true);
		HomeActivity home = tab(openDevice("13800000608"), 0, HomeActivity.class);
		home.findViewById(R.id.bt_delete_device).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("所有钥匙都会被删除,确定要删除吗?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertNotNull(serverKey("Slock0608", "13800000609"));

		home.findViewById(R.id.bt_delete_device).performClick();
		lastStarted();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("钥匙删除成功");
		assertFalse(server.snapshot().getJSONArray("devices").toString().contains("Slock0608"));
		assertNull(serverKey("Slock0608", "13800000609"));
		DatabaseImp db = db();
		assertFalse(db.deviceExist("Slock0608"));
		db.close();
		assertEquals(DeviceManageActivity.class.getName(), lastStarted());
	}

	/**
	 * A key holder's home tab offers 删除钥匙 and hides the password row; confirming removes only this
	 * user's key, while the owner's key stays on the server.
	 */
	@Test
	public void keyHolderDeletesOnlyTheirKey() throws Exception {
		owner("13800000610", "Slock0610");
		key("13800000610", "13800000611", "朋友", "Slock0610", true);
		HomeActivity home = tab(openDevice("13800000611"), 0, HomeActivity.class);
		Button delete = (Button) home.findViewById(R.id.bt_delete_device);
		assertEquals("删除钥匙", delete.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.tr_manage_pw).getVisibility());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除钥匙吗?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("钥匙删除成功");
		assertNull(serverKey("Slock0610", "13800000611"));
		assertNotNull(serverKey("Slock0610", "13800000610"));
	}

	/**
	 * The owner is not listed among authorized users; the pending key, shown with its nickname and
	 * 等待接收, comes before the accepted one shown as 普通.
	 */
	@Test
	public void authorizedUsersListAndRevoke() throws Exception {
		owner("13800000612", "Slock0612");
		key("13800000612", "13800000613", "朋友", "Slock0612", true);
		key("13800000612", "13800000614", "邻居", "Slock0612", false);
		DeviceMainActivity device = openDevice("13800000612");
		UsersKeysActivity users = tab(device, 1, UsersKeysActivity.class);
		ListView list = (ListView) users.findViewById(R.id.table_clients);
		assertEquals(2, list.getAdapter().getCount());
		View pending = list.getAdapter().getView(0, null, list), active = list.getAdapter().getView(1, null, list);
		assertEquals("邻居 等待接收", text(pending.findViewById(R.id.textView1)) + " " + text(pending.findViewById(R.id.textView2)));
		assertEquals("朋友 普通", text(active.findViewById(R.id.textView1)) + " " + text(active.findViewById(R.id.textView2)));

		active.findViewById(R.id.iv_delete_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("钥匙删除成功");
		assertNull(serverKey("Slock0612", "13800000613"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("13800000614", text(list.getAdapter().getView(0, null, list).findViewById(R.id.textView3)));
	}

	/**
	 * The list must end newest first with three records: the local offline record, then the 初始化设备
	 * record the server made at device setup, then the old record pushed with a fixed past time.
	 */
	@Test
	public void recordsNewestFirstAndOfflineOnesUploaded() throws Exception {
		owner("13800000615", "Slock0615");
		RestClient.connect_push_record(server.url() + "push_old_record", "13800000615", PW, "Slock0615", "13800000615 开门", "1", 1700000000000L);
		DeviceMainActivity device = openDevice("13800000615");
		Record offline = new Record(0L, "13800000615 自动开门", "Slock0615", new Date());
		offline.setEvent_type("2");
		DatabaseImp db = db();
		db.createRecord(offline);
		db.close();

		ListView list = tab(device, 2, DeviceRecordActivity.class).getListView();
		waitFor(() -> server.snapshot().toString().contains("自动开门"));
		waitFor(() -> { DatabaseImp d = db(); boolean up = d.getRecords("Slock0615").getFirst().getId() > 0; d.close(); return up; });
		assertEquals(4, list.getCount()); // the header and three records
		assertTrue(text(list.getAdapter().getView(1, null, list).findViewById(R.id.textView1)).endsWith("自动开门"));
		assertTrue(text(list.getAdapter().getView(2, null, list).findViewById(R.id.textView1)).endsWith("初始化设备 前门"));
		assertTrue(text(list.getAdapter().getView(3, null, list).findViewById(R.id.textView1)).endsWith(" 开门"));
	}

	/**
	 * Only the local key row is deleted; the server still has the key, so the screens act on the
	 * local database alone.
	 */
	@Test
	public void screensLeaveAtOnceWhenTheDeviceIsGone() {
		owner("13800000616", "Slock0616");
		DeviceMainActivity device = openDevice("13800000616");
		DatabaseImp db = db();
		db.deleteClientWithDevice("Slock0616", "13800000616");
		db.close();

		DeviceRecordActivity records = tab(device, 2, DeviceRecordActivity.class);
		assertTrue(records.isFinishing());
		assertNull(records.getListView().getAdapter()); // no list and no sync for a deleted device
		HomeActivity home = tab(device, 0, HomeActivity.class);
		assertTrue(home.isFinishing());
		assertEquals("钥匙已被删除", ShadowToast.getTextOfLatestToast());
		assertEquals("删除设备", text(home.findViewById(R.id.bt_delete_device))); // the lookups after finish() did not run
	}
}
