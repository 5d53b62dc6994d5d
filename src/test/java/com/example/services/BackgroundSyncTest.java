/*
 * Checks one SyncService pass against a server that changed while the phone was offline. The main
 * screen starts the service with no network. A record saved locally with id 0 must be uploaded, a
 * key sent by another account must appear in the local device list, and an install reply must
 * raise one notification and show on the install screen. The network is cut by clearing both
 * network infos and restored from the saved ones before the service is created, so its first pass
 * runs online. uploadedId links the local record to its server copy.
 */
package com.example.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.install.PhotoFilterActivity;
import com.example.manage.DeviceManageActivity;
import com.example.model.Device;
import com.example.model.Record;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends ServerTestBase {

	@Test
	public void syncPassBringsServerChangesAndUploadsOfflineRecords() throws Exception {
		String me = "13800001101", url = server.url();
		registerAccount(me, "secret3", "同步");
		// Creates the user's own lock and an install request on the server before sign-in, so both
		// exist there first.
		RestClient.connect_setup_device(url + "setup_device", me, "secret3", "SLOCK301", "前门", "80", "k1", "3", "0,0", "0101");
		RestClient.connect_install_query(url + "install_query_submit", me, "secret3", "北京市", "1", "aW1n", "", "", "", "");
		Intent mainIntent = signIn(me, "secret3");

		// Offline: the main screen starts the sync service, and an unlock is kept with record id 0.
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Both are kept so they
		// can be put back later.
		NetworkInfo mobile = cm.getNetworkInfo(0), wifi = cm.getNetworkInfo(1);
		shadowOf(cm).setNetworkInfo(0, null);
		shadowOf(cm).setNetworkInfo(1, null);
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class, mainIntent).setup().get();
		// The service is only captured here, not run. It is built later with this same intent.
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		DatabaseImp db = new DatabaseImp(app);
		db.open();
		// Id 0 marks a record with no server id yet, and uploadedId reads it the same way.
		Record record = new Record(0L, "同步 离线开门", "SLOCK301", new Date(1700000300000L));
		record.setEvent_type("1");
		db.createRecord(record);
		db.close();

		// Meanwhile on the server: a friend sends a key, and the install request gets its reply.
		registerAccount("13800001102", "secret3", "朋友");
		RestClient.connect_setup_device(url + "setup_device", "13800001102", "secret3", "SLOCK1102", "后门", "70", "k2", "3", "0,0", "0302");
		RestClient.connect_send_key(url + "send_key", "13800001102", "secret3", "SLOCK1102", "anytime", me);
		server.replyInstallQuery(me, "师傅明天上门");

		// Online again: the service's first pass runs at once.
		shadowOf(cm).setNetworkInfo(0, mobile);
		shadowOf(cm).setNetworkInfo(1, wifi);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, started).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both results are waited for together because they come from the same pass in either
		// order.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1 && uploadedId(app) > 0);
		service.destroy();

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("您的安装请求已经得到回复，请查看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		db.open();
		List<Device> devices = db.getDevices(me);
		db.close();
		// The lock received as a key comes first in the list, and the user's own lock makes the
		// total two.
		assertEquals("SLOCK1102 后门", devices.get(0).getId() + " " + devices.get(0).getName());
		assertEquals(2, devices.size());
		JSONArray records = server.snapshot().getJSONArray("records");
		boolean onServer = false;
		// Matching on both the id and the event text proves the server entry is the offline record
		// itself.
		for (int i = 0; i < records.length(); i++) {
			onServer |= records.getJSONObject(i).getLong("record_id") == uploadedId(app)
					&& records.getJSONObject(i).getString("event").equals("同步 离线开门");
		}
		assertTrue(onServer);

		// The install screen now shows the reply.
		PhotoFilterActivity install = Robolectric.buildActivity(PhotoFilterActivity.class).setup().get();
		assertEquals("当前反馈: 师傅明天上门",
				((TextView) install.findViewById(R.id.tv_query_submitted)).getText().toString());
	}

	/** The server id of the record kept offline, 0 while it has none. */
	private static long uploadedId(Context context) {
		DatabaseImp db = new DatabaseImp(context);
		db.open();
		long id = 0;
		// Scans all records; the last match wins, and the result stays 0 if there is none.
		for (Record r : db.getRecords()) {
			if (r.getEvent().equals("同步 离线开门")) id = r.getId();
		}
		db.close();
		return id;
	}
}
