/*
 * Pulls the user's mappings, devices and users from the sync_device endpoint on a worker thread,
 * stores them in the local database, then fills a ListView with the user's devices. run reads the
 * reply from the static RestClient.feed after the connect call and checks its status. Only on
 * status "1" does it parse the three arrays into the instance lists and pass them to
 * DatabaseImp.syncDevice. The list is then built inside a runOnUiThread runnable that reads
 * devices back from the database, starts one battery upload thread per device and binds a click
 * handler to each row. Status "0", any other status and a null feed each end in a toast.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.ManagePendingKeyActivity;
import com.example.manage.SimpleDeviceAdapter;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.setting.DeviceMainActivity;
import com.example.util.Translater;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant for a worker thread, since run touches views only through runOnUiThread. The three lists
 * are filled by run and never cleared, so running the same instance twice would pass the earlier
 * entries to syncDevice again.
 */
public class SyncDeviceTask implements Runnable {

	private Activity activity;
	private String username;
	private String password;
	private ListView listView;
	private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
	private ArrayList<Device> devices = new ArrayList<Device>();
	private ArrayList<Client> clients = new ArrayList<Client>();

	public SyncDeviceTask(Activity activity, String username, String password, ListView listView) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.listView = listView;
	}

	@Override
	public void run() {

		// Set by a failed network call or any JSON error. When set, the local database sync is
		// skipped, but the list is still rebuilt from whatever the database already holds.
		boolean exception = false;

		try {
			RestClient.connect_sync_device(URL_UTIL.serverUrl() + "sync_device", username, password);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
			exception = true;
		}
		// The reply is read from the shared static RestClient.feed, not from a return value, so it
		// is whatever that field holds once the call returns.
		String result = RestClient.feed;

		if (result != null) {
			Log.i("PostExecute: ", result);

			// Stays empty if the reply is not JSON or has no status. That sends the flow to the
			// final else branch and its toast, not to the "1" or "0" branch.
			String status = "";
			JSONObject resultInJSON = null;
			try {
				resultInJSON = new JSONObject(result);
				status = resultInJSON.getString("status");
			} catch (JSONException e1) {
				e1.printStackTrace();
				exception = true;
			}

			if (status.equals("1")) {

				// test log
				Log.e("Receive Key", "Result: " + status);

				// The stored username is the client email key used for the sync and for reading
				// devices and key statuses back.
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);

				String client_email = sharedPref.getString("username", "");
				try {

					// With org.json, a missing key throws JSONException here, before any loop
					// runs, and a bad element stops a loop midway. Either case sets exception, so
					// syncDevice is skipped.
					JSONArray mappings_j = resultInJSON.getJSONArray("mappings");
					JSONArray devices_j = resultInJSON.getJSONArray("devices");
					JSONArray clients_j = resultInJSON.getJSONArray("users");
					JSONObject query_j = resultInJSON.getJSONObject("query");

					// The install values are saved only when install_status is non-empty, so an
					// empty value leaves the previously stored ones in place. commit writes
					// synchronously.
					if (!query_j.getString("install_status").equals("")) {
						Log.i("LoginTask", "Query status: " + query_j.getString("install_status"));

						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("install_query", query_j.getString("install_status"));
						editor.putString("query_feedback", query_j.getString("feedback"));
						editor.commit();
					}

					if (mappings_j != null) {
						Log.e("Test Json", "mappings_j is not null");
						int len = mappings_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject mappingobject = new JSONObject(mappings_j.get(i).toString());
							Log.e("Test Json", "Json String: " + mappings_j.get(i).toString());
							mappings.add(Mapping.convertFromJSONMapping(mappingobject));
						}
					}

					if (devices_j != null) {
						Log.e("Test Json", "devices_j is not null");
						int len = devices_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject devicesobject = new JSONObject(devices_j.get(i).toString());
							Log.e("Test Json", "Json String: " + devices_j.get(i).toString());
							devices.add(Device.convertFromJSONDevice(devicesobject));
						}
					}

					if (clients_j != null) {
						Log.e("Test Json", "clients_j is not null");
						int len = clients_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject clientsobject = new JSONObject(clients_j.get(i).toString());
							Log.e("Test Json", "Json String: " + clients_j.get(i).toString());
							clients.add(Client.convertFromJSONClient(clientsobject));
						}
					}
				} catch (JSONException e) {
					exception = true;
					e.printStackTrace();
				}
				// This connection stays open into the UI runnable, which reads from it and closes
				// it once the list is bound.
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				if (!exception)
					db.syncDevice(clients, mappings, devices, client_email);
				else
					Log.i("SyncDeviceTask", "Exception true");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reloaded from the database rather than taken from the parsed list, so
						// the rows show the stored devices for this client email even when the
						// sync was skipped.
						LinkedList<Device> devices;
						devices = db.getDevices(client_email);
						for (Device d : devices) {
							try {
								// Each device gets its own thread that sends its stored battery
								// value to the server. A failure to start a thread is only logged.
								UpdateDeviceBatteryTask task = new UpdateDeviceBatteryTask(username, password, d.getId(), d.getBattery());
								Thread t = new Thread(task);
								t.start();
							} catch (Exception e) {
								Log.e("SyncDeviceTask", e.toString());
							}
						}

						// use a simple string array
						String names[] = new String[devices.size()];

						// create the arraylist to hold the hash map
						ArrayList<HashMap<String, String>> devices_list = new ArrayList<HashMap<String, String>>();

						// construct the string array as well as array list
						for (int i = 0; i < names.length; i++) {
							// create a hash map to store name/value pair
							HashMap<String, String> named_device = new HashMap<String, String>();
							named_device.put("name", devices.get(i).getName());

							String keyStatus = db.retrieveKeyStatus(devices.get(i).getId(), client_email);

							// Any key status other than active shows a fixed label instead of the
							// translated device type.
							if (keyStatus.equals("active"))
								named_device.put("type", new Translater().translate(devices.get(i).getType()));
							else
								named_device.put("type", "等待接收");

							// The address column carries the device id.
							named_device.put("address", devices.get(i).getId());

							// add the hash map to the arraylist
							devices_list.add(named_device);
						}

						// create a simple adapter to bind the device list view
						SimpleDeviceAdapter simpleAdapter = new SimpleDeviceAdapter(activity, devices_list,
								R.layout.custom_row_view, new String[] { "name", "type", "address" }, new int[] {
										R.id.tv_device_name, R.id.tv_device_type, R.id.tv_device_id });

						// bind the layout to list view
						listView.setAdapter(simpleAdapter);

						// bind onclick action to device in the list view
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// position indexes the same devices list the rows were built from,
								// so row i maps to devices.get(i).
								Device device = devices.get(position);

								//get client id from preferences
								SharedPreferences sharedPref = activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
								String client_email = sharedPref.getString("username", "");

								// A fresh connection is opened per click because the outer one is
								// closed after the list is bound.
								DatabaseImp db = new DatabaseImp(activity);
								db.open();

								//if type is anytime or admin
								if (device.getType().equals("anytime") || device.getType().equals("admin")) {
									String keyStatus = db.retrieveKeyStatus(device.getId(), client_email);
									// An active key opens the device's main screen. Otherwise the
									// pending key screen opens and also receives the type and the
									// key sender.
									if (keyStatus.equals("active")) {
										// create a intent for device main activity
										Intent j = new Intent(view.getContext(), DeviceMainActivity.class);

										// pass name and id to the activity
										j.putExtra("BLE_DEVICE_NAME", device.getName());
										j.putExtra("BLE_DEVICE_ID", device.getId());
										db.close();

										// activity changing
										activity.startActivity(j);
										// finish removes the list screen once the next one is
										// started.
										activity.finish();
									} else {

										Intent i = new Intent(view.getContext(), ManagePendingKeyActivity.class);

										// pass name and id to the activity
										i.putExtra("BLE_DEVICE_NAME", device.getName());
										i.putExtra("BLE_DEVICE_ID", device.getId());
										i.putExtra("BLE_DEVICE_TYPE", device.getType());
										i.putExtra("BLE_DEVICE_FROM", db.retrieveKeySender(device.getId(), client_email));
										db.close();

										// activity changing
										activity.startActivity(i);
										activity.finish();
									}
								} else {
									db.close();
								}

							} // onItemClick

						});

						// close the database connection
						db.close();

					}

				});

			} else if (status.equals("0")) {

				// show failure
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "设备同步失败", Toast.LENGTH_SHORT).show();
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

			// This only holds the worker thread for one second after the UI work is posted; it
			// does not delay the posted runnables.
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
