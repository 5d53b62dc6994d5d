/*
 * Reports a device's firmware version to the update_device_version endpoint from a worker thread
 * and acts on the status found in RestClient.feed. Status 1 stores the version locally, then
 * starts a FirmwareVersionTask on the UI thread with the value from FwUpdateActivity.getPd().
 * Status 3 drops the user's link to the device and returns to device management. Any other status
 * returns to the device main screen. Toasts and the status 1 and failure screen changes are posted
 * through runOnUiThread because run is not on the main thread.
 */
package com.example.tasks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.firmware.FwUpdateActivity;
import com.example.manage.DeviceManageActivity;
import com.example.setting.DeviceMainActivity;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDeviceVersioinTask implements Runnable {

	private Activity activity;
	private String username;
	private String password;
	private String device_id;
	private String device_name;
	private String device_version;

	public UpdateDeviceVersioinTask(Activity activity, String username, String password, String device_id,
			String device_name, String device_version) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.device_id = device_id;
		this.device_name = device_name;
		this.device_version = device_version;
	}

	@Override
	public void run() {

		try {
			RestClient.connect_device_version(URL_UTIL.serverUrl() + "update_device_version", username, password,
					device_id, device_version);
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}

		String result = RestClient.feed;

		if (result != null) {
			Log.i("PostExecute: ", result);

			// Stays -1 when the reply is not JSON or lacks an integer status, which takes the
			// failure branch.
			int result_in_db = -1;

			try {
				JSONObject resultInJSON = new JSONObject(result);
				result_in_db = resultInJSON.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (result_in_db == 1) {
				DatabaseImp db = new DatabaseImp(activity);
				db.open();
				db.updateDeviceVersion(device_id, device_version);
				db.close();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "设备版本更新成功", Toast.LENGTH_SHORT).show();
						try {
							// This is started only after the local version is saved. Any error
							// raised while creating or starting it is shown as a toast and logged.
							FirmwareVersionTask fwversion_task = new FirmwareVersionTask(activity, device_id,
									device_name, FwUpdateActivity.getPd());
							fwversion_task.execute();
						} catch (Exception e) {
							Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
							Log.e("FwUpdateActivity", e.toString());
						}
					}
				});

			} else if (result_in_db == 3) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "设备已被删除", Toast.LENGTH_SHORT).show();
					}
				});
				// remove the relationship between the user and the device
				DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
				db.open();
				// Removes only this username's link to the device before navigating to device
				// management.
				db.deleteClientWithDevice(device_id, username);
				db.close();
				Intent j = new Intent(activity, DeviceManageActivity.class);
				activity.startActivity(j);
				activity.finish();
			} else {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "设备版本更新失败", Toast.LENGTH_SHORT).show();
						Intent j = new Intent(activity, DeviceMainActivity.class);
						// The name and id extras are added only when device_name is set; otherwise
						// DeviceMainActivity starts without them.
						if (device_name != null) {
							// pass name and id to the activity
							j.putExtra("BLE_DEVICE_NAME", device_name);
							j.putExtra("BLE_DEVICE_ID", device_id);

						}
						// pass these parameters to device main activity
						activity.startActivity(j);
						activity.finish();
					}
				});

			}

			// Holds the worker thread one second after the branch work is done or posted; the
			// posted UI runnables do not wait for it.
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
