/*
 * Runs in the background and regularly decides whether ConnectionService should run, based on the
 * stored location and the user's devices. onCreate takes a partial wake lock and posts a runnable.
 * After one INTERVAL that runnable starts a Timer, and each tick of the Timer sends an empty
 * message to locationCheckHandler. The handler starts LocationService and, CHECK_MOVE_TIMEOUT
 * later, stops it and reads "device_location" and the stored user's devices from the database. If
 * the location is empty or lies close to any device, it writes "shutdown" as "false" and starts
 * ConnectionService; otherwise it writes "true" and stops it. onDestroy removes the pending
 * callbacks, cancels the timer and releases the wake lock.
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

import com.example.db.DatabaseImp;
import com.example.model.Device;
import com.example.util.Distance_Calculator;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class CheckLocationService extends Service{
	// Static, so it is shared by every instance of the service. onDestroy cancels it.
	private static Timer timer;
	private PowerManager.WakeLock mWakeLock;
	private Handler mHandler = new Handler();
	// In milliseconds. It serves as both the startup delay and the timer period, so the first
	// check runs 2 minutes after onCreate and then every 2 minutes.
	private int INTERVAL = 120000; /* every 2 mins */
	private String device_location;
	
	private static final long CHECK_MOVE_TIMEOUT = 1000; // delay before the stored location is read
	
	public void startConnectionService(){
		Log.i("CheckLocationService", "Start Connection Service");
		Intent intent_startService = new Intent(getBaseContext(), ConnectionService.class); 
		// When the first start call returns null, the same intent is sent to startService once
		// more.
		if(startService(intent_startService)==null){  
			startService(intent_startService);  
		} 
	}
	
	public void stopConnectionService(){
		stopService(new Intent(getBaseContext(), ConnectionService.class));
	}
	
    // Both arguments must have the form "lat,lon" with decimal numbers. A string without a comma
    // throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
    public boolean same_area(String current_location, String device_location){
		String[] current_locs = current_location.split(",");
		String current_lat = current_locs[0];
		String current_lon = current_locs[1];
		
		String[] device_locs = device_location.split(",");
		String device_lat = device_locs[0];
		String device_lon = device_locs[1];
		
		double distance = Distance_Calculator.distance(Double.parseDouble(current_lat), Double.parseDouble(current_lon), 
				Double.parseDouble(device_lat), Double.parseDouble(device_lon),'K');
		Log.i("CheckLocationService not_same_area", "distance: " + distance);
		// The comparison is strict, so a distance of exactly 0.5 counts as a different area.
		if(distance < 0.5)
			return true;
		else
			return false;
	}
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void restartService(){
		Log.i("CheckLocationService", "startSerivce()...");
		Intent intent = new Intent(getBaseContext(), CheckLocationService.class);
		getBaseContext().startService(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();
		Log.d("onCreate", "CheckLocationService.onCreate()...");
		// Only schedules the Timer start after INTERVAL. No check runs in onCreate itself.
		startService();
	}
	private void startService(){
		Runnable timeout = new Runnable(){
			@Override
			public void run(){
				// The Timer runs on its own thread. Its task therefore only posts to
				// locationCheckHandler, which does the work on the main thread.
				timer = new Timer();
				timer.scheduleAtFixedRate(new LocationCheckTimerTask(), 0, INTERVAL);
			}
		};
		mHandler.postDelayed(timeout, INTERVAL);
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent){
		this.stopSelf();
	};
	private void acquireWakeLock() {
		if (mWakeLock == null){
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, so the timer keeps
			// ticking. The lock is held from onCreate until onDestroy.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "Test");
			if (mWakeLock != null){
				mWakeLock.acquire();
			}
		}
	}
	private void releaseWakeLock(){
		if (mWakeLock != null)
		{
			mWakeLock.release();
			// Clearing the reference lets a later acquireWakeLock create and acquire a new lock.
			mWakeLock = null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops both the pending Timer-start runnable and any pending delayed check, so no check
		// runs after the service is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		locationCheckHandler.removeCallbacksAndMessages(null);
		if (timer != null)
			timer.cancel();
		releaseWakeLock();
	}
    	
	public void startLocationService(){
		Intent intent_startService = new Intent(getBaseContext(), LocationService.class); 
		// The condition itself sends a start. A second start follows only when that first call
		// returned a non-null component.
		if(startService(intent_startService)!=null){  
			startService(intent_startService); 
		}
	}
	public void stopLocationService(){
		Intent intent_startService = new Intent(getBaseContext(), LocationService.class); 
		// The condition sends a start to LocationService first, and the stop follows only when
		// that call returned non-null.
		if(startService(intent_startService)!=null){  
			stopService(intent_startService);  
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler locationCheckHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			startLocationService();
			Runnable timeout = new Runnable(){
				@Override
				public void run(){
					stopLocationService();
					SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
					device_location = sharedPref.getString("device_location", "");
					Log.i("CheckLocationService", "device_location: " + device_location);
					
					DatabaseImp db = new DatabaseImp(CheckLocationService.this);
					db.open();
					String client_email = sharedPref.getString("username", "") ;
					Log.e("Test Client Email", "Client Email: " + client_email);
					// Uses the stored "username", or "" when none is stored, as the key for the
					// device lookup.
					LinkedList<Device> devices = db.getDevices(client_email);
					db.close();
					// Stays true unless some device is within range. An empty device list with a
					// known location therefore leads to "shutdown" = "true" and a stopped
					// ConnectionService.
					boolean all_not_same_area = true;
					// An empty stored location skips the comparison and falls into the branch that
					// keeps the connection running.
					if(!device_location.equals("")){
						for(Device d : devices){
							Log.i("CheckLocationService", "Device " + d.getName() + " location: " + d.getLocation());
							if(same_area(device_location, d.getLocation()))
								all_not_same_area = false;
						}
					}
					if(device_location.equals("") || !all_not_same_area){//at least one device is in the same region
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("shutdown", "false");
						editor.commit();
						startConnectionService();			
					}
					else{//none is in the region
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("shutdown", "true");
						editor.commit();
						stopConnectionService();
					}
				}
			};
			mHandler.postDelayed(timeout, CHECK_MOVE_TIMEOUT);
		}
	};

	private class LocationCheckTimerTask extends TimerTask {
		public void run() {
			// The handler ignores the message content. Any message simply triggers one check
			// cycle.
			locationCheckHandler.sendEmptyMessage(0);
		}
	}

}
