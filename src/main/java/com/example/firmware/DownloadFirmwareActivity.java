/*
 * Decides whether a device's firmware must be downloaded, is ready to flash, or is current, and
 * downloads the image. onCreate reads the device id, name and latest version from intent extras
 * and the device and downloaded versions from DatabaseImp, then reveals either the download button
 * or the update button. The download button runs DownloadFileFromURL, which posts stored
 * credentials to the firmware URL and writes the response to the app files directory. On success
 * it starts UpdateDownloadVersionTask on its own thread. The connection_fail flag carries the
 * outcome from the background thread to onPostExecute.
 */
package com.example.firmware;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.tasks.UpdateDownloadVersionTask;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SdCardPath")
public class DownloadFirmwareActivity extends Activity {

	Button btnDownloadFW;
	TextView tvUpToDate;
	/**
	 * Holds the entity of the most recent firmware response.
	 */
	HttpEntity entity;
	/**
	 * Reset to false in onPreExecute, set by doInBackground on a non-200 status or an I/O error,
	 * then read in onPostExecute to choose between an error toast and recording the download.
	 */
	public boolean connection_fail;
	Button btnUpdateFW;

	// Progress Dialog
	private ProgressDialog pDialog;

	// Device Name / Address
	private String mDeviceName;
	private String mDeviceId;
	private int latest_version;
	private String warning;
	
	public final static String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_LAST_VERSION = "LAST_VERSION";
	public static final String EXTRAS_WARNING = "WARNING";
	// activity from
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	private String activity_from;
	public static String feed;

	/**
	 * Opens FwUpdateActivity for this device with DeviceManageActivity as its return target;
	 * finish removes this screen from the back stack.
	 */
	public void startOadActivity(View v) {
		final Intent intent = new Intent(this, FwUpdateActivity.class);
		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRAS_ACTIVITY_FROM, "com.example.manage.DeviceManageActivity");
		startActivity(intent);
		finish();

	}

	// Progress dialog type (0 - for Horizontal progress bar)
	public static final int progress_bar_type = 0;

	/**
	 * Built once when the class loads, from the base URL plus the endpoint path.
	 */
	private static String file_url = URL_UTIL.httpUrl()+"source_file";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		// The starting intent must carry LAST_VERSION as a decimal string, because parseInt throws
		// NumberFormatException on null or non-numeric input.
		latest_version = Integer.parseInt(intent
				.getStringExtra(EXTRAS_LAST_VERSION));
		warning = intent.getStringExtra(EXTRAS_WARNING);

		// download button
		btnDownloadFW = (Button) findViewById(R.id.btnDownloadFW);
		btnUpdateFW = (Button) findViewById(R.id.btnUpdateFW);

		// update firmware
		tvUpToDate = (TextView) findViewById(R.id.tv_up_to_date);
		DatabaseImp db = new DatabaseImp(this.getApplicationContext());
		db.open();
		// The database is opened only to read these three values and is closed before any listener
		// can run.
		final int device_version = Integer.parseInt(db.getDeviceVersion(mDeviceId));
		int download_version = Integer.parseInt(db.getDownloadVersion(mDeviceId));
		final String type_code = db.getDeviceCategory(mDeviceId);
		db.close();
		
		// Downloading firmware
		btnDownloadFW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("DownloadFileFromURL", "latest: " + latest_version
						+ ", current: " + device_version);
				// With latest 5, current 3 and type code T the request is
				// file_url?typecode=T&latest=5&current=3; the values go in unencoded.
				new DownloadFileFromURL().execute(file_url + "?typecode=" + type_code + "&latest=" + Integer.toString(latest_version) + "&current="+ Integer.toString(device_version));
			}
		});
		Log.i("DownloadFirmwareActivity", "Latest: "+latest_version+", current: "+device_version+", download: "+download_version);
		// With latest 5 and device 3, a download version of 0 or 4 shows the download button and 5
		// shows the update button. Latest equal to device, or any other mix such as download 6,
		// shows only the up-to-date toast.
		if (latest_version > device_version
				&& (download_version < latest_version || download_version == 0)) {
			Toast.makeText(this, "最新固件需下载", Toast.LENGTH_SHORT).show();
			btnDownloadFW.setVisibility(Button.VISIBLE);
			tvUpToDate.setText(R.string.tv_download_fw);
		} else if (latest_version > device_version
				&& download_version == latest_version) {
			Toast.makeText(this, "最新固件已下载", Toast.LENGTH_SHORT).show();
			btnUpdateFW.setVisibility(Button.VISIBLE);
			tvUpToDate.setText(R.string.tv_update_firmware);
		} else if (latest_version == device_version) {
			Toast.makeText(this, "已是最新固件", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "已是最新固件", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Reached through showDialog(progress_bar_type) in onPreExecute. The dialog ends up
		// indeterminate and not cancelable, so it stays until onPostExecute dismisses it.
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("固件下载中，请等待...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);

			pDialog.setIndeterminate(true);

			pDialog.show();

			return pDialog;
		default:
			return null;
		}
	}

	// convertToString response of server
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// goto previous activity when the user press return button
	public void onBackPressed(View v) {
		// to previous activity
		Class<?> c = null;
		// Returns to the class named in the ACTIVITY_FROM extra, and when that extra is absent
		// falls back to DeviceMainActivity and stores that name in activity_from.
		if (activity_from != null) {
			try {
				c = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			activity_from = "com.example.setting.DeviceMainActivity";
			try {
				c = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		Intent mainIntent = new Intent(DownloadFirmwareActivity.this, c);
		// The device extras are added only when a device name came in with the intent.
		if (mDeviceName != null) {
			mainIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			mainIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		}
		DownloadFirmwareActivity.this.startActivity(mainIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes to DeviceManageActivity, whatever activity_from holds. Every key event,
		// back or not, is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// to device manage activity
			final Intent mainIntent = new Intent(this,
					DeviceManageActivity.class);

			if (mDeviceName != null) {
				mainIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				mainIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			}
			this.startActivity(mainIntent);
			finish();
		}
		return true;
	}

	/**
	 * Background Async Task to download file
	 * */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears the previous outcome so a retry is judged only by its own result.
			connection_fail = false;
			showDialog(progress_bar_type);
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			HttpClient httpClient = RestClient.getEvvoroHttpClient();
			HttpPost httppost = new HttpPost(f_url[0]);
			// Credentials come from the private "mypref" preferences, and a missing entry is sent
			// as an empty string.
			SharedPreferences sharedPref = DownloadFirmwareActivity.this.getSharedPreferences("mypref", MODE_PRIVATE);
			String username = sharedPref.getString("username", "");
			String password = sharedPref.getString("password", "");
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"utf-8"));
			} catch (UnsupportedEncodingException e1) {
				Log.e("Praeda", e1.toString());
			}

			try {
				HttpResponse response = httpClient.execute(httppost);
				Log.i("Praeda", response.getStatusLine().toString());
				
				//no firmware returned from server
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					connection_fail = true;
				}

				entity = response.getEntity();
				if (entity != null && !connection_fail) {
					InputStream instream = entity.getContent();
					Log.i("DownloadFirmwareActivity", "instream: "+instream.toString());

					// Reads the device category again on this thread, because it names the output
					// file.
					DatabaseImp db = new DatabaseImp(getApplicationContext());
					db.open();
					String typecode = db.getDeviceCategory(mDeviceId);
					db.close();

					// open a stream for writing
					OutputStream output = null;
					try {
						Log.i("DownloadFirmwareActivity", "Path: "+getFilesDir().getAbsolutePath()+"/"+typecode+".bin");
						// The image is written to <filesDir>/<typecode>.bin, replacing any earlier
						// image for the same category.
						output = new FileOutputStream(getFilesDir().getAbsolutePath()+"/"+typecode+".bin");
						byte[] data = new byte[1024];

						int count;
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						while ((count = instream.read(data)) != -1) {
							// writing data to file
							output.write(data, 0, count);
						}
						// flushing output
						output.flush();
						// closing streams
						output.close();
						instream.close();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						// An I/O error while writing marks the download failed, so the download
						// version is not recorded.
						connection_fail = true;
						e.printStackTrace();
					} finally {
						// Closes the streams on every path out of the copy.
						if (output != null)
							output.close();
						instream.close();
					}
				}

			} catch (ClientProtocolException e) {
				connection_fail = true;
				e.printStackTrace();
			} catch (IOException e) {
				connection_fail = true;
				e.printStackTrace();
			}

			// The result is always null; onPostExecute relies on connection_fail, not on its
			// argument.
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress)
		{
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			
			DownloadFirmwareActivity.this.dismissDialog(progress_bar_type);
			Log.i("DownloadFirmwareActivity", "connection_fail:"+connection_fail);

			// On success the buttons and text view go to UpdateDownloadVersionTask on a new
			// thread, so this screen can switch from the download state to the update state.
			if (connection_fail) {
				Toast.makeText(getApplicationContext(), "连接错误", Toast.LENGTH_LONG).show();
			} else {
				try {
					UpdateDownloadVersionTask downloadFirmware = new UpdateDownloadVersionTask(DownloadFirmwareActivity.this, mDeviceId, btnDownloadFW, btnUpdateFW, tvUpToDate);
					Thread updateThread = new Thread(downloadFirmware);
					updateThread.start();
				} catch (Exception e) {
					Log.e("FragmentUserManage", e.toString());
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any non-null WARNING extra shows the non-cancelable alert on every resume, including
		// returns from other screens.
		if(warning != null)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(DownloadFirmwareActivity.this, R.style.PDTheme).setTitle("警告").
							setMessage("固件升级需按设置键，请勿按开锁键").
							setIcon(R.drawable.ic_dialog_alert).
							setPositiveButton(R.string.positive,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {                            
										}
									}).
									setCancelable(false).show();
					// getIdentifier returns 0 when the platform has no title divider, findViewById
					// then finds nothing, and the null check skips recoloring.
					int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					View divider = ad.findViewById(dividerId);
					if (divider != null)
						divider.setBackgroundColor(getResources().getColor(R.color.theme));
				}
			});

	}
}
