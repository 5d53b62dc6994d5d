/*
 * Fetches the user's event records from the sync_record endpoint, stores them locally, starts
 * uploads for local records the server has not numbered, and shows all records in a ListView. run
 * has the same shape as the device sync: it reads RestClient.feed, checks the status, parses the
 * records array, and calls DatabaseImp.syncRecord only if nothing failed. The shown list is read
 * back from the database after the upload threads are started. It is then bound on the UI thread,
 * with event text and a formatted date for each row.
 */
package com.example.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.SimpleRecordAdapter;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row dates use a SimpleDateFormat built without a locale, which this annotation silences.
 */
@SuppressLint("SimpleDateFormat")
public class SyncRecordTask implements Runnable {

	private Activity activity;
	private ListView listView;
	private ArrayList<Record> records = new ArrayList<Record>();

	private String username;
	private String password;


	public SyncRecordTask(Activity activity, String username, String password, ListView listView) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.listView = listView;
	}

	@Override
	public void run() {

		// Set by a network or JSON failure. It skips syncRecord, but the upload pass and the list
		// still run.
		boolean exception = false;

		try {
			RestClient.connect_sync_record(URL_UTIL.serverUrl() + "sync_record", username, password);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
			exception = true;
		}
		String result = RestClient.feed;

		if (result != null) {
			Log.i("PostExecute: ", result);

			String status = "";
			JSONObject resultInJSON = null;
			try {
				resultInJSON = new JSONObject(result);
				status = resultInJSON.getString("status");
			} catch (JSONException e1) {
				e1.printStackTrace();
				exception = true;
			}

			// An unparsable reply leaves status empty, which falls to the last else branch and its
			// toast.
			if (status.equals("1")) {

				// test log
				Log.e("Receive Key", "Result: " + status);

				try {

					JSONArray records_j = resultInJSON.getJSONArray("records");

					if (records_j != null) {
						Log.e("Test Json", "records_j is not null");
						int len = records_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject object = new JSONObject(records_j.get(i).toString());
							Log.e("Test Json", "Json String: " + records_j.get(i).toString());
							this.records.add(Record.convertFromJSONRecord(object));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					exception = true;
				}

				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				if (!exception)
					db.syncRecord(records);

				else
					Log.i("SyncRecordTask", "Exception true");

				// upload local records that have no server id yet
				ArrayList<Record> records_current = db.getRecords();
				for (Record r : records_current) {
					// An id of 0 marks a record the server has not given an id to yet. Each such
					// record gets its own upload thread.
					if (r.getId() == 0) {
						SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);

						// These locals shadow the fields, so uploads use the credentials stored in
						// preferences rather than those passed to the constructor.
						String username = sharedPref.getString("username", "");
						String password = sharedPref.getString("password", "");
						try {
							UploadRecordTask updaterecord_task = new UploadRecordTask(activity, username, password, r);
							Thread t = new Thread(updaterecord_task);
							t.start();
						} catch (Exception e) {
							Log.e("ConnectionService", e.toString());
						}
					}
				}

				// This is read after the upload threads start and while they run concurrently, so
				// it reflects the database at this moment. The connection is closed before the UI
				// runnable, which only uses this captured list.
				final ArrayList<Record> records = db.getRecords();
				db.close();

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// use a simple string array
						String names[] = new String[records.size()];

						// create the arraylist to hold the hash map
						ArrayList<HashMap<String, String>> named_records = new ArrayList<HashMap<String, String>>();

						// construct the string array as well as array list
						for (int i = 0; i < names.length; i++) {
							// create a hash map to store name/value pair
							HashMap<String, String> named_record = new HashMap<String, String>();

							named_record.put("event", records.get(i).getEvent());

							// The pattern gives year, month and day, then the 24-hour hour and
							// minute, each zero-padded to the width shown.
							named_record.put("date",
									new SimpleDateFormat("yyyy年MM月dd日 HH点mm分").format(records.get(i).getDate()));
							// add the hash map to the arraylist
							named_records.add(named_record);
						}

						// create a simple adapter to bind the record list view
						SimpleRecordAdapter simpleAdapter = new SimpleRecordAdapter(activity, named_records,
								R.layout.custom_record_view, new String[] { "event", "date" }, new int[] {
										R.id.textView1, R.id.textView2 });

						// bind the layout to list view
						listView.setAdapter(simpleAdapter);

					}

				});

			} else if (status.equals("0")) {

				// show failure
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "记录同步失败", Toast.LENGTH_SHORT).show();
					}
				});

			} else {

				// show exception
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
					}
				});

			}

			// Holds the worker thread one second after the toast or list update is posted; the UI
			// work does not wait for it.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {

			// show exception
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				}
			});

		}

	}

}
