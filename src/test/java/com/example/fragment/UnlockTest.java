/*
 * Tests the unlock button on the main screen against FakeSlock locks. A paired lock stored with
 * its own key is opened once, the attempt is recorded on the server, and the connection is
 * dropped. A lock stored with a different key is not opened. With no network, the successful
 * attempt is kept in the local record table and not sent to the server.
 */
package com.example.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.example.LockTestBase;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Record;
import com.evvoro.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.FakeSlock;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest extends LockTestBase {

	private static DeviceManageActivity tapUnlock() {
		// Built fresh, it reads the session that signedInWithLock wrote; the tap starts the unlock
		// attempt before any lock advertises.
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class).setup().get();
		main.findViewById(R.id.imageView_unlock).performClick();
		return main;
	}

	@Test
	public void unlockButtonOpensLock() throws Exception {
		FakeSlock lock = signedInWithLock("13800000402", "Slock0402", "AA:BB:CC:00:04:02");
		addPairedLock("13800000402", lock.name, lock.keyHex(), "0,0", "0101");
		tapUnlock();
		lock.advertise(new byte[] { 0x02, 0x01, 0x06 }, -60); // a short advert is ignored
		lock.advertise(true, -60);
		// Exactly one unlock, then the server record, then the connection closed.
		waitFor(() -> lock.unlockCount() == 1);
		waitForEvent("Slock0402", "小明尝试开锁前门成功");
		assertFalse(lock.isConnected());
	}

	@Test
	public void wrongKeyIsRefusedAndOfflineUnlockIsKeptLocally() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both network types makes the app see no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		FakeSlock lock = signedInWithLock("13800000403", "Slock0403", "AA:BB:CC:00:04:03");
		FakeSlock other = new FakeSlock("Slock0404", "AA:BB:CC:00:04:04").install();
		// other is stored with a fixed key rather than other.keyHex(), so its key does not match.
		addPairedLock("13800000403", other.name, "00112233445566778899AABBCCDDEEFF", "0,0", "0101");
		addPairedLock("13800000403", lock.name, lock.keyHex(), "0,0", "0101");
		DeviceManageActivity main = tapUnlock();
		other.advertise(true, -60);
		shadowOf(Looper.getMainLooper()).idle();
		// The mismatched lock gets no unlock and no connection left open.
		assertEquals(0, other.unlockCount());
		assertFalse(other.isConnected());

		// Tapped again before the matching lock advertises.
		main.findViewById(R.id.imageView_unlock).performClick();
		lock.advertise(true, -60);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lock.unlockCount());
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		ArrayList<Record> records = db.getRecords();
		db.close();
		// Exactly one local record, with event type "1"; the server has no unlock record for this
		// lock.
		assertEquals(1, records.size());
		assertEquals("小明尝试开锁前门成功", records.get(0).getEvent());
		assertEquals("1", records.get(0).getEvent_type());
		assertTrue(serverEvents("Slock0403").stream().noneMatch(e -> e.contains("开锁")));
	}
}
