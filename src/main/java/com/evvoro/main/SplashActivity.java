/*
 * Shows a splash layout for one second on each resume, then routes by what is stored in the
 * private "mypref" preferences. With both a saved username and a saved password it goes to PIN
 * entry if a passcode is saved, or to device management otherwise; without them it goes to login.
 * Every route finishes this activity, and onPause cancels a route that has not yet run.
 */
package com.evvoro.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.example.manage.DeviceManageActivity;
import com.example.security.PinEntryView;

public class SplashActivity extends Activity {
		
	public static final String ORIGIN = "FROM_WHICH_ACTIVITY";
	public static final String EXTRAS_ACTIVITY_FORM = "ACTIVITY_FORM";
	/**
	 * Delay in milliseconds before the routing runs.
	 */
	private static final int SPLASH_DISPLAY_TIME=1000;
	static ProgressDialog pd;
	/**
	 * Created with the activity on the main thread, so the posted routing runs there and can start
	 * activities.
	 */
	private final Handler mHandler = new Handler();
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);
	} 
        
        @Override
	protected void onResume() {
        super.onResume();
        mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	final SharedPreferences sharedPref = 
                    	    getSharedPreferences("mypref", Context.MODE_PRIVATE);
                	String username = sharedPref.getString("username", "");
                	String password = sharedPref.getString("password", "");
					
					
                	// An empty string is the read default, so a missing key counts the same as a
                	// blank one and leads to login.
                	if(!username.equals("") && !password.equals("")){
                		// if device code is set
                		
                    	String devicecode = sharedPref.getString("passcode","");
                    	if(!devicecode.equals("")){
                			Intent intent = new Intent(SplashActivity.this, PinEntryView.class);
			                intent.putExtra("SECURITY_ACTION", "entry");
			                
			                startActivity(intent);
					}
                    	// device code is not set
					else{
						Intent intent_start = new Intent(SplashActivity.this, DeviceManageActivity.class);
						// Tells DeviceManageActivity, under the ACTIVITY_FORM key, that it was
						// opened from the splash.
						intent_start.putExtra(EXTRAS_ACTIVITY_FORM, "SplashActivity");
						startActivity(intent_start);
					}
					finish();
                	}
                	else{
                		Intent intent_start = new Intent(SplashActivity.this,LoginActivity.class);
                		startActivity(intent_start);
                		finish();
                	}
                }
        }, SPLASH_DISPLAY_TIME);
}

	@Override
	protected void onPause() {
		super.onPause();
		// the routing is posted again on the next resume
		mHandler.removeCallbacksAndMessages(null);
	}
}
