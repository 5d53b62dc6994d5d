/*
 * Tab container for one device, opened with the device name, device id and origin as extras.
 * onCreate builds a home tab, then a user-keys tab only when the stored user's key type for the
 * device is admin, then a record tab. onResume chooses between a passcode screen and turning
 * Bluetooth on, stops the SyncService, and returns to the device list if the device is gone from
 * the database. onPause stores visibility and class name, which together with alive_flag trigger
 * the passcode check on a later resume.
 */
package com.example.setting;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.security.PinEntryView;
import com.example.services.SyncService;
import com.example.util.BluetoothUtil;
import com.example.util.DefaultExceptionHandler;
import com.evvoro.main.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeviceMainActivity extends TabActivity {
    /**
     * Static so other classes can reach the latest instance's views through the getters below.
     */
    private static TextView device_main_title;
    /**
     * True from onCreate until the first onPause, so the first onResume never asks for the
     * passcode.
     */
    private boolean alive_flag;
    private String mDeviceName;
    private String mDeviceId;
    private String activity_from;
    private String fragment_name;
	private static View tabIndicator;
    
    public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ID  = "BLE_DEVICE_ID";
    public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
    
    public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";

    public static View getTabIndicator() {
    	return tabIndicator;
    }
    
    public static TextView getDeviceMainTitle() {
    	return device_main_title;
    }
    
    public void stopSyncService() {
        stopService(new Intent(getBaseContext(), SyncService.class));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_main);
        
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        
        SharedPreferences sharedPref = getSharedPreferences("mypref",
                  Context.MODE_PRIVATE);
        String username = sharedPref.getString("username", ""); 
        String password = sharedPref.getString("password", "");
        
        Thread.setDefaultUncaughtExceptionHandler(
        		new DefaultExceptionHandler(getApplicationContext(), username, password)
        );
        
        // Set flag to true
        this.alive_flag = true;
        
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
        activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
        fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);

		device_main_title = (TextView) findViewById(R.id.device_main_title);

		DatabaseImp db = new DatabaseImp(this);
		db.open();
		
	    // owner is compared with equals, so this relies on retrieveKeyType returning a non-null
	    // string.
	    String owner = db.retrieveKeyType(username, mDeviceId);
	    db.close();
	    if (owner.equals("admin")) {
			setTabs(true);
		} else {
			setTabs(false);
		}
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences sharedPref = getSharedPreferences("mypref",
                  Context.MODE_PRIVATE);
        String visibility = sharedPref.getString("visibility", "");
        
        // "On" is stored right after enableBluetooth is called below; the next resume clears it
        // and skips both the passcode check and another Bluetooth request.
        if (sharedPref.getString("BT", "").equals("On")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("BT","Off");
            editor.commit();
        } else {
            // The passcode screen is shown only when the activity was paused before and visibility
            // was stored as "false".
            if (alive_flag == false && visibility.equals("false")) {
                // An empty passcode means none is set, so only the Bluetooth check runs.
                if (!sharedPref.getString("passcode", "").equals("")) {
                    Intent intent = new Intent(this, PinEntryView.class);
                    // Gives PinEntryView this class name and the device extras, then finishes this
                    // instance.
                    intent.putExtra(EXTRAS_ACTIVITY_FROM, getLocalClassName());
                    intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
                    intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
                    intent.putExtra("SECURITY_ACTION", "entry");

                    startActivity(intent);
                    finish();
                } else {
                    BluetoothUtil bt_util = new BluetoothUtil(this);
                    if (!bt_util.isBtEnabled()) {
                        bt_util.enableBluetooth();
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("BT", "On");
						editor.commit();
                    }
                }
            } else {
				BluetoothUtil bt_util = new BluetoothUtil(this);
				if (!bt_util.isBtEnabled()) {
					bt_util.enableBluetooth();
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("BT", "On");
					editor.commit();
				}

            }
        }
        Log.i("Test visibility","Visible");

		device_main_title.setText(mDeviceName);
	    
	    // The background sync is stopped on every resume of this screen.
	    stopSyncService();
	    Log.i("DeviceMainActivity", "Stopping Sync Service!!!");
	    
		DatabaseImp db = new DatabaseImp(this);
		db.open();
			
		// If the device row is gone, a toast is shown and the device list opened; the early return
		// skips the name lookup below.
		if (!db.deviceExist(mDeviceId)) {
			Toast.makeText(DeviceMainActivity.this, "设备已被删除", Toast.LENGTH_SHORT).show();
			Intent manageIntent = new Intent(this, DeviceManageActivity.class);
			startActivity(manageIntent);
			
			db.close();
			finish();
			return;
		} 
		
		mDeviceName = db.retrieveDeviceName(mDeviceId);
		Log.e("DeviceMainActivity", "mDeviceName is " + mDeviceName);
		
		// A second check for a device that exists but has no name; there is no return here, so
		// db.close below still runs.
		if (mDeviceName == null) {
			Toast.makeText(DeviceMainActivity.this, "设备已被删除", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, DeviceManageActivity.class);

	    	startActivity(intent);
	    	
	    	finish();
		}
		
		db.close();
    }
    
    @Override
	protected void onPause() {
		super.onPause();

        SharedPreferences sharedPref = getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Together with alive_flag = false, this sets up the passcode check for the next onResume
		// that does not follow a Bluetooth request.
		editor.putString("visibility", "false");
        editor.putString("activity",getLocalClassName());
		editor.commit();
		
		this.alive_flag = false;
        
        Log.i("Test visibility","Invisible");
	}

    private void setTabs(boolean admin) {
        // The first tab is labelled with the device name, and addTab uses that label to recognise
        // it.
        addTab(mDeviceName, R.drawable.tab_home, HomeActivity.class);
        if (admin) {
            addTab("授权用户", R.drawable.tab_users, UsersKeysActivity.class);
        }
        addTab("通知中心", R.drawable.tab_history, DeviceRecordActivity.class);
    }
    
    private void addTab(String label, int drawableId, Class<?> c) {
        TabHost tabHost = getTabHost();

        Intent intent = new Intent(this, c);
        intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
        intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
        
        // The tab tag is "tab" followed by the label, for example "tab" plus the device name.
        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

        View tabIndicator = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator, getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawableId);
        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        
        // Only the indicator of the tab whose label equals the device name is kept in the static
        // field.
        if (label.equals(mDeviceName))
        	DeviceMainActivity.tabIndicator = tabIndicator;

        tabHost.addTab(spec);
    }
    
    @Override
    public void setTitle(CharSequence title) {
    	// The argument is ignored; the action bar always gets the same fixed text.
    	getActionBar().setTitle("晨光智能");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	Intent intent = null;
            	Class<?> c = null;
            	
            	// ACTIVITY_FROM has to hold a fully qualified class name for Class.forName to
            	// resolve it; when it is absent, DeviceManageActivity's name is stored and used.
            	if (activity_from != null) {
	                try {
	                    c = Class.forName(activity_from);
	                } catch (ClassNotFoundException e) {
	                    e.printStackTrace();
	                }
            	} else {
            		activity_from = DeviceManageActivity.class.getName();
	                try {
	                    c = Class.forName(activity_from);
	                } catch (ClassNotFoundException e) {
	                    e.printStackTrace();
	                }
            	}
            	intent = new Intent(this, c);
                // The fragment name received at launch is passed back unchanged.
                intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
                // The device extras are added only when a device name is known.
                if (mDeviceName != null) {
                	intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);    
                	intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
                 }
                 startActivity(intent);

                 finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Takes a View, so it is a click handler rather than an override of Activity.onBackPressed();
     * it navigates the same way as the Up button.
     */
    public void onBackPressed(View view) {
    	Intent intent = null;
    	Class<?> c = null;
    	
    	if (activity_from != null) {
            try {
                c = Class.forName(activity_from);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
    	} else {
    		activity_from = DeviceManageActivity.class.getName();
            try {
                c = Class.forName(activity_from);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
    	}
    	intent = new Intent(this, c);
        intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
        if (mDeviceName != null) {
        	intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);    
        	intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
         }
         startActivity(intent);

         finish();

        // After finishing this activity, it also finishes the activity shown in the current tab.
        getCurrentActivity().finish();
    }
}
