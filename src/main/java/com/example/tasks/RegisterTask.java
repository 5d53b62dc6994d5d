/*
 * Registers a new account in the background and, on success, stores the credentials and seeds the
 * local database before opening device management. onPreExecute shows a non-cancelable progress
 * dialog. doInBackground builds a device description and posts the registration fields to
 * user_register, then returns whatever RestClient.feedAfterDelay() yields. onPostExecute parses
 * that JSON reply, fills the list fields from its arrays, branches on the status string, and
 * always dismisses the dialog it created.
 */
package com.example.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Record;
import com.example.util.URL_UTIL;
import com.example.webclient.RestClient;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends AsyncTask<String, Void, String> {
	private String username;
	private String password;
	private String nickname;
	private String code;
	private Activity activity;
	private View v;
	private ProgressDialog pd;
	
    /**
     * Filled only by onPostExecute from the reply's arrays; records is never added to here, so it
     * reaches save_ServerToDB empty.
     */
    ArrayList<Record> records = new ArrayList<Record>();
	ArrayList<Mapping> mappings = new ArrayList<Mapping>();
	ArrayList<Device> devices = new ArrayList<Device>();
	ArrayList<Client> clients = new ArrayList<Client>();
	
	public RegisterTask(Activity activity, String username, String password, String nickname, String code, View v, ProgressDialog pd) {
		super();
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.nickname = nickname;
		this.code = code;
		this.v = v;
		this.pd = pd;			
	}	
		
	protected void onPreExecute() {
		super.onPreExecute();
		// A new dialog replaces the one given to the constructor, and this instance is the one
		// dismissed at the end of onPostExecute.
		pd = new ProgressDialog(v.getContext(), R.style.PDTheme);
		pd.setTitle("正在提交...");
		pd.setMessage("请稍候.");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
        pd.show();
        
        // Looks up the platform title divider by resource name after show(), once the dialog's
        // views exist; if nothing resolves, findViewById returns null and the tint is skipped.
        int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = pd.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(activity.getResources().getColor(R.color.theme));
	}
	
	@Override
	protected String doInBackground(String... url) {
		
    	String deviceMan = Build.MANUFACTURER;
        String deviceName = Build.MODEL;
        String currentReleaseVersion = android.os.Build.VERSION.RELEASE;
        final TelephonyManager tm = ( TelephonyManager ) activity.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Concatenating with an empty string turns a null from these lookups into the text "null",
        // so the hashCode calls below cannot throw.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(activity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

        // The Android ID hash fills the high 64 bits, and the device-id and SIM-serial hashes are
        // packed into the low 64; for example, hashes of 1 and 2 give a low half of
        // 0x0000000100000002.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uniqueId = deviceUuid.toString();
        
        // Sent as one field: manufacturer, model, OS release and the derived UUID.
        String phone_info = deviceMan + " " + deviceName + ", 系统版本: " + currentReleaseVersion + "," + uniqueId;
       
		// Failures are only logged, so the reply below is still fetched and returned.
		try {
			RestClient.connect_register(
					URL_UTIL.serverUrl() + "user_register", username, password, nickname, code, phone_info);			
		} catch (Exception e) {
			Log.i("doInBackground: ", e.toString());
		}
        return RestClient.feedAfterDelay();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			Log.i("PostExecute: ", result);
			// This local shadows the verification-code field and holds the reply's status; it
			// stays empty if status is absent or the reply is not JSON, which routes to the final
			// network-error branch.
			String code = "";
			String uuid = "";
			try {
				JSONObject json = new JSONObject(result);
				code = json.getString("status");

				// status and uuid are read before the arrays, so if a later array or element parse
				// throws, they keep their values and the status branch still runs with whatever
				// lists were filled so far.
				uuid = json.getString("uuid");
				
				/* convert JSON to mappings w.r.t different tables */
				JSONArray mappings_j = json.getJSONArray("mappings");
				JSONArray devices_j = json.getJSONArray("devices");
				JSONArray clients_j = json.getJSONArray("users");
				
				/* convert *_j to array of mappings via for loop */
				if (mappings_j != null) {
					Log.e("Test Json","mappings_j is not null");
					int len = mappings_j.length();
					for (int i=0;i<len;i++){
						JSONObject object = new JSONObject(mappings_j.get(i).toString());
						Log.e("Test Json","Json String: "+mappings_j.get(i).toString());
						mappings.add(Mapping.convertFromJSONMapping(object));
					}
				}
				
				if (devices_j != null) {
					Log.e("Test Json","devices_j is not null");
					int len = devices_j.length();
					for (int i=0;i<len;i++){
						JSONObject object = new JSONObject(devices_j.get(i).toString());
						Log.e("Test Json","Json String: "+devices_j.get(i).toString());
						devices.add(Device.convertFromJSONDevice(object));
					}
				}	
				
				if (clients_j != null) {
					Log.e("Test Json","clients_j is not null");
					int len = clients_j.length();
					for (int i=0;i<len;i++){
						JSONObject object = new JSONObject(clients_j.get(i).toString());
						Log.e("Test Json","Json String: "+clients_j.get(i).toString());
						clients.add(Client.convertFromJSONClient(object));
					}
				}				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Register successfully, save the phone number, password and UUID in the Shared Preference in the phone
			if (code.equals("1")) {
				SharedPreferences sharedPref = activity
						.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("uuid", uuid);
				Log.e("RegisterTask", "Client UUID: "+code);
				editor.putString("username", username);
				editor.putString("password", password);
				editor.putString("nickname", nickname);
				editor.commit();
				
				Client c = new Client();
				c.setId(uuid);
				Log.e("Test Client ID", "The initial client id is "+c.getId());
				c.setName(nickname);
				c.setEmail(username);
				
				// Opened before the writes and closed after them; createClient runs before
				// save_ServerToDB.
				DatabaseImp db = new DatabaseImp(activity);
				db.open();
				db.createClient(c);
				db.save_ServerToDB(clients, mappings, devices, records, username);
				db.close();
				
				Intent intent_start = new Intent(activity,
						DeviceManageActivity.class);
				activity.startActivity(intent_start);
				activity.finish();
			} else if (code.equals("0")) {
				Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT).show();
			} else if (code.equals("2")) {
				Toast.makeText(activity, "手机验证码错误", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
		}
		// Runs on every path, so the dialog is closed whatever the outcome.
		if (pd != null)
			pd.dismiss();
	}

}
