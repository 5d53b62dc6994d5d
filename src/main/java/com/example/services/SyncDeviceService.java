/*
 * Runs one device-sync round on whatever thread executes it. It posts the credentials to the
 * server's sync_device endpoint through RestClient, then reads the reply that RestClient leaves in
 * its static feed field. On status "1" it stores the install-query state in the "mypref"
 * preferences and alerts the user when a pending query turns replied. It then parses the mappings,
 * devices and users arrays into the instance lists and passes them to DatabaseImp.syncDevice,
 * unless an earlier step failed. Finally it starts an upload thread for each record with id 0 and
 * an rssi-limit push thread for each of the user's devices.
 */
package com.example.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.example.db.DatabaseImp;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Record;
import com.example.tasks.PushRssiLimitTask;
import com.example.tasks.UploadRecordTask;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.CheckAccountActivity;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SyncDeviceService implements Runnable {

	/**
	 * Used for the sync request and for the rssi-limit pushes; record uploads read their
	 * credentials from preferences instead.
	 */
	private String username;
	private String password;

	/**
	 * Filled during run() and passed together to syncDevice; nothing here clears them, so a second
	 * run() on the same instance appends to what the first left.
	 */
	private ArrayList<Mapping> mappings = new ArrayList<Mapping>();
	private ArrayList<Device> devices = new ArrayList<Device>();
	private ArrayList<Client> clients = new ArrayList<Client>();

	private Context context;

	public SyncDeviceService(Context context,
							 String username_in,
							 String password_in) {
		super();
		this.context = context;
		username = username_in;
		password = password_in;
	}
	@Override
    public void run() {
        // Set by a failed request or a JSON error; when true only the database sync is skipped,
        // while record uploads and rssi pushes still run.
        boolean exception = false;

		try {
			RestClient.connect_sync_device(URL_UTIL.serverUrl() + "sync_device", username, password);
        } catch (Exception e) {
        	Log.i("doInBackground: ", e.toString());
        	exception = true;
        }
		
		// The reply comes from a static RestClient field rather than a return value; null is
		// treated as a connection failure and skips everything below, including the final sleep.
		String result = RestClient.feed;
		
		if (result == null) {
			Log.e("SyncService", "连接异常");
		} else {
			Log.i("PostExecute: ", result);
			// Starts empty so that a reply that fails to parse, or lacks "status", falls through
			// to the last else branch and is logged as a connection error.
			String code = "";
	        JSONObject json = null;
	        try {
	            json = new JSONObject(result);
	            code = json.getString("status");
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	            exception = true;
	        }
	        
	        // "1" means success, "0" is a failure reported by the server, and any other value is
	        // logged as a connection error.
	        if (code.equals("1")) {
	        	Log.e("Receive Key", "Result: " + code);

	    		SharedPreferences sharedPref = context.getSharedPreferences("mypref",
						Context.MODE_PRIVATE);
				// The database sync is keyed by the username stored in preferences, not by the
				// username passed to the constructor.
				String client_email = sharedPref.getString("username", "");

				try {
					// getJSONArray and getJSONObject throw when a key is missing, so one missing
					// key stops all further parsing here and sets exception.
					JSONArray mappings_j = json.getJSONArray("mappings");
					JSONArray devices_j = json.getJSONArray("devices");
					JSONArray clients_j = json.getJSONArray("users");
					JSONObject query_j = json.getJSONObject("query");
					// An empty install_status means there is no query to record, so the
					// preferences stay untouched.
					if (!query_j.getString("install_status").equals("")) {
    					Log.i("LoginTask", "Query status: "
    							+ query_j.getString("install_status"));
    					SharedPreferences.Editor editor = sharedPref
    							.edit();
    					
    					// replied is true only on a change from "pending" to "replied". Example:
    					// stored "pending" and server "replied" gives an alert and stores
    					// "replied"; on the next run stored "replied" gives no alert.
    					boolean replied = false;
    					String install_status = sharedPref.getString(
    							"install_query", "");
    					if (install_status.equals("pending")
    							&& query_j.getString("install_status")
    									.equals("replied"))
    						replied = true;
    					
    					// The new status and feedback are committed before any alert is raised.
    					editor.putString("install_query",
    							query_j.getString("install_status"));
                        editor.putString("query_feedback",
                                query_j.getString("feedback"));
    					editor.commit();

    					if (replied) {
    						AudioManager am = (AudioManager) context
									.getSystemService(Context.AUDIO_SERVICE);
                            // Silent mode gives no sound or vibration, vibrate mode gives 500 ms
                            // of vibration, and normal mode plays the default notification sound;
                            // the notification is posted in every mode.
                            switch (am.getRingerMode()) {
                                case AudioManager.RINGER_MODE_SILENT:
                                    Log.i("MyApp","Silent mode");
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    Log.i("MyApp","Vibrate mode");
                                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);
                                    break;
                                case AudioManager.RINGER_MODE_NORMAL:
                                    Log.i("MyApp","Normal mode");
                                    try {
                                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        Ringtone r = RingtoneManager.getRingtone(context, notification);
                                        r.play();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }

    						Intent intent = new Intent(context,
    								CheckAccountActivity.class);
    						// Request code 0 and flags 0; tapping the notification or its action
    						// opens CheckAccountActivity.
    						PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

    						Notification n  = new Notification.Builder(context)
    						.setContentTitle("晨光提示")
    						.setContentText("您的安装请求已经得到回复，请查看")
    						.setSmallIcon(R.drawable.ic_stat_name)
                                    				.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
    						.setStyle(new Notification.BigTextStyle()
    							.bigText("您的安装请求已经得到回复，请查看"))
    						.setContentIntent(pIntent).build();

    						NotificationManager notificationManager = 
    							  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    						// Id 0, so a later notification posted with the same id replaces this
    						// one.
    						notificationManager.notify(0, n); 
    					}
					}

					if (mappings_j != null) {
						Log.e("Test Json", "mappings_j is not null");
						int len = mappings_j.length();
						for (int i = 0; i < len; i++) {
							// Each element is re-parsed from its string form; an element that is
							// not a JSON object throws and aborts parsing of the remaining arrays.
							JSONObject object = new JSONObject(
									mappings_j.get(i).toString());
							Log.e("Test Json",
									"Json String: " + mappings_j.get(i).toString());
							mappings.add(Mapping.convertFromJSONMapping(object));
						}
					}
					if (devices_j != null) {
						Log.e("Test Json", "devices_j is not null");
						int len = devices_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject object = new JSONObject(devices_j.get(i)
									.toString());
							Log.e("Test Json",
									"Json String: " + devices_j.get(i).toString());
							devices.add(Device.convertFromJSONDevice(object));
						}
					}

					if (clients_j != null) {
						Log.e("Test Json", "clients_j is not null");
						int len = clients_j.length();
						for (int i = 0; i < len; i++) {
							JSONObject object = new JSONObject(clients_j.get(i)
									.toString());
							Log.e("Test Json",
									"Json String: " + clients_j.get(i).toString());
							clients.add(Client.convertFromJSONClient(object));
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					exception = true;
				}
			
				// The database is opened even after a parse failure, so stored records and rssi
				// limits are still pushed.
				DatabaseImp db = new DatabaseImp(context);
				db.open();
	            // insert or update data to tables
				if (!exception) {
					db.syncDevice(clients, mappings, devices, client_email);
				} else {
					Log.i("SyncDeviceService", "Exception true");
				}

				ArrayList<Record> records = db.getRecords();
				for (Record r : records) {
					// Only records with id 0 are uploaded; each upload runs on its own thread, so
					// this loop does not wait for any of them.
					if (r.getId() == 0) {
						String username;
						String password;
						// Construct username and password from preference
						username = sharedPref.getString("username", "");
						password = sharedPref.getString("password", "");

						try {
							UploadRecordTask task = new UploadRecordTask(
								context,
								username,
								password,
								r
							);
							Thread thread = new Thread(task);
							thread.start();
						} catch (Exception e) {
							Log.e("ConnectionService", e.toString());
							continue;
						}
					}
				}
	            
	            // This local list shadows the field and is read from the database for the
	            // constructor username, not taken from the parsed reply.
	            List<Device> devices = db.getDevices(username);
	            for (Device d : devices) {
	            	try {
	            		// One thread per device pushes that device's on/off rssi limit with the
	            		// constructor credentials.
	            		PushRssiLimitTask task = new PushRssiLimitTask(username, password, d.getId(), d.getOn_off_rssi_limit());
	                	Thread thread = new Thread(task);
	                	thread.start();
	            	} catch (Exception e) {
	            		Log.e("FwUpdateActivity", e.toString());
	            		continue;
	            	}
	            }

	            // Closed once the threads have been started; the threads are not joined.
	            db.close();
	        } else if (code.equals("0")) {
	        	Log.i("SyncService", "msg: 设备同步失败");
	        } else {
				Log.e("SyncService", "连接异常");
	        }
	        
	        try {
	            // One-second pause, reached only when a reply was read.
	            Thread.sleep(1000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
		}
    }
}
