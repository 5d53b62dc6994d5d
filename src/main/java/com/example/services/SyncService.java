/*
 * Background service that repeats the device sync every five minutes while it is alive. onCreate
 * takes a partial wake lock, reads the stored credentials, installs a process-wide
 * uncaught-exception handler and starts a Timer whose task fires at once and then every INTERVAL.
 * The timer thread only posts an empty message. The handler, on the thread that created the
 * service, checks connectivity, re-reads the credentials and starts a SyncDeviceService on a new
 * thread. onDestroy cancels the timer and releases the wake lock.
 */
package com.example.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.example.util.DefaultExceptionHandler;
import com.example.util.Networking;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class SyncService extends Service {
	// 5 * 60 * 1000 = 300000 ms, which is five minutes.
	private int INTERVAL = 5*60*1000;
	// Static, so it is shared by every instance; onCreate replaces it and onDestroy cancels
	// whatever it holds at that moment.
	private static Timer timer = null;
	
	private String username, password;
	SharedPreferences sharedPref;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding, so the service only runs when it is started.
		return null;
	}
	
	// If the service is already running, startService does not call onCreate again, so no second
	// timer is created.
	public void restartService() {
		Log.i("SyncService", "startSerivce()...");
		Intent intent = new Intent(getBaseContext(), SyncService.class);
		this.getBaseContext().startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        
        acquireWakeLock();
		
		sharedPref = getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		username = sharedPref.getString("username", "");
		password = sharedPref.getString("password", "");
        
        //Set error handler for
        // all the activities
        Thread.setDefaultUncaughtExceptionHandler(
        		new DefaultExceptionHandler(getApplicationContext(), username, password)
        );
		
		Log.d("onCreate","SyncService.onCreate()...");
		
		timer = new Timer();
		
		startService();
	}
	
	private void startService()
	{
		//1.Timer object schedules the event
		//2.SyncTimerTask is the action to be performed
		//3.Start after 0 seconds
		//4.Repeat every INTERVAL milliseconds
		timer.scheduleAtFixedRate(new SyncTimerTask(), 0, INTERVAL);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Stops the service when the user removes the app's task.
		stopSelf();
	}
	
	private class SyncTimerTask extends TimerTask
	{
		@Override
		public void run() {
			// Runs on the timer thread and only hands off to syncHandler, so the sync is started
			// from the handler's thread.
			syncHandler.sendEmptyMessage(0);
		}
	}
	
	private final Handler syncHandler = new Handler() {
		
		@Override
		public void handleMessage (Message msg) {
			Networking n_con = new Networking(getApplicationContext());
			// An offline tick is skipped with no retry; the next attempt comes one interval later.
			if (n_con.isNetworkOnline()) {
				// Re-read on each tick so that a login changed after onCreate is picked up.
				username = sharedPref.getString("username", "");
				password = sharedPref.getString("password", "");
				
				try {
					SyncDeviceService task = new SyncDeviceService(SyncService.this.getApplicationContext(), username, password);
					Thread t = new Thread(task);
					t.start();
				} catch (Exception e) {
					Log.e("SyncService", e.toString());
				}
			}
		}
	};
	
	private PowerManager.WakeLock mWakeLock;
    
	private void acquireWakeLock() {
        // The guard keeps repeated calls from creating and acquiring a second lock.
        if (mWakeLock == null) {
            PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the timer keeps
            // firing.
            mWakeLock = pManager.newWakeLock(
            		PowerManager.ON_AFTER_RELEASE 
            		| PowerManager.PARTIAL_WAKE_LOCK, 
            		"Test"
            );
            if (mWakeLock != null) {
            	mWakeLock.acquire();
            }
        }
    }
 
	private void releaseWakeLock() {
        if (mWakeLock != null) {
        	mWakeLock.release();
        	// Cleared so that a second release call does nothing.
        	mWakeLock = null;
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
        
        releaseWakeLock();
	}
}
