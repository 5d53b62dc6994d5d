/*
 * Shows a pending key that another user has offered for a device, lets the user change the device
 * name in a dialog, and accepts the key through ReceiveKeyTask or declines it, after confirmation,
 * through RejectKeyTask. onCreate reads the key's details from the launching intent into fields
 * that the resume logic and click handlers use later. onPause and onResume share the "mypref"
 * preferences with the alive_flag field: after a real pause, onResume sends the user to
 * PinEntryView when a passcode is stored, and otherwise turns on Bluetooth if it is off. Back and
 * home navigation reopen the class named in activity_from by reflection, or DeviceManageActivity
 * when it is null.
 */
package com.example.manage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.security.PinEntryView;
import com.example.services.ConnectionService;
import com.example.services.SyncService;
import com.example.tasks.ReceiveKeyTask;
import com.example.tasks.RejectKeyTask;
import com.example.util.BaseActivity;
import com.example.util.BluetoothUtil;
import com.evvoro.main.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagePendingKeyActivity extends BaseActivity 
{
	/**
	 * Set true in onCreate and false in onPause, so onResume sees true only on the first resume
	 * after creation and false on any later return.
	 */
	private boolean alive_flag;
	/**
	 * Fully qualified class name of the screen to return to; it is loaded with Class.forName on
	 * back or home, and forwarded to PinEntryView as EXTRAS_ORIGINAL.
	 */
	private String activity_from;
	/**
	 * Starts as the intent extra and is overwritten by each accepted rename; ReceiveKeyTask reads
	 * it when the receive button is tapped, so the key is accepted under the latest name.
	 */
	private String mDeviceName;
	private ImageButton device_name_edit;
	private TextView mDeviceNameView;
	private TextView tv_key_type;
	private TextView tv_key_from;
	private Button key_reject;
	private Button key_receive;
	private String mDeviceId;
	private String mDeviceType;
	private String mDeviceFrom;
	/**
	 * These key strings match the ones PhoneActivity defines for the same extras, so values can
	 * pass between the two screens under the same names.
	 */
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_DEVICE_TYPE = "BLE_DEVICE_TYPE";
	public static final String EXTRAS_DEVICE_FROM = "BLE_DEVICE_FROM";
	
	ProgressDialog pd;

	/**
	 * onResume calls this first on every resume, so SyncService is stopped whenever this screen
	 * comes to the front.
	 */
	public void stopSyncService()
	{
		stopService(new Intent(getBaseContext(),SyncService.class));

	}
	
	/**
	 * Boolean alive_flag is set to false in onPause and true in onCreate.
	 * 
	 * This method displays the name of the pending key's device, its key type and sender, and
	 * looks up the buttons used to edit the name and to receive or reject the key.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pending_key_manage);

		final ActionBar actionBar = getActionBar();
		actionBar.hide();
		
        alive_flag = true;
        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
        mDeviceType = intent.getStringExtra(EXTRAS_DEVICE_TYPE);
        mDeviceFrom = intent.getStringExtra(EXTRAS_DEVICE_FROM);
        Log.e("WTF","Type: "+mDeviceType);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		
		mDeviceNameView = (TextView) findViewById(R.id.peripheral_name);
		mDeviceNameView.setText(mDeviceName);
		
		tv_key_type = (TextView) findViewById(R.id.tv_received_key_type);
		// Only the exact value "admin" selects the administrator-key label; any other type shows
		// the ordinary-key label.
		if (mDeviceType.equals("admin")){
			tv_key_type.setText("管理员钥匙");
		}
		else{
			tv_key_type.setText("普通钥匙");
		}
		
		tv_key_from = (TextView) findViewById(R.id.tv_received_key_from);
		tv_key_from.setText("来自:" + mDeviceFrom);
		
		device_name_edit = (ImageButton) findViewById(R.id.device_name_edit);
		key_reject = (Button) findViewById(R.id.bt_reject_device);
		key_receive = (Button) findViewById(R.id.bt_receive_device);
}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// commit() writes synchronously, so "visibility" is already "false" when onResume reads it
		// after the activity returns.
		SharedPreferences sharedPref = getSharedPreferences("mypref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("visibility", "false");	
        editor.commit();
        alive_flag = false;
        Log.i("Test visibility", "Invisible");
	}

	/**
	 * Asks for the passcode when the activity comes back from the background, otherwise makes
	 * sure Bluetooth is enabled.
	 * 
	 * If the name of the key is valid (2 to 10 Chinese/English letters) and the update name button
	 * is clicked, the new name is saved under mDeviceName and shown. If not, a Toast message is
	 * displayed and the user is asked to re-enter the key name.
	 * 
	 * The receive and reject buttons start the tasks that accept or reject the pending key.
	 */
	public void onResume() 
	{
		super.onResume();
		stopSyncService();
		Log.i("ManagePendingKeyActivity","Stopping Sync Service!!!");
		SharedPreferences sharedPref = getSharedPreferences("mypref",Context.MODE_PRIVATE);
		String visibility = sharedPref.getString("visibility", "");
		String btStatus = sharedPref.getString("BT", "");
		// When the previous resume turned Bluetooth on and set BT to "On", this resume only resets
		// the flag to "Off" and skips both the passcode and the Bluetooth checks.
		if (btStatus.equals("On"))
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("BT", "Off");
			editor.commit();
		}
		else if(!alive_flag && visibility.equals("false")) 
		{
            		String passcode = sharedPref.getString("passcode","");
            		// An empty stored passcode means none is set, so the user only gets the
            		// Bluetooth check.
            		if(!passcode.equals(""))
            		{
			        Intent intent = new Intent(this,PinEntryView.class);
		 	        // This screen's class name becomes the return target, while the original
		 	        // return target is moved to EXTRAS_ORIGINAL along with the key extras.
		 	        intent.putExtra(EXTRAS_ACTIVITY_FROM,getLocalClassName());
		            intent.putExtra(EXTRAS_ORIGINAL, activity_from);
		            intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		            intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		            intent.putExtra(EXTRAS_DEVICE_TYPE, mDeviceType);
		            intent.putExtra(EXTRAS_DEVICE_FROM, mDeviceFrom);
		            intent.putExtra("SECURITY_ACTION", "entry");
			        startActivity(intent);
			        // finish() does not return early, so the rest of onResume still runs and
			        // attaches the listeners before the activity closes.
			        finish();
            		}
            		else
            		{
                		BluetoothUtil bt_util = new BluetoothUtil(this);
                		if (!bt_util.isBtEnabled()) 
                		{
                    			// Recording "On" makes the next onResume take the BT branch and
                    			// skip the passcode check.
                    			bt_util.enableBluetooth();
                    			SharedPreferences.Editor editor = sharedPref.edit();
			    			editor.putString("BT", "On");
			    			editor.commit();
                		}
            		}
        	}
        	else
        	{
            		BluetoothUtil bt_util = new BluetoothUtil(this);
            		if (!bt_util.isBtEnabled()) 
            		{
                		bt_util.enableBluetooth();
                		SharedPreferences.Editor editor = sharedPref.edit();
		    		editor.putString("BT", "On");
		    		editor.commit();
            		}
       		}
		Log.i("Test visibility", "Visible");
		
		// ---------------------- Editing Key Name	
		device_name_edit.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Build and show dialog
				final Dialog dialog = new Dialog(ManagePendingKeyActivity.this);
				dialog.setContentView(R.layout.prompts);
				dialog.setTitle("更新设备名称");
				// matches() must cover the whole input: 2 to 10 characters, each one a CJK
				// ideograph from U+4E00 to U+9FA5 or an ASCII letter. "Home" passes, "A" is too
				// short and "Door1" fails because of the digit.
				final Pattern pattern = Pattern.compile("[\u4e00-\u9fa5a-zA-Z]{2,10}");
				final EditText userInput = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
				DatabaseImp db = new DatabaseImp(ManagePendingKeyActivity.this);
				db.open();
				// The name comes from the database only when none was passed in, so an earlier
				// unsaved edit in mDeviceName stays.
				if (mDeviceName == null)
					mDeviceName = db.retrieveDeviceName(mDeviceId);
				db.close();
				userInput.setText(mDeviceName);
				// Puts the cursor after the last character of the prefilled name.
				userInput.setSelection(mDeviceName.length());
				
				Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
				dialogButtonOk.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Matcher matcher = pattern.matcher(userInput.getText().toString());
						// The empty check comes first, so empty input gets the "name cannot be
						// empty" toast and not the format toast; the dialog stays open in both
						// error cases.
						if (userInput.getText().toString().equals(""))
						{
							Toast.makeText(ManagePendingKeyActivity.this, "设备名不能为空", Toast.LENGTH_SHORT).show();
						}
						else if(!matcher.matches())
						{
							Toast.makeText(ManagePendingKeyActivity.this, "设备名应为2-10位中英文", Toast.LENGTH_SHORT).show();
						}
						else
						{
							String nname = userInput.getText().toString();
							// The new name only changes the field and the title view; it takes
							// effect when the receive button passes it to ReceiveKeyTask.
							mDeviceName = nname;
							mDeviceNameView.setText(mDeviceName);
							dialog.dismiss();
						} 
					}
				});

				Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
				dialogButtonCancel.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
});
		// ---------------------- Receiving Key
		key_receive.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				SharedPreferences sharedPref = getSharedPreferences("mypref",Context.MODE_PRIVATE);
				// A missing preference gives an empty string, which is passed to the task
				// unchanged.
				String username = sharedPref.getString("username", "");
				String password = sharedPref.getString("password", "");
				
				DatabaseImp db = new DatabaseImp(ManagePendingKeyActivity.this);
				db.open();
				try 
				{
					new ReceiveKeyTask(ManagePendingKeyActivity.this, username, password, mDeviceId, mDeviceName, pd).execute();
				}
				catch(Exception e)
				{
					// Any exception thrown while creating or starting the task is only logged; the
					// screen stays as it is.
					Log.e("ManagePendingKeyActivity",e.toString());
				}
				db.close();
			}
		});
		
		// ---------------------- Rejecting Key
		key_reject.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				SharedPreferences sharedPref = getSharedPreferences("mypref",Context.MODE_PRIVATE);
				final String client_email = sharedPref.getString("username", "");
				
				DatabaseImp db = new DatabaseImp(getApplicationContext());
				db.open();
				// The status is only logged; the confirmation dialog appears no matter what it
				// returns.
				String status = db.retrieveKeyStatus(mDeviceId, client_email);
				Log.e("Test status", "Status: " + status);
				String title = "拒绝钥匙";
				String message = "确定要拒绝钥匙吗?";
				db.close();
				// RejectKeyTask starts only from the positive button; the negative button has no
				// listener, so it just dismisses the dialog.
				AlertDialog ad = new AlertDialog.Builder(ManagePendingKeyActivity.this,R.style.PDTheme)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.positive,
                		  new DialogInterface.OnClickListener() 
                		  {
                			  public void onClick(DialogInterface dialog, int whichButton) 
                			  {
                				  SharedPreferences sharedPref = getSharedPreferences("mypref",Context.MODE_PRIVATE);
                				  String username = sharedPref.getString("username", "");
                				  String password = sharedPref.getString("password", "");
                				  try 
                				  {
                					  new RejectKeyTask(ManagePendingKeyActivity.this,username, password, mDeviceId, pd).execute();
                				  }
                				  catch(Exception e)
                				  {
                					  Log.e("ManagePendingKeyActivity",e.toString());
                				  }
                			  }
                		  }).setNegativeButton(R.string.negative,null).show();
				// Looks up the platform's title divider by name at run time; when no such view
				// exists, the null check skips the recolor.
				int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
				View divider = ad.findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(getResources().getColor(R.color.theme));
			}
		});
	}
	
	/**
	 * 
	 * Start ConnectionService to handle Bluetooth events.
	 */
	public void startConnectionService() 
	{
		Intent intent_startService = new Intent(
				getBaseContext(), ConnectionService.class);
		// startService returns null when no matching service is found, and in that case it is
		// called once more with the same intent.
		if (startService(intent_startService) == null)
			startService(intent_startService);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean res = false;
		Class<?> c = null;
		switch(item.getItemId())
		{
			case android.R.id.home:
				 // activity_from names the screen to reopen; the device name and id go with it
				 // only when the name is not null.
				 if(activity_from!=null)
				 {
					 try {
						c = Class.forName(activity_from);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(this,c);
					if(mDeviceName!=null)
					{	
						intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_NAME, mDeviceName);
						intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_ID, mDeviceId);
					}
					startActivity(intent);
					finish();
				 }
				 else
				 {
					 // Storing the default also makes any later navigation from this instance use
					 // DeviceManageActivity.
					 activity_from = "com.example.manage.DeviceManageActivity";
					 try {
						c = Class.forName(activity_from);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(this,c);
					if(mDeviceName!=null)
					{	
						intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_NAME, mDeviceName);
						intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_ID, mDeviceId);
					}
					startActivity(intent);
					finish();
				 }
				// Home is handled here; every other item goes to the superclass.
				res = true;
				break;
			default:
				 res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
	
	/**
	 * Its View parameter means this is a click handler with the same logic as the home case, not
	 * an override of Activity.onBackPressed().
	 */
	public void onBackPressed(View view)
	{
		Class<?> c = null;
		if(activity_from!=null)
		{
		 try {
				c = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		else
		{
			 activity_from = "com.example.manage.DeviceManageActivity";
			 try {
				c = Class.forName(activity_from);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} 
		Intent intent = new Intent(this,c);
		// The device id is sent only together with a non-null name, as in the home case.
		if(mDeviceName!=null)
		{	
			intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(ManagePendingKeyActivity.EXTRAS_DEVICE_ID, mDeviceId);
		}
		startActivity(intent);
		finish();
	}	
}
