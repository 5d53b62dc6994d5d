/*
 * Lets the user send a device key to a contact. The screen shows the chosen contact, device and
 * key type, and each of those three fields opens a picker activity. Every picker launch finishes
 * this activity, so the current choices leave and return only as intent extras under the EXTRAS_
 * constants, and onCreate rebuilds all fields from the incoming intent. The send button checks
 * connectivity and input, then hands the stored credentials and the selections to SendKeyTask.
 * onPause and onResume share flags in the "mypref" preferences to decide whether coming back to
 * the screen needs passcode entry or a Bluetooth enable request.
 */
package com.example.manage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.security.PinEntryView;
import com.example.services.SyncService;
import com.example.tasks.SendKeyTask;
import com.example.util.BaseActivity;
import com.example.util.BluetoothUtil;
import com.evvoro.main.ConnectionDetector;
import com.evvoro.main.R;

import java.util.Locale;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class SendKeyActivity extends BaseActivity {
		
	private TextView tv_contact;
	private TextView tv_device;
	private TextView tv_key_type;
	// Device id sent with the key. It comes from the selected-id extra, else the launching device
	// id, else the empty string, so it is never null once onCreate finishes.
	private String device_id_selected;
	private String device_name_selected;
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	public static final String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public static final String EXTRAS_PHONE_NUM  = "PHONE_NUM";
	// Starts empty so the equals checks in onCreate never see null. Only "admin" and "anytime" get
	// a label, and an empty value keeps the send button disabled.
	private String key_type = "";
	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private String fragment_name;
	private String phone_number;
	private String email_input;
	// True from onCreate until the first onPause. onResume reads it to tell a freshly created
	// screen from one that was paused and came back.
	private boolean alive_flag;
	ProgressDialog pd;
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps a dialog that is still showing from staying attached to a window
		// that is going away.
		if (pd != null) {
			pd.dismiss();
		}		
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendkey);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		alive_flag = true;
		
		tv_contact = (TextView) findViewById(R.id.tv_contact);
		
		Intent in  = getIntent();
		// A phone number extra is shown in the contact field when present; otherwise the field
		// keeps its layout text.
		phone_number = in.getStringExtra(EXTRAS_PHONE_NUM);
		
		if (phone_number != null) {
			tv_contact.setText(phone_number);
		}

		// Opens the contact picker with every current selection, plus the field's current text as
		// the email extra, and then finishes. The selections survive only if they come back in the
		// next intent that starts this screen.
		tv_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SendKeyActivity.this, KeyReceiverActivity.class);
				intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
				intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
				email_input = tv_contact.getText().toString();
				intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
				intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
				startActivity(intent);
				finish();
			}
		});

		tv_device = (TextView) findViewById(R.id.tv_device);

		// Device picker launch: it forwards the same state bundle as the contact field and also
		// finishes this screen.
		tv_device.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendKeyActivity.this, SelectDeviceActivity.class);
				intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
				intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
				email_input = tv_contact.getText().toString();
				intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
				intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
				startActivity(intent);
				finish();
			}
		});

		tv_key_type = (TextView) findViewById(R.id.tv_key_type);

		tv_key_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendKeyActivity.this, SelectKeyTypeActivity.class);
				// The key type leaves under the "KEY_ORIGIIN_TYPE" key here, not
				// EXTRAS_KEY_SELECTED_TYPE, so the type picker reads it by that name.
				intent.putExtra("KEY_ORIGIIN_TYPE", key_type);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
				intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
				intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
				email_input = tv_contact.getText().toString();
				intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
				startActivity(intent);
				finish();
			}
		});

		
		// The listeners above read these fields only at click time, so filling the fields after
		// registering the listeners is fine.
		Intent intent = getIntent();

		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);

		// Fallback example: with no selected-id extra and a device id of "A1", the selected id
		// becomes "A1". With neither extra, it becomes "".
		if (intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID) != null) {
			device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
			Log.i("SendKeyActivity", "device_id_selected: " + device_id_selected);
		} else {
			if (mDeviceId != null) {
				device_id_selected = mDeviceId;
			} else {
				device_id_selected = "";
			}
		}
		
		// The name follows the same fallback. When both name extras are missing,
		// device_name_selected stays null and the field shows a placeholder prompt.
		if (intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME) != null) {
			device_name_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);
			tv_device.setText(device_name_selected);
		} else {
			if (mDeviceName != null) {
				device_name_selected = mDeviceName;
				tv_device.setText(device_name_selected);
			} else {
				tv_device.setText("选择设备");
			}
		}

		if (intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE) != null) {
			key_type = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);
		}
		
		if (intent.getStringExtra(EXTRAS_EMAIL_INPUT) != null) {
			email_input = intent.getStringExtra(EXTRAS_EMAIL_INPUT);
		}
		
		// Maps the stored type to its display label. Any other value, including empty, shows the
		// prompt to pick a type.
		if (key_type.equals("admin")) {
			tv_key_type.setText("管理员");
		} else if (key_type.equals("anytime")) {
			tv_key_type.setText("普通");
		} else {
			tv_key_type.setText("选择钥匙类型");
		}
		
		final Button bt_sendKey = (Button) findViewById(R.id.bt_key_send);
		bt_sendKey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Connectivity is checked first; without a connection only a toast appears and
				// nothing is sent.
				ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				Boolean isInternetPresent = cd.isConnectingToInternet();
				if (!isInternetPresent) {
					Toast t = Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT);
					t.show();
				} else {
					
					String contact = tv_contact.getText().toString().toLowerCase(Locale.ROOT);
					if (contact.equals("")) {
						CharSequence text = "请输入联系人手机号或邮箱";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(getApplicationContext(), text, duration);
						toast.show();
					} else {
						// Credentials saved under "username" and "password" are read at click
						// time. A missing entry becomes the empty string.
						SharedPreferences prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
						String username = prefs.getString("username", "");
						String password = prefs.getString("password", "");
						try {
							// An exception thrown while building or starting the task is only
							// logged, so the user sees no message in that case.
							new SendKeyTask(SendKeyActivity.this, username, password,
									device_id_selected, key_type, contact, pd).execute();
						} catch (Exception e) {
							Log.e("SendKeyActivity", e.toString());
						}
					}
				}
			}
		});
		
		// device_name_selected is null only when both name extras were missing. The check is
		// therefore "no key type or no device name at all". Example: key type "admin" with only
		// EXTRAS_DEVICE_NAME set leaves the button enabled.
		if (key_type.equals("") || 
				(device_name_selected==null && mDeviceName==null)) {
			bt_sendKey.setEnabled(false);
			bt_sendKey.setBackgroundResource(R.drawable.round_disabled_shape_btn);
		}	
	}
	
	// Returns false when there is no Bluetooth system service or no adapter, as well as when the
	// adapter is off.
	public boolean isBtEnabled() {
		boolean btFlag = false;
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager != null) {
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if(bluetoothAdapter != null) {
			    // Is Bluetooth turned on ?
				btFlag = bluetoothAdapter.isEnabled();
			}
		}
		return btFlag;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Writing visibility "false" and clearing alive_flag marks the screen as backgrounded.
		// onResume reads both.
		SharedPreferences prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("visibility","false");
		editor.commit();
		alive_flag = false;
		Log.i("Test visibility","Invisible");
	}
	
	public void stopSyncService() {
	    this.stopService(new Intent(getBaseContext(), SyncService.class));
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The sync service is stopped every time this screen comes to the front.
		stopSyncService();
	    Log.i("SendKeyActivity", "Stopping Sync Service!!!");

		//Authenticate if user want to returning from sleep or locked mode, but not from other Activity that launch inside this app.
		SharedPreferences prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
    	String from_tag = prefs.getString("visibility", "");
    	String on_off_flag = prefs.getString("BT", "");
    	// The branches below write "BT" = "On" right after asking to enable Bluetooth. The next
    	// resume consumes it by resetting it to "Off", so that one resume skips both the passcode
    	// check and the Bluetooth check.
    	if (on_off_flag.equals("On")) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("BT","Off");
    		editor.commit();
    	} else {
    		// A passcode check happens only after a pause on this instance with visibility still
    		// "false". A fresh onCreate sets alive_flag to true, so the first resume never locks.
    		if (!alive_flag && from_tag.equals("false")) {
	    		//Check if passcode has been set up or not.
	        	String passcode = prefs.getString("passcode", "");
	        	email_input = tv_contact.getText().toString();

	        	// With a passcode set, all current state goes to PinEntryView with SECURITY_ACTION
	        	// "entry". This screen's own class name goes as ACTIVITY_FROM and the earlier
	        	// origin as EXTRAS_ORIGINAL, and then this screen finishes.
	        	if(!passcode.equals("")) {
	        		Intent intent = new Intent(this, PinEntryView.class);
	        		
	        		intent.putExtra(EXTRAS_ACTIVITY_FROM, this.getLocalClassName());
	        		intent.putExtra(EXTRAS_ORIGINAL, activity_from);
					intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
					intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
					intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
					intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
					intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
					intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type);
	        		intent.putExtra("SECURITY_ACTION", "entry");	        		
	        		startActivity(intent);
	        		finish();
	        	} else {
	        		// With no passcode, only Bluetooth is requested, and "BT" is set to "On" so
	        		// the following resume is not treated as a return from the background.
	        		BluetoothUtil bt_util = new BluetoothUtil(this);
	            	if(bt_util.isBtEnabled() == false) {
	            		bt_util.enableBluetooth();
	            		prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
	            		SharedPreferences.Editor editor = prefs.edit();
	            		editor.putString("BT","On");
	            		editor.commit();
	            	}
	        	}
	    	} else {
	    		BluetoothUtil bt_util = new BluetoothUtil(this);
		    	if(bt_util.isBtEnabled() == false) {
		    		bt_util.enableBluetooth();
		    		prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = prefs.edit();
		    		editor.putString("BT","On");
		    		editor.commit();
		    	}
	    	}
    	}
    	
    	Log.i("Test visibility","Visible");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// Up navigation treats activity_from as a fully qualified class name. When it is missing,
		// it falls back to DeviceMainActivity and stores that name in the field.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = null;
				Class<?> destination_class = null;
				if(activity_from != null) {
					try {
						destination_class = Class.forName(activity_from);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					activity_from = "com.example.setting.DeviceMainActivity";
					try {
						destination_class = Class.forName(activity_from);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				// The fragment name is always carried back. Device name and id are added only when
				// a device name arrived with this screen.
				upIntent = new Intent(this, destination_class);
				upIntent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				if (mDeviceName != null) {
					upIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
					upIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				}
				startActivity(upIntent);
				finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	// Same navigation as onBackPressed(), but it takes a View argument, the signature Android uses
	// for click handlers.
	public void onBackPressed(View view) {
		Intent upIntent = null;
		Class<?> destination_class = null;
		if(activity_from != null) {
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			activity_from = "com.example.manage.DeviceManageActivity";
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		upIntent = new Intent(this, destination_class);
		upIntent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		if (mDeviceName != null) {
			upIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			upIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		}
		startActivity(upIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent upIntent = null;
		Class<?> destination_class = null;

		if(activity_from != null) {
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// Unlike up navigation, the back fallback is DeviceManageActivity.
			activity_from = "com.example.manage.DeviceManageActivity";
			try {
				destination_class = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		upIntent = new Intent(this, destination_class);
		upIntent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		if (mDeviceName != null) {
			upIntent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			upIntent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		}
		startActivity(upIntent);
		finish();
	    
	}

}
