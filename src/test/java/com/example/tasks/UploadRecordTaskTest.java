package com.example.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.example.ServerTestBase;
import com.example.db.DatabaseImp;
import com.example.model.Record;
import com.example.webclient.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UploadRecordTaskTest extends ServerTestBase {

	@Test
	public void offlineRecordGetsServerId() throws Exception {
		registerAccount("13800000101", "secret1", "上传");
		RestClient.connect_setup_device(server.url() + "setup_device", "13800000101", "secret1", "SLOCK101", "前门", "80", "k", "3", "1,2", "0101");
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		Record record = new Record(0L, "13800000101 开门", "SLOCK101", new Date(1700000000000L));
		record.setEvent_type("1");
		db.createRecord(record);
		db.close();

		new UploadRecordTask(RuntimeEnvironment.getApplication(), "13800000101", "secret1", record).run();

		db.open();
		ArrayList<Record> records = db.getRecords();
		db.close();
		assertEquals(1, records.size());
		JSONArray serverRecords = server.snapshot().getJSONArray("records");
		boolean stored = false;
		for (int i = 0; i < serverRecords.length(); i++) {
			JSONObject r = serverRecords.getJSONObject(i);
			stored |= r.getLong("record_id") == records.get(0).getId() && r.getLong("date") == 1700000000000L;
		}
		assertTrue(stored);
	}
}
