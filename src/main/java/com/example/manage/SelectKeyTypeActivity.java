/*
 * Lets the user choose between an ordinary ("anytime") key and an admin key with a two-button
 * radio group, then passes the choice to SendKeyActivity. onCreate reads the context extras and
 * pre-checks a button from the selected type, or from the original type when none is selected.
 * onResume attaches the listener that records later changes and shows a matching description.
 * Confirming sends the chosen type, while the home and back actions send the original type back,
 * which undoes any change made here. The pause/resume passcode and Bluetooth handling uses the
 * same "mypref" keys as SelectDeviceActivity.
 */
package com.example.manage;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.security.PinEntryView;
import com.example.util.BaseActivity;
import com.example.util.BluetoothUtil;
import com.evvoro.main.R;

public class SelectKeyTypeActivity extends BaseActivity {
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	/**
	 * The type the caller started with; it is kept apart from the selected type so that leaving
	 * without confirming can restore it.
	 */
	public static final String EXTRAS_KEY_ORIGIN_TYPE = "KEY_ORIGIIN_TYPE";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_PHONE_NUM = "PHONE_NUM";
	/**
	 * Set true in onCreate and false in onPause; onResume uses it to skip the passcode prompt on
	 * the first resume after creation.
	 */
	private boolean alive_flag;
	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private String fragment_name;
	private RadioGroup group;
	private TextView tv_type_desc;
	String key_type_selected;
	String key_type_origin;
	String device_id_selected;
	String device_name_selected;
	private String email_input;
	private String phone_number;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_type_selectable);
		alive_flag = true;
		group = (RadioGroup) findViewById(R.id.segment_type);
		
		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		phone_number = intent.getStringExtra(EXTRAS_PHONE_NUM);
		if(intent.getStringExtra(EXTRAS_KEY_ORIGIN_TYPE) != null) {
			key_type_origin = intent.getStringExtra(EXTRAS_KEY_ORIGIN_TYPE);
		}
		if(intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE) != null) {
			key_type_selected = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);
			Log.i("Ok", "EXTRAS_KEY_SELECTED_TYPE: " + key_type_selected);
		}
		device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
		device_name_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);
        if(intent.getStringExtra(EXTRAS_EMAIL_INPUT) != null) {
        	email_input = intent.getStringExtra(EXTRAS_EMAIL_INPUT);
        }
        //check key_type_selected or origin
        if(key_type_selected == null) {
        	if("admin".equals(key_type_origin)){
        		group.check(R.id.button_two);
        	} else {
        		group.check(R.id.button_one);
        	}
        } else {
        	if(key_type_selected.equals("admin")){
        		group.check(R.id.button_two);
        	} else {
        		group.check(R.id.button_one);
        	}
        }

		// Must be assigned before the first resume, which writes to it.
		tv_type_desc = (TextView) findViewById(R.id.tv_type_desc);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	SharedPreferences mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mpref.edit();
 	    editor.putString("visibility", "false");
 	    editor.commit();
 	    alive_flag = false;
    	Log.i("Test visibility", "Invisible");
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	// Same gate as SelectDeviceActivity: a "BT" value of "On" is only cleared. A return from
    	// the background with a passcode set goes to PinEntryView. Otherwise Bluetooth is turned
    	// on if off and "BT" is set to "On".
    	SharedPreferences mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
    	String visibility = mpref.getString("visibility", "");
    	String isBt = mpref.getString("BT", "");
    	if(isBt.equals("On")){
    		SharedPreferences.Editor editor = mpref.edit();
    		editor.putString("BT", "Off");
			editor.commit();
    	} else {
    		if(!alive_flag && visibility.equals("false")) {
    			String passcode = mpref.getString("passcode", "");
    	    	if(!(passcode.equals(""))) {
    	    		//go to pinentry activity
    	    		Intent intent = new Intent(SelectKeyTypeActivity.this, PinEntryView.class);
    	    		intent.putExtra(EXTRAS_ACTIVITY_FROM, SelectKeyTypeActivity.this.getLocalClassName());
    	    		intent.putExtra("FROM_ORIGINAL", activity_from);
    	    		intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
    	    		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
    	    		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
    	    		intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
    	    		intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
    	    		intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
    	    		intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
    	    		// Unlike SelectDeviceActivity, the original type is forwarded alongside the
    	    		// selected one.
    	    		intent.putExtra(EXTRAS_KEY_ORIGIN_TYPE, key_type_origin);
    	    		intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
    	    		intent.putExtra("SECURITY_ACTION", "entry");
    	        	startActivity(intent);
    	        	finish();
    	    	} else {
    	    		BluetoothUtil bt_util = new BluetoothUtil(SelectKeyTypeActivity.this);
    	    		if(!bt_util.isBtEnabled()) {
    		    		bt_util.enableBluetooth();
    		    		mpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
   				    	SharedPreferences.Editor editor = mpref.edit();
   				    	editor.putString("BT", "On");
   					    editor.commit();
    		    	}
    	    	}
    		} else {
    			BluetoothUtil bt_util = new BluetoothUtil(SelectKeyTypeActivity.this);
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
		// Each resume resets the text to the ordinary-key description: holders can unlock at any
		// time but cannot send or delete others' keys, view others' unlock records, or manage
		// passwords and firmware.
		tv_type_desc.setText("持普通钥匙的用户可以随时开锁,没有发送钥匙和删除他人钥匙的权限,不能查看他人的开锁记录,不能进行密码管理和固件升级。");
		//get the type
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()   {

			@Override
			public void onCheckedChanged(RadioGroup rg, int arg1) {
				// Matches by position among the group's children: child 0 means "anytime" and
				// child 1 means "admin", so reordering the buttons in the layout swaps the types.
				// Any other id leaves the selection and text unchanged; each resume replaces the
				// previous listener.
				int id = rg.getCheckedRadioButtonId();

				if (id == rg.getChildAt(0).getId()) {
					key_type_selected = "anytime";
					tv_type_desc.setText("持普通钥匙的用户可以随时开锁,没有发送钥匙和删除他人钥匙的权限,不能查看他人的开锁记录,不能对设备进行密码管理和固件升级。");

				} else if (id == rg.getChildAt(1).getId()) {
					key_type_selected = "admin";
					// Admin holders can also send and delete others' keys, view others' unlock
					// records, and manage device passwords and firmware.
					tv_type_desc.setText("持管理员钥匙的用户可以随时开锁,有发送钥匙和删除他人钥匙的权限,能够查看他人的开锁记录,能对设备进行密码管理和固件升级。");
				}
			}
		});
    }
	
	/**
	 * Confirm handler taking a View; carries the chosen type with the unchanged device context to
	 * SendKeyActivity and closes this screen.
	 */
	public void bt_selected(View v) {
		// Falls back to the type passed in ("admin", else "anytime") when the listener never fired.
		if(key_type_selected == null) {
			key_type_selected = "admin".equals(key_type_origin) ? "admin" : "anytime";
		}
		Intent intent = new Intent(SelectKeyTypeActivity.this, SendKeyActivity.class);
        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
        intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
        intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
        intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
        intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
        intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
        intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
        startActivity(intent);
        finish();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	switch (item.getItemId()) {
        // Leaving without confirming returns the original type when known, otherwise whatever is
        // selected, possibly null. For example, with origin "admin" and the first button tapped,
        // SendKeyActivity still gets "admin".
        case android.R.id.home: {
        	Intent intent = new Intent(SelectKeyTypeActivity.this, SendKeyActivity.class);
	        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
	        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
	        intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
	        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
	        if(key_type_origin != null) {
	        	intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_origin);
	        } else {
	        	intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
	        }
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
     * Takes a View, so it is not the framework back callback; it mirrors the home action,
     * including the original-type rule.
     */
    public void onBackPressed(View view) {
    	Intent intent = new Intent(SelectKeyTypeActivity.this, SendKeyActivity.class);
        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
        intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
        if(key_type_origin != null) {
        	intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_origin);
        } else {
        	intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
        }
        intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
        intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
        intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
        intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
        startActivity(intent);
        finish();
    }

}
