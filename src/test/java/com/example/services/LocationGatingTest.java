/*
 * Checks how CheckLocationService gates auto-unlock by distance to a paired lock. With no fix it
 * leaves auto-unlock running; at the lock it stores the lock's coordinates; about 1.1 km away it
 * writes "true" under "shutdown" and stops ConnectionService. check() runs one round: an optional
 * GPS fix, clearing the recorded service starts and stops, creating the checker, advancing two
 * minutes, then running LocationService once it is requested. The second test shows that
 * destroying the checker before its first check leaves nothing pending.
 */
package com.example.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.example.LockTestBase;
import com.example.manage.DeviceManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import stubs.FakeSlock;

@RunWith(RobolectricTestRunner.class)
public class LocationGatingTest extends LockTestBase {

	/** One check, 2 min after the service starts; the host runs LocationService while it is asked to. */
	private static String check(Intent checkIntent, double lat, double lon) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// A latitude of 0 means no fix is sent, which is how the first call tests the no-position
		// case.
		if (lat != 0) {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(lat);
			here.setLongitude(lon);
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		}
		while (app.getNextStartedService() != null);
		while (app.getNextStoppedService() != null);
		ServiceController<CheckLocationService> service = Robolectric.buildService(CheckLocationService.class, checkIntent).create();
		// Two minutes of looper time reach the first check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Waits for the checker to request a service. The next line assumes that request is for
		// LocationService.
		waitFor(() -> app.peekNextStartedService() != null);
		ServiceController<LocationService> location = Robolectric.buildService(LocationService.class, startedService(LocationService.class)).create();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.destroy();
		service.destroy();
		// "shutdown" carries the outcome: "false" keeps auto-unlock on, "true" turns it off.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE).getString("shutdown", "");
	}

	@Test
	public void autoUnlockRunsOnlyNearALock() throws Exception {
		FakeSlock lock = signedInWithLock("13800000407", "Slock0407", "AA:BB:CC:00:04:07");
		addPairedLock("13800000407", lock.name, lock.keyHex(), "31.2304,121.4737", "0101");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
		prefs.edit().putString("unlock_auto", "1").commit();
		Robolectric.buildActivity(DeviceManageActivity.class).setup();
		Intent checkIntent = startedService(CheckLocationService.class);

		assertEquals("false", check(checkIntent, 0, 0)); // no position yet: keeps running
		startedService(ConnectionService.class);
		assertEquals("false", check(checkIntent, 31.2304, 121.4737)); // at the lock
		assertEquals("31.2304,121.4737", prefs.getString("device_location", ""));
		startedService(ConnectionService.class);
		// 0.01 degree of latitude is about 111 km × 0.01 ≈ 1.1 km from the stored lock position.
		assertEquals("true", check(checkIntent, 31.2404, 121.4737)); // 1.1 km away
		Intent stopped;
		// Skips other stopped services until ConnectionService is found. If it was never stopped,
		// the queue runs out and the null throws.
		do {
			stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		} while (!stopped.getComponent().getClassName().equals(ConnectionService.class.getName()));
	}

	@Test
	public void stoppedBeforeTheFirstCheckChecksNoMore() throws Exception {
		FakeSlock lock = signedInWithLock("13800000411", "Slock0411", "AA:BB:CC:00:04:11");
		addPairedLock("13800000411", lock.name, lock.keyHex(), "31.2304,121.4737", "0101");
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putString("unlock_auto", "1").commit();
		Robolectric.buildActivity(DeviceManageActivity.class).setup();
		ServiceController<CheckLocationService> service = Robolectric.buildService(CheckLocationService.class,
				startedService(CheckLocationService.class)).create();
		// One minute is short of the two minutes before the first check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		service.destroy();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedService() != null);
		// Two more minutes plus half a second of real time pass. No start afterwards means the
		// pending check was dropped with the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.peekNextStartedService());
	}
}
