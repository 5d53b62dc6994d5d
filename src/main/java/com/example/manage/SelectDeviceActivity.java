/*
 * Lists the active devices stored for the signed-in account and lets the user pick one, then hands
 * the pick to SendKeyActivity. The context that arrives in the launching Intent is kept in fields:
 * source device, caller, fragment, key type, email, phone and prior selection. Every outgoing
 * Intent copies that context, so each exit path carries the same set of extras. onPause and
 * onResume share the "mypref" preferences with SelectKeyTypeActivity: a pause marks the screen
 * invisible, and a later resume either asks for the passcode through PinEntryView or turns
 * Bluetooth on. The list is rebuilt from the database on each resume.
 */
package com.example.manage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.db.DatabaseImp;
import com.example.model.Device;
import com.example.security.PinEntryView;
import com.example.util.BaseListActivity;
import com.example.util.BluetoothUtil;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class SelectDeviceActivity extends BaseListActivity {
	/**
	 * Extra keys are read from the launching Intent and written to outgoing ones;
	 * SelectKeyTypeActivity declares the same strings, so extras pass unchanged between the two
	 * screens.
	 */
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_PHONE_NUM = "PHONE_NUM";
	/**
	 * True from onCreate until the first onPause; onResume reads it to tell a fresh start, which
	 * gets no passcode prompt, from a return after the activity was paused.
	 */
	private boolean alive_flag;
	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private String fragment_name;
	private ListView listView;
	/**
	 * onCreate overwrites this default with the Intent extra, which is null when the caller sends
	 * none.
	 */
	private String key_type_selected = "anytime";
	private String device_id_selected;
	private String device_name_selected;
	private String email_input;
	private String phone_number;

	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alive_flag = true;
		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		key_type_selected = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);
		device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
		device_name_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);
		if(intent.getStringExtra(EXTRAS_PHONE_NUM) != null) {
			phone_number = intent.getStringExtra(EXTRAS_PHONE_NUM);
		}
		if(intent.getStringExtra(EXTRAS_EMAIL_INPUT) != null) {
			email_input = intent.getStringExtra(EXTRAS_EMAIL_INPUT);
		}
        setContentView(R.layout.devices_selectable);
        listView = getListView();
        // A short-lived database connection, opened and closed around one query; onResume repeats
        // the same query to build the list adapter.
        DatabaseImp db = new DatabaseImp(SelectDeviceActivity.this);
        db.open();
        SharedPreferences mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        String client_email = mpref.getString("username", "");
        Log.e("Test Client Email", "Client Email: " + client_email);
        final LinkedList<Device> devices = db.getActiveDevices(client_email);
        db.close();
        String[] values = new String[devices.size()];
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < values.length; ++i) {
        	list.add(devices.get(i).getName());
		}
        // getActionBar() must return non-null here, so the theme has to provide an action bar even
        // though it is hidden straight away.
        ActionBar actionBar = getActionBar();
        actionBar.hide();
    }
	   
	@Override
    public void setTitle(CharSequence title) {
		// Ignores the title argument and always sets the same fixed text.
		getActionBar().setTitle("示例科技");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Records in shared preferences that the screen went to the background; onResume reads
    	// "visibility" together with alive_flag to decide whether to ask for the passcode.
    	SharedPreferences mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mpref.edit();
 	    editor.putString("visibility", "false");
 	    editor.commit();
 	    alive_flag = false;
    	Log.i("Test visibility", "Invisible");
    }
    
    /**
     * Drops the first two characters, filters the rest with the regex, then decodes each pair of
     * characters as one byte; e.g. a remainder of "1aff" gives 0x1a = 26 and 0xff = 255, stored as
     * (byte) -1. An odd-length remainder loses its last character because length / 2 rounds down.
     * Input shorter than two characters throws from substring, and a pair Long.decode cannot read
     * throws NumberFormatException.
     */
    public byte[] parseHexStringToBytes(final String hex) {
	    String tmp = hex.substring(2).replaceAll("[^[0-9][a-f]]", "");
	    byte[] bytes = new byte[tmp.length() / 2];
	 
	    for (int i = 0; i < bytes.length; ++i) {
	            bytes[i] = Long.decode("0x" + tmp.substring(i * 2, i * 2 + 2)).byteValue();
	    }
	    return bytes;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	   
    	SharedPreferences mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
    	String visibility = mpref.getString("visibility", "");
    	String isBt = mpref.getString("BT", "");
    	// A "BT" value of "On" means an earlier resume called enableBluetooth; this resume only
    	// clears the flag, so coming back from that step does not trigger the passcode check.
    	if(isBt.equals("On")){
    		SharedPreferences.Editor editor = mpref.edit();
    		editor.putString("BT", "Off");
			editor.commit();
    	} else {
    		// The passcode gate opens only when the activity has been paused since onCreate and
    		// the stored visibility is "false". A non-empty passcode then sends the user to
    		// PinEntryView with every context extra, this class name as the caller and the first
    		// caller under "FROM_ORIGINAL", and closes this screen.
    		if(!alive_flag && visibility.equals("false")) {
    			String passcode = mpref.getString("passcode", "");
    	    	if(!(passcode.equals(""))) {
    	    		//go to pinentry activity
    	    		Intent intent = new Intent(SelectDeviceActivity.this, PinEntryView.class);
    	    		intent.putExtra(EXTRAS_ACTIVITY_FROM, SelectDeviceActivity.this.getLocalClassName());
    	    		intent.putExtra("FROM_ORIGINAL", activity_from);
    	    		intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
    	    		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
    	    		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
    	    		intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
    	    		intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
    	    		intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
    	    		intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
    	    		intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
    	    		intent.putExtra("SECURITY_ACTION", "entry");
    	        	startActivity(intent);
    	        	finish();
    	    	} else {
    	    		// With no passcode set, Bluetooth is turned on if it is off, and "BT" is set
    	    		// to "On" so the next resume skips the gate.
    	    		BluetoothUtil bt_util = new BluetoothUtil(SelectDeviceActivity.this);
    	    		if(!bt_util.isBtEnabled()) {
    		    		bt_util.enableBluetooth();
    		    		mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
   				    	SharedPreferences.Editor editor = mpref.edit();
   				    	editor.putString("BT", "On");
   					    editor.commit();
    		    	}
    	    	}
    		} else {
    			// The same Bluetooth step runs on a fresh start or when visibility is not "false".
    			BluetoothUtil bt_util = new BluetoothUtil(SelectDeviceActivity.this);
		    	if(!bt_util.isBtEnabled()) {
		    		bt_util.enableBluetooth();
		    		mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = mpref.edit();
				    editor.putString("BT", "On");
					editor.commit();
		    	}
    		}
    	}

		Log.i("Test visibility", "Visible");
		// The device list is reloaded on every resume, so changes to active devices made elsewhere
		// appear on return.
		DatabaseImp db = new DatabaseImp(SelectDeviceActivity.this);
        db.open();
        String client_email = mpref.getString("username", "");
        final LinkedList<Device> devices = db.getActiveDevices(client_email);
        db.close();
        String[] values = new String[devices.size()];
        // Each row map holds "name" and "address", and "address" is filled with the device id; the
        // from/to arrays below bind them to textView1 and textView2 in that order.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
        for (int i = 0; i < values.length; ++i) {
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("name", devices.get(i).getName());
        	map.put("address", devices.get(i).getId());
        	list.add(map);
        }
        
        SimpleDeviceAdapter adapter = new SimpleDeviceAdapter(SelectDeviceActivity.this, list, 
        		R.layout.custom_row_selectable_device, new String[] {"name", "address"}, new int[] {R.id.textView1, R.id.textView2});
        listView.setAdapter(adapter);
        // Rows follow the order of devices, so position indexes it directly; the listener captures
        // this resume's list, and the next resume replaces it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
              Device device = devices.get(position);
              Intent intent = new Intent(SelectDeviceActivity.this, SendKeyActivity.class);
		      intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		      intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		      intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
		      intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		      // Only the selected id and name come from the tapped row; every other extra is a
		      // value this screen received.
		      intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device.getId());
		      intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device.getName());
		      intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
		      intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
		      intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
		      SelectDeviceActivity.this.startActivity(intent);
		      SelectDeviceActivity.this.finish();
            }
          });
    }
    
    /**
     * Only defers to the base class; row taps go to the listener set in onResume.
     */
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
    	// Handle item selection
    	switch (item.getItemId()) {
        // Home goes back to SendKeyActivity with the selection this screen was opened with, so no
        // new device is chosen.
        case android.R.id.home: {
        	Intent intent = new Intent(SelectDeviceActivity.this, SendKeyActivity.class);
	        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
	        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
	        intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
	        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
	        intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
	        intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
	        intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
	        intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
	        intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
	        startActivity(intent);
	        finish();
            break;
        }
        }
    	invalidateOptionsMenu();
    	return true;
	}
    
    /**
     * Takes a View, so it is not the framework's no-argument back callback; it leaves for
     * SendKeyActivity with the same extras as the home action.
     */
    public void onBackPressed(View view) {
    	Intent intent = new Intent(SelectDeviceActivity.this, SendKeyActivity.class);
        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
        intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
        intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
        intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
        intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
        intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
        intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
        startActivity(intent);
        finish();
    }

}
