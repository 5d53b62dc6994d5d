/*
 * Fetches the latest firmware version for a device's category and opens the firmware download
 * screen with it. doInBackground reads the category code from the local database and sends it to
 * the fw_version endpoint. onPostExecute parses the integer version and passes it to the download
 * screen as extras, along with the device id, name and a source class name, then finishes the
 * current activity. A null reply or an unreadable version shows the connection-error toast
 * instead.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.firmware.DownloadFirmwareActivity;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersionTask extends AsyncTask<String, Void, String> {
	private Activity activity;
	private String deviceId;
	private String deviceName;
	private ProgressDialog pd;
	
	public FirmwareVersionTask(Activity activity, String deviceId, String deviceName, ProgressDialog pd) {
		this.activity = activity;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.pd = pd;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		pd = new ProgressDialog(activity, R.style.PDTheme);
		pd.setTitle("正在查看固件版本...");
		pd.setMessage("请稍候.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = pd.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
	}
	
	@Override
	protected String doInBackground(String... key) {
		DatabaseImp db = new DatabaseImp(activity);
		db.open();
		// The category code is the only value sent to the server; the device id itself is not.
		String type_code = db.getDeviceCategory(deviceId);
		db.close();
		
		try {
			RestClient.connect_firmware_version(
					URL_UTIL.serverUrl() + "fw_version", type_code);

		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}

		// Returns whatever RestClient.feed holds after the request, whether or not it threw.
		return RestClient.feed;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			// If fw_version is missing or not an int, the connection-error toast is shown and the
			// download screen does not open.
			int fw_version = 0;
			try {
				JSONObject object = new JSONObject(result);
				fw_version = object.getInt("fw_version");
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				pd.dismiss();
				// Dismissing here and returning early skips the dismiss block at the end.
				return;
			}
			
			Intent intent = new Intent(activity, DownloadFirmwareActivity.class);
			intent.putExtra("BLE_DEVICE_ID", deviceId);
			intent.putExtra("BLE_DEVICE_NAME", deviceName);
			// The version goes out as text, so an fw_version of 12 arrives as "12".
			intent.putExtra("LAST_VERSION", Integer.toString(fw_version));
			// The extra carries this fully qualified class name as a plain string.
			intent.putExtra("ACTIVITY_FROM", "com.example.setting.DeviceMainActivity");
			activity.startActivity(intent);
			activity.finish();

		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Reached after navigation and after a null result; the early return above is the only
		// path that skips it.
		if (pd != null) {
			pd.dismiss();
		}
	}
}
