/*
 * Shows the event records stored locally for one device, whose ID arrives in the launching intent,
 * and starts background syncs of those records. onCreate adds a non-selectable header to the list
 * and wires a refresh button. onResume runs after it and on every return to the screen: it sends
 * the user back to the device list if the device is gone, otherwise rebuilds the list adapter from
 * the database and, when the network is online, starts a sync thread with the saved username and
 * password. Back also returns to the device list instead of following the normal back stack.
 */
package com.example.setting;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.manage.SimpleRecordAdapter;
import com.example.model.Device;
import com.example.model.Record;
import com.example.tasks.SyncDeviceRecordTask;
import com.example.util.BaseListActivity;
import com.example.util.Networking;
import com.evvoro.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keep track of device event records.
 */
@SuppressLint("NewApi") 
public class DeviceRecordActivity extends BaseListActivity {
    private String mDeviceId;
	ProgressDialog pd;
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	private ListView listView;
	private ImageButton ib_record_sync;
	
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog if one was set, so it is not left attached to a destroyed
		// window.
		if (pd != null) {
			pd.dismiss();
		}
		 
		super.onDestroy();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.history_with_info);
		
	final Intent intent = getIntent();
	mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
	listView = getListView();
	
	LayoutInflater inflater = getLayoutInflater();
	// The header is added here, before onResume sets the adapter, because older list views accept
	// headers only before an adapter is set. The false flag keeps the header from being
	// selectable.
	listView.addHeaderView(inflater.inflate(R.layout.header_records, null), null, false);
	
	DatabaseImp db = new DatabaseImp(this);
	db.open();
	
	// Get client's email
	SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
	String client_email = sharedPref.getString("username", "");
	Log.e("Test Client Email", "Client Email: " + client_email);
	LinkedList<Device> devices = db.getDevices(client_email);
	db.close();
	String[] names;
	names = new String[devices.size()];
	ArrayList<String> list = new ArrayList<String>();
	
	for (int i = 0; i < names.length; i++) {
		list.add(devices.get(i).getName());
	}
	
	ib_record_sync = (ImageButton) findViewById(R.id.ib_record_refresh);
	
	ib_record_sync.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
			String username = sharedPref.getString("username", "");
			String password = sharedPref.getString("password", "");
			try {
				// Runs the sync on a new thread so the click handler returns at once. The catch
				// only sees exceptions from creating or starting the task, not from its run.
				SyncDeviceRecordTask task = new SyncDeviceRecordTask(DeviceRecordActivity.this, username, password, mDeviceId, listView);
				Thread t = new Thread(task);
			    t.start();
			} catch (Exception e) {
				Log.e("DeviceRecordActivity", e.toString());
			}	
		}
	});
  }

	@Override
	public void setTitle(CharSequence title) {
		// Ignores the given title and always puts the same fixed text on the action bar, so every
		// setTitle call shows that text.
		getActionBar().setTitle("示例应用");
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	/**
	 * Turns a hex string into bytes. It drops the first two characters, keeps only digits and
	 * lowercase a to f, then decodes each pair. For example "0xaa:ff" becomes "aaff", which gives
	 * 0xaa and 0xff; byteValue narrows these to -86 and -1. An odd leftover digit is dropped
	 * because the length is halved with integer division.
	 */
	public byte[] parseHexStringToBytes(String macAddress) {
	    // strip the prefix and keep only hex digits
	    String hexDigits = macAddress.substring(2).replaceAll("[^[0-9][a-f]]", "");
	    byte[] macAddressBytes = new byte[hexDigits.length()/2];

	    for(int i = 0; i < macAddressBytes.length; i++){
	        String hex = "0x" + hexDigits.substring(i*2, (i*2)+2);
	        Long longval = Long.decode(hex);
	        macAddressBytes[i] = longval.byteValue();
	    }

	    return macAddressBytes;
	}
	
	@SuppressLint("SimpleDateFormat") 
	@Override
	protected void onResume() {
		super.onResume();
		// Check that the device still exists and load its records
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		// Records are reloaded on every resume, so the existence check comes first. The database
		// is closed before returning because the close further down is skipped.
		if (!db.deviceExist(mDeviceId)) {
			Toast.makeText(this, "设备已被删除", Toast.LENGTH_SHORT).show(); 
			Intent intent = new Intent(DeviceRecordActivity.this, DeviceManageActivity.class);
			startActivity(intent);
			finish();
			db.close();
			return;
		}
		LinkedList<Record> records = db.getRecords(mDeviceId);
		db.close();
		
		String[] names = new String[records.size()];
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < names.length; i++) {
			Log.i("DeviceRecordActivity", "record id: " + records.get(i).getId() + ", record time: " + (new SimpleDateFormat("yyyy年MM月dd日 HH点mm分")).format(records.get(i).getDate()));
			HashMap<String, String> deviceMap = new HashMap<String, String>();
			// The keys "event" and "date" must match the from-array given to the adapter below,
			// which maps them to textView1 and textView2 in that order.
			deviceMap.put("event", records.get(i).getEvent());
			deviceMap.put("date", (new SimpleDateFormat("yyyy年MM月dd日 HH点mm分")).format(records.get(i).getDate()));
			list.add(deviceMap);
		}

		SimpleRecordAdapter adapter = new SimpleRecordAdapter(this, list, R.layout.custom_record_view, new String[] { "event", "date" }, new int[] {R.id.textView1, R.id.textView2 }); 
		listView.setAdapter(adapter);
		
        // A sync starts only when online. Either way, the list already shown comes from the local
        // database.
        if (new Networking(getApplicationContext()).isNetworkOnline()) {
			// Get user's login information
			SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
			String username = sharedPref.getString("username", "");
			String password = sharedPref.getString("password", "");
			try {
				SyncDeviceRecordTask task = new SyncDeviceRecordTask(this, username, password, mDeviceId, listView);
				(new Thread(task)).start();
			} catch (Exception e) {
				Log.e("DeviceRecordActivity", e.toString());
			}	
		}
		
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){  
			Intent intent = new Intent(DeviceRecordActivity.this, DeviceManageActivity.class);
			startActivity(intent);
			finish();
		}
		// Back is consumed here; other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
