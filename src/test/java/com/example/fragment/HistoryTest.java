/*
 * Checks that the history list on the main screen shows every record of a device, newest first.
 * Three records are covered: one pushed before sign-in with an explicit timestamp, the record that
 * setup_device leaves, and one pushed after the main screen opened that only arrives through the
 * sync.
 */
package com.example.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.evvoro.main.R;
import com.example.ServerTestBase;
import com.example.manage.DeviceManageActivity;
import com.example.manage.MainScreenTest;
import com.example.webclient.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends ServerTestBase {

	/**
	 * Builds the row at this position through the adapter, with no layout pass, and reads its
	 * textView1.
	 */
	static String event(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void historyShowsAllRecordsNewestFirst() {
		registerAccount("13800000551", "abcd1234", "记录");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000551", "abcd1234", "Slock0551", "大门", "80", "k1", "3", "0,0", "0101");
		// The fixed epoch-millisecond timestamp 1500000000000 makes this the oldest record, so it
		// sorts last.
		RestClient.connect_push_record(server.url() + "push_old_record", "13800000551", "abcd1234", "Slock0551", "13800000551 开门", "1", 1500000000000L);
		DeviceManageActivity main = MainScreenTest.mainScreen("13800000551", "abcd1234");
		// a record made on another phone comes with the sync
		RestClient.connect_push_record(server.url() + "push_record", "13800000551", "abcd1234", "Slock0551", "房客 开门", "1");
		// Menu position 4 opens the history list.
		MainScreenTest.click((ListView) main.findViewById(R.id.activity_device_manage_listview), 4);
		shadowOf(main.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Four rows are expected; only positions 1 to 3 are asserted, newest first.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("房客 开门", event(list, 1));
		assertEquals("13800000551 初始化设备 大门", event(list, 2));
		assertEquals("13800000551 开门", event(list, 3));
	}
}
