/*
 * Registers for updates from the best location provider and writes every fix to the preferences.
 * The listener is removed in onDestroy.
 */
package com.example.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * While it runs, keeps the phone's position in the preference "device_location" as "lat,lon",
 * which CheckLocationService compares with the devices' locations.
 */
public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("onCreate", "LocationService.onCreate()...");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Passing false allows a provider that is currently disabled to be chosen.
		String provider = locationManager.getBestProvider(new Criteria(), false);
		if (provider == null) {
			Log.i("LocationService", "No location provider");
			return;
		}
		Location location = locationManager.getLastKnownLocation(provider);
		if (location != null) {
			// The last known fix is written at once, so the preference is filled before the first
			// update arrives.
			onLocationChanged(location);
		}
		// Updates come at least 400 ms apart and only after a move of at least 1 metre.
		locationManager.requestLocationUpdates(provider, 400, 1, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// For example, latitude 31.2 and longitude 121.5 are stored as "31.2,121.5".
		String device_location = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
		Log.i("LocationService", "device_location: " + device_location);
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("device_location", device_location);
		editor.commit();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
