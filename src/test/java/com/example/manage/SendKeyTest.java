/*
 * Tests of the send-key flow. The send screen hands off to pickers for the receiver (typed, or
 * chosen from the contacts list), the device and the key type. Each picker returns by starting the
 * send screen again with extras, so `next` rebuilds whichever screen was started last from its
 * intent and the test walks the chain as a user would. Results are checked against the server's
 * mappings through serverKey and against the local DatabaseImp. The static helpers afterPin,
 * waitForNextScreen, next, text and serverKey are shared with the other test classes. KeptContacts
 * records every cursor the contacts provider hands out, so a test can check that all of them were
 * closed.
 */
package com.example.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.security.PinEntryView;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.FakeContacts;

@RunWith(RobolectricTestRunner.class)
public class SendKeyTest extends ServerTestBase {

	// The receiver is 张三 of the contacts stand-in.
	static final String B = "13800000802", PW = "secret8";

	@Before
	public void setUp() {
		// B is registered before each test, so every test can send B a key.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		registerAccount(B, PW, "乙");
	}

	@Test
	public void sendKeyToTypedReceiver() throws Exception {
		String a = "13800000801";
		registerAccount(a, PW, "甲");
		// The setup_device arguments after the device name are the same literals the other tests
		// pass.
		RestClient.connect_setup_device(server.url() + "setup_device", a, PW, "SLOCK801", "前门", "80", "k", "3", "1,2", "0101");
		Activity main = Robolectric.buildActivity(DeviceManageActivity.class, signIn(a, PW)).setup().get();

		// Menu position 3 starts SendKeyActivity.
		shadowOf((ListView) main.findViewById(R.id.activity_device_manage_listview)).performItemClick(3);
		Activity send = next(main);
		send.findViewById(R.id.tv_contact).performClick();
		Activity receiver = next(send);
		((EditText) receiver.findViewById(R.id.et_contact)).setText("12345");
		// "12345" is neither a valid phone number nor an e-mail address, so it is refused with a
		// toast and no screen is started.
		receiver.findViewById(R.id.bt_key_receiver).performClick();
		assertEquals("输入手机号或邮箱格式有误", ShadowToast.getTextOfLatestToast());
		((EditText) receiver.findViewById(R.id.et_contact)).setText(B);
		receiver.findViewById(R.id.bt_key_receiver).performClick();
		// The receiver picker returns by starting the send screen again, carrying the chosen
		// receiver.
		send = next(receiver);
		send.findViewById(R.id.tv_device).performClick();
		ListActivity devices = (ListActivity) next(send);
		// Row 0 is the only device a owns.
		shadowOf(devices.getListView()).performItemClick(0);
		send = next(devices);
		send.findViewById(R.id.tv_key_type).performClick();
		Activity type = next(send);
		// The second type button selects the admin key, and the confirm button returns to the send
		// screen with it.
		type.findViewById(R.id.button_two).performClick();
		type.findViewById(R.id.bt_type_select).performClick();
		send = next(type);
		// The send screen now shows the receiver, device name and type chosen on the three
		// pickers.
		assertEquals(B + "|前门|管理员", text(send, R.id.tv_contact) + "|" + text(send, R.id.tv_device) + "|" + text(send, R.id.tv_key_type));

		send.findViewById(R.id.bt_key_send).performClick();
		Activity sent = send;
		// Sending talks to the server before the screen moves on, and the helper also checks the
		// main thread was not held.
		waitForNextScreen(sent);
		assertEquals("钥匙发送成功", ShadowToast.getTextOfLatestToast());
		// After a successful send the flow returns to the main screen.
		assertEquals(DeviceManageActivity.class.getName(), shadowOf(sent).getNextStartedActivity().getComponent().getClassName());
		assertEquals("pending admin", serverKey("SLOCK801", B));
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		// The sender's local database also records the key as pending.
		assertEquals("pending", db.retrieveKeyStatus("SLOCK801", B));
		db.close();
	}

	/** A receiver picked from the contacts (A-Z index, then one of the person's numbers) who already has the key. */
	@Test
	public void contactWhoHasTheKeyGetsNoSecondOne() throws Exception {
		String a = "13800000803";
		registerAccount(a, PW, "丙");
		RestClient.connect_setup_device(server.url() + "setup_device", a, PW, "SLOCK803", "后门", "80", "k", "3", "1,2", "0101");
		// B already holds a pending anytime key for this device before the picker is used.
		RestClient.connect_send_key(server.url() + "send_key", a, PW, "SLOCK803", "anytime", B);
		// Storing the user's sign-in details directly skips the main screen; the key is sent with
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
				.putString("username", a).putString("password", PW).commit();
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), KeyReceiverActivity.class);
		// The extras preselect device and type, so only the receiver is left to pick.
		in.putExtra("DEVICE_SELECTED_ID", "SLOCK803").putExtra("DEVICE_SELECTED_NAME", "后门").putExtra("KEY_SELECTED_TYPE", "anytime");
		Activity receiver = Robolectric.buildActivity(KeyReceiverActivity.class, in).setup().get();

		receiver.findViewById(R.id.tv_address).performClick();
		ListActivity contacts = (ListActivity) next(receiver);
		// The first row shows the index letter "L", so headers are drawn on the first contact of
		// each letter.
		assertEquals("L", text(contacts.getListView().getChildAt(0), R.id.textViewIndex));
		View bar = contacts.findViewById(R.id.indexBar);
		// A touch at y=10000, far below the bar, still selects the last letter "Z" and shows it in
		// the large overlay.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10000, 0));
		assertEquals("Z", text(contacts, R.id.tvShow));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 10000, 0));
		// Lifting the finger hides the overlay.
		assertEquals(View.GONE, contacts.findViewById(R.id.tvShow).getVisibility());
		shadowOf(contacts.getListView()).performItemClick(1);
		ListActivity numbers = (ListActivity) next(contacts);
		// The chosen contact has two entries to pick from.
		assertEquals(2, numbers.getListView().getCount());
		shadowOf(numbers.getListView()).performItemClick(0);
		Activity send = next(numbers);
		// Picking an entry returns to the send screen with B as the receiver.
		assertEquals(B, text(send, R.id.tv_contact));

		send.findViewById(R.id.bt_key_send).performClick();
		// The server refuses a second key for the same device and user, and says so in the toast.
		waitFor(() -> "用户已有该钥匙".equals(ShadowToast.getTextOfLatestToast()));
		// The existing mapping is left unchanged.
		assertEquals("pending anytime", serverKey("SLOCK803", B));
	}

	/**
	 * The picker lists a name that starts with a letter outside pinyin, offers the e-mail of a
	 * namesake saved without a number, and closes every cursor it opened.
	 */
	@Test
	public void contactPickerListsEveryContact() throws Exception {
		// Registering the subclass under the real contacts authority means every query the picker
		// makes goes through its query, which records the cursor.
		KeptContacts book = Robolectric.setupContentProvider(KeptContacts.class, ContactsContract.AUTHORITY);
		// Started without extras, the receiver screen can still open the contacts list.
		Activity receiver = Robolectric.buildActivity(KeyReceiverActivity.class).setup().get();
		receiver.findViewById(R.id.tv_address).performClick();
		ListActivity contacts = (ListActivity) next(receiver);
		// All three contacts are listed, including the one whose name starts with a letter outside
		// pinyin.
		assertEquals(3, contacts.getListView().getCount());
		shadowOf(contacts.getListView()).performItemClick(0);
		ListActivity numbers = (ListActivity) next(contacts);
		// The namesake saved without a number adds its e-mail address as a second entry.
		assertEquals(2, numbers.getListView().getCount());
		// Every cursor handed out by then must be closed, including those opened for the numbers
		// list.
		for (Cursor c : book.cursors) {
			assertTrue(c.isClosed());
		}
	}

	/** After the PIN, the pickers and the send screen still show the receiver and the type shown before. */
	@Test
	public void pinReentryKeepsReceiverAndType() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE).edit()
				.putString("passcode", "1234").commit();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SelectKeyTypeActivity.class);
		// One intent is reused for all three screens in this test, so they all get the same
		// receiver and type extras.
		in.putExtra("PHONE_NUM", B).putExtra("EMAIL_INPUT", B).putExtra("KEY_ORIGIIN_TYPE", "admin");
		ActivityController<SelectKeyTypeActivity> type = Robolectric.buildActivity(SelectKeyTypeActivity.class, in).setup();
		// Pausing and resuming starts the PIN screen, and afterPin returns the type picker rebuilt
		// from the PIN screen's intent.
		Activity rebuilt = afterPin(type.pause().resume().get());
		rebuilt.findViewById(R.id.bt_type_select).performClick();
		ActivityController<SendKeyActivity> send = Robolectric.buildActivity(SendKeyActivity.class,
				shadowOf(rebuilt).getNextStartedActivity()).setup();
		// The send screen started from the rebuilt picker still shows the receiver and the admin
		// type.
		assertEquals(B + "|管理员", text(send.get(), R.id.tv_contact) + "|" + text(send.get(), R.id.tv_key_type));
		// The send screen itself must also keep the receiver through its own PIN round trip.
		assertEquals(B, text(afterPin(send.pause().resume().get()), R.id.tv_contact));

		in.setClass(RuntimeEnvironment.getApplication(), SelectDeviceActivity.class);
		Activity devices = Robolectric.buildActivity(SelectDeviceActivity.class, in).setup().pause().resume().get();
		// The screen started on resume carries PHONE_NUM forward, so the device picker does not
		// lose the receiver.
		assertEquals(B, shadowOf(devices).getNextStartedActivity().getStringExtra("PHONE_NUM"));

		in.setClass(RuntimeEnvironment.getApplication(), KeyReceiverActivity.class);
		ActivityController<KeyReceiverActivity> receiver = Robolectric.buildActivity(KeyReceiverActivity.class, in).setup();
		((EditText) receiver.get().findViewById(R.id.et_contact)).setText("zhangsan@example.com");
		// The PIN round trip must keep text the user typed but never confirmed.
		Activity typed = afterPin(receiver.pause().resume().get());
		assertEquals("zhangsan@example.com", text(typed, R.id.et_contact));
		typed.findViewById(R.id.ib_action_back).performClick();
		// The back button returns to the send screen with the receiver from the extras, not the
		// typed text.
		assertEquals(B, text(next(typed), R.id.tv_contact));
	}

	/** Enters the PIN on the screen the paused one asked for; returns the screen it leads back to. */
	static Activity afterPin(Activity paused) throws Exception {
		// The paused screen must have started a PinEntryView; otherwise the assertion fails.
		Activity pin = next(paused);
		assertTrue(pin instanceof PinEntryView);
		// The four buttons are clicked in order, matching the passcode "1234" the tests store.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 }) {
			pin.findViewById(id).performClick();
		}
		// The screen the PIN entry starts is rebuilt from its intent, extras included.
		return next(pin);
	}

	/** Idles the main looper until the screen starts another; the pass that did so must not hold the main thread. */
	static void waitForNextScreen(Activity from) throws Exception {
		// There is a 20-second deadline overall. held keeps only the length of the latest idle
		// pass.
		long end = System.currentTimeMillis() + 20000, held = 0;
		// peekNextStartedActivity leaves the intent in the queue, so next() can still use it
		// afterwards.
		while (shadowOf(from).peekNextStartedActivity() == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Sleeping gives background threads time to finish before the main looper runs their
			// posted results.
			Thread.sleep(20);
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			held = System.currentTimeMillis() - start;
		}
		// Only the final pass is checked, the one that started the next screen. Taking 1000 ms or
		// more means the main thread was blocked.
		assertTrue("main thread held for " + held + " ms", held < 1000);
	}

	/** Opens the screen the given one started last. */
	@SuppressWarnings("unchecked")
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// opened only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class is loaded by name from the intent's component, and setup runs create, start
		// and resume with that same intent.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The contacts stand-in, keeping the cursors it hands out. */
	public static class KeptContacts extends FakeContacts {
		/**
		 * Cursors are kept in the order they were handed out and are never removed.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor from FakeContacts is recorded and returned as it is, so the picker closes
			// the same object the test inspects.
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(c);
			return c;
		}
	}

	/** "status type" of the server's key for that device and user, or "none". */
	static String serverKey(String device, String email) throws Exception {
		// The snapshot's "mappings" array holds one entry per device and user pair.
		JSONArray ms = server.snapshot().getJSONArray("mappings");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			// The first entry matching both the device and the account wins.
			if (m.getString("device_id").equals(device) && m.getString("email").equals(email))
				return m.getString("status") + " " + m.getString("type");
		}
		// "none" covers both a key that never existed and one that was removed.
		return "none";
	}
}
