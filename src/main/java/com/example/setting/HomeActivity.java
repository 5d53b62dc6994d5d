/*
 * Settings screen for one device whose name and ID come from the launching intent. onCreate shows
 * the battery level and the auto-connect switch from the local database. onResume re-checks that
 * the device still exists, hides rows according to key type and device category, positions the
 * RSSI seek bar and attaches the rename, delete, auto-connect and RSSI-limit listeners. Handlers
 * that change something save it locally where they do so, and they pass server work to task
 * classes along with the username and password from preferences. The auto-connect toggle decides
 * whether ConnectionService runs.
 */
package com.example.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.services.ConnectionService;
import com.example.tasks.DeleteDeviceInSettingTask;
import com.example.tasks.FirmwareVersionTask;
import com.example.tasks.UpdateDeviceNameTask;
import com.example.tasks.UpdateRssiLimitTask;
import com.example.util.BaseActivity;
import com.evvoro.main.R;
import com.evvoro.main.wxapi.WXEntryActivity;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeActivity extends BaseActivity {
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	private String mDeviceName;
	private String mDeviceId;
	private TextView mDeviceNameView;
	private TextView tv_power;
	private ImageButton device_name_edit;
	private Button bt_delete_device;
	private SeekBar rssiLimitBar;
	private Switch tb_auto;
	private TableRow tr_manage_pw;
	private TableRow tr_manage_temp_pw;
	private TableRow tr_update_fw;
	private TableLayout tl_seek_bar;
	ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_home);
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		mDeviceNameView = (TextView) findViewById(R.id.peripheral_name);
		mDeviceNameView.setText(mDeviceName);	
		tv_power = (TextView) findViewById(R.id.power_status);
		device_name_edit = (ImageButton) findViewById(R.id.device_name_edit);
		bt_delete_device = (Button) findViewById(R.id.bt_delete_device);
		rssiLimitBar = (SeekBar) findViewById(R.id.volume_bar);
		tr_manage_pw = (TableRow) findViewById(R.id.tr_manage_pw);
		tr_manage_temp_pw = (TableRow) findViewById(R.id.tr_manage_temp_pw);
		tr_update_fw = (TableRow) findViewById(R.id.tr_update_fw);
		tl_seek_bar = (TableLayout) findViewById(R.id.tableLayout2);
		
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		String battery_level = db.getDeviceBattery(mDeviceId);
		String strValue = null;
		// "--" marks a missing reading. Any other value is parsed as an integer and banded: 485
		// and above gets the first label, 350 to 484 the second, and anything lower the third, so
		// 400 shows the middle label.
		if (!battery_level.equals("--")) {
			if (Integer.parseInt(battery_level) >= 485)
				strValue = "充足";
			else if ((Integer.parseInt(battery_level) >= 350) && (Integer.parseInt(battery_level) < 485))
				strValue = "中等";
			else
				strValue = "低";
			tv_power.setText(strValue);
		} else {
			tv_power.setText("--");
		}
		String current = null;
		// The auto-connect value is read only for an existing device, and the switch is disabled
		// otherwise. The switch is checked only when the value is exactly "1"; null counts as off.
		if (db.deviceExist(mDeviceId))
			current = db.device_auto_connect(mDeviceId);
		tb_auto = (Switch) findViewById(R.id.tb_auto_switch);
		tb_auto.setEnabled(db.deviceExist(mDeviceId));
		// The state is set before onResume attaches the change listener, so loading it does not
		// trigger onToggleAutoClicked.
		if (current == null) {
			tb_auto.setChecked(false);
		} else {
			tb_auto.setChecked(current.equals("1"));
		}
		db.close();
	}
	
	/**
	 * Has the View-parameter signature of a layout click handler. The task receives whatever the
	 * pd field holds at this moment.
	 */
	public void updateFirmware(View v) {
		try {
			FirmwareVersionTask task = new FirmwareVersionTask(this, mDeviceId, mDeviceName, pd);
			task.execute();
		} catch (Exception e) {
			Log.e("HomeActivity", e.toString());
		}		
	}
	/**
	 * Opens the temporary-password screen with this device's name, ID and an ACTIVITY_FROM marker.
	 * It then finishes, so this screen is not left on the back stack.
	 */
	public void manageTempPassword(View v) {
		Intent intent = new Intent(HomeActivity.this, WXEntryActivity.class);
		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra("ACTIVITY_FROM", "com.example.setting.DeviceMainActivity");
		startActivity(intent);
		finish();
	}
	/**
	 * Same hand-off as manageTempPassword, but to PasswordActivity.
	 */
	public void managePassword(View v) {
		Intent intent = new Intent(HomeActivity.this, PasswordActivity.class);
		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra("ACTIVITY_FROM", "com.example.setting.DeviceMainActivity");
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Check that the device still exists
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		// The check runs before any listener is attached, so a device deleted while this screen
		// was hidden sends the user back to the device list. The database is closed here because
		// the later close is skipped.
		if (!db.deviceExist(mDeviceId)) {
			Toast.makeText(this, "钥匙已被删除", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(HomeActivity.this, DeviceManageActivity.class);
			startActivity(intent);
			finish();
			db.close();
			return;
		}
		// Get new mDeviceName
		mDeviceName = db.retrieveDeviceName(mDeviceId);
		
		// Get client's email
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String client_email = sharedPref.getString("username", "");
		
		if (db.retrieveKeyType(client_email, mDeviceId).equals("anytime")) {
			tr_manage_pw.setVisibility(View.GONE);
			tr_manage_temp_pw.setVisibility(View.GONE);
			tr_update_fw.setVisibility(View.GONE);
			bt_delete_device.setText("删除钥匙");
		}
		// This check adds to the key-type hiding above. Both checks only hide rows; neither shows
		// a row again.
		if ((!db.getDeviceCategory(mDeviceId).equals("0101")) && (!db.getDeviceCategory(mDeviceId).equals("01"))) {
			tl_seek_bar.setVisibility(View.GONE);
			tr_manage_pw.setVisibility(View.GONE);
			tr_manage_temp_pw.setVisibility(View.GONE);
		}
			
		int on_off_rssi_limit = db.retrieveOnOffLimit(mDeviceId);
		Log.i("HomeActivity", "on_off_rssi_limit: " + on_off_rssi_limit);
		// Maps the stored limit onto the 0 to 100 bar as 100 − (100 − limit) × 10 / 4. A limit of
		// 80 gives 100 − 20 × 10 / 4 = 50, a limit of 60 gives 0, and 100 gives 100.
		// onStopTrackingTouch reverses this mapping.
		rssiLimitBar.setProgress(100 - (100 - on_off_rssi_limit) * 10/4);
		db.close();
		
		// Display device name from device ID
		mDeviceNameView.setText(mDeviceName);

		// Edit device name
		device_name_edit.setOnClickListener(new View.OnClickListener() {
			// Every resume sets this listener again, and each set replaces the previous listener
			// rather than adding another.
			public void onClick(View v) {
				final Dialog dialog = new Dialog(HomeActivity.this, R.style.DTheme);
				dialog.setContentView(R.layout.prompts);
				dialog.setTitle("更新设备名称");
				// Accepts 2 to 10 characters, each either in the given CJK range or an ASCII
				// letter. Digits, spaces and punctuation fail, so "ab1" is rejected while "ab"
				// passes.
				final Pattern pattern = Pattern.compile("[一-龥a-zA-Z]{2,10}");
				final EditText userInput = (EditText)dialog.findViewById(R.id.editTextDialogUserInput);
				
				DatabaseImp db = new DatabaseImp(HomeActivity.this);
				db.open();
				// Retrieve old device name
				mDeviceName = db.retrieveDeviceName(mDeviceId);
				db.close();
				userInput.setText(mDeviceName);
				userInput.setSelection(mDeviceName.length());
				// Validate and save the new name when OK is clicked
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
				dialogButtonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Matcher matcher = pattern.matcher(userInput.getText().toString());
						// Empty input is checked first so it gets its own message rather than the
						// format message. The dialog stays open after either error, so the user
						// can correct the name.
						if (userInput.getText().toString().equals("")) {
							Toast.makeText(HomeActivity.this, "设备名不能为空", Toast.LENGTH_SHORT).show();
						} else if (!matcher.matches()) {
							Toast.makeText(HomeActivity.this, "设备名应为2-10位中英文", Toast.LENGTH_SHORT).show();
						} else {
							String nname = (userInput.getText().toString());
							
							// Get user's login information
							SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
							String username = sharedPref.getString("username", "");
							String password = sharedPref.getString("password", "");
							
							View tabIndicator = DeviceMainActivity.getTabIndicator();
							TextView device_main_title = DeviceMainActivity.getDeviceMainTitle();
							
							UpdateDeviceNameTask task = new UpdateDeviceNameTask(HomeActivity.this, username, password, mDeviceId, nname, mDeviceNameView, tabIndicator, device_main_title);
							task.execute();
							
							dialog.dismiss();
						}					
					}
				});
				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			    dialog.show();
			}			
		});
		
		Button bt_delete_device = (Button) findViewById(R.id.bt_delete_device);
		bt_delete_device.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
				String client_email = sharedPref.getString("username", "");
				// First, retrieve key status from db
				DatabaseImp db = new DatabaseImp(getApplicationContext());
				db.open();
				// Status is only logged. The key type picks the confirmation text, and admin keys
				// get the warning that all keys will be deleted.
				String status = db.retrieveKeyStatus(mDeviceId, client_email);
				String type = db.retrieveKeyType(client_email, mDeviceId);
				Log.e("Test status", "Status: " + status);
				String title = "删除钥匙";
				String message = null;
				if (type.equals("admin"))
					message = "所有钥匙都会被删除,确定要删除吗?";	
				else
					message = "确定要删除钥匙吗?";
				db.close();
				
				AlertDialog ad = new AlertDialog.Builder(HomeActivity.this, R.style.PDTheme)
			    .setTitle(title)
			    .setMessage(message)
			    .setIcon(R.drawable.ic_dialog_alert)
			    .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
			        // Only the positive button acts. The negative button has no listener and just
			        // closes the dialog.
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Get user's login information
						SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
						String username = sharedPref.getString("username", "");
						String password = sharedPref.getString("password", "");
			        	try {
			    			DeleteDeviceInSettingTask task = new DeleteDeviceInSettingTask(HomeActivity.this, username, password, mDeviceId, pd);
			    			task.execute();		    			
			        	} catch (Exception e) {
							Log.e("HomeActivity", e.toString());
						}		        		
			        }
			     }) 
			    .setNegativeButton(R.string.negative, null).show();
				
				// The platform title divider is looked up by resource name after show(), once the
				// dialog's views exist. A theme may not have one, hence the null check before
				// recolouring.
				int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				View divider = ad.findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(getResources().getColor(R.color.theme));  //sets the line's color to the theme color
			}
		});
		
		tb_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	         @Override
	         public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
	        	 // The switch's new state is ignored, and onToggleAutoClicked decides from the
	        	 // stored value instead.
	        	 onToggleAutoClicked();        
	         }
	    });
		
		rssiLimitBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = rssiLimitBar.getProgress();
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {};
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Reverses the onResume mapping as 60 + progress × 4 / 10 with integer division,
				// so progress 50 gives 80, 0 gives 60 and 3 gives 61.
				int new_rssi_limit;
				// progressChanged starts at the bar's stored position and follows the bar as it
				// moves, so a release without moving saves the stored limit again (a bar at 100
				// gives 100).
				if ((rssiLimitBar.getProgress() == 100) && (progressChanged == 0))
					new_rssi_limit = 100;
				else
					new_rssi_limit = 60 + progressChanged * 4 / 10;
				Toast.makeText(HomeActivity.this, "Rssi limit: " + new_rssi_limit, Toast.LENGTH_SHORT).show();
				Log.i("HomeActivity", "new_rssi_limit: " + new_rssi_limit);
				
				// Get user's login information
				SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
				String username = sharedPref.getString("username", "");
				String password = sharedPref.getString("password", "");
				
				// The limit is saved locally before the background thread sends it, so the local
				// value changes whatever happens to the upload.
				DatabaseImp db = new DatabaseImp(HomeActivity.this);
				db.open();
				db.updateRssiLimit(mDeviceId, new_rssi_limit);
				db.close();
				try {
					UpdateRssiLimitTask task = new UpdateRssiLimitTask(HomeActivity.this, username, password, mDeviceId, new_rssi_limit);
					Thread t = new Thread(task);
					t.start();
				}catch (Exception e) {
					Log.e("FwUpdateActivity", e.toString());
				}
				
			};
		});
	}
	
	@Override
	protected void onDestroy() {
		if (pd != null) {
			pd.dismiss();
		}
		 
		super.onDestroy();
	}
	
	/**
	 * Starts ConnectionService only when the saved user has at least one active device. With none,
	 * it leaves the service as it is.
	 */
	public void startConnectionService() {
		DatabaseImp db = new DatabaseImp(this);
		db.open();
    	// Get client's email
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String client_email = sharedPref.getString("username", "");
		
    	LinkedList<String> active_device_ids = db.getActiveIds(client_email);
    	db.close();
    	
	    // Start the connection service if any device is active
	    if (active_device_ids.size() > 0) {
	    	final Intent intent_startService = new Intent(getBaseContext(), ConnectionService.class);
	    	
	    	if (startService(intent_startService) == null) {
	    		startService(intent_startService);
	    	}
	    }	
	}
	
	public void stopConnectionService() {
	    stopService(new Intent(getBaseContext(), ConnectionService.class));
	}
	
	/**
	 * Flips the stored auto-connect flag. A stored "1" becomes "0", and the service is stopped if
	 * no auto-connect device remains for this user, otherwise started. Any other value, including
	 * null, becomes "1" and the service is started.
	 */
	private void onToggleAutoClicked() {
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		// Turn off auto connect
		String current = db.device_auto_connect(mDeviceId);
	    if (current != null && current.equals("1")) {		    	
	    	db.setDeviceAuto(mDeviceId, "0");
	    	// Get client's email
			SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
			String client_email = sharedPref.getString("username", "");
			
			LinkedList<String> active_device_ids = db.getAutoDeviceIds(client_email);
			if (active_device_ids.size() == 0) {
				stopConnectionService();
			} else {
				startConnectionService();
			}
	    } else {  // Turn on auto connect	
	    	db.setDeviceAuto(mDeviceId, "1");
	    	startConnectionService();
	    }	
	    
	    db.close();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(HomeActivity.this, DeviceManageActivity.class);
			if (mDeviceName != null) {
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			}
			startActivity(intent);
			finish();
		}
		// Back is consumed and goes to the device list, passing the name and ID only when the
		// name is known. Other keys go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
