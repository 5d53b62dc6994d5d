/*
 * Drives auto-unlock from end to end. The settings switch starts ConnectionService, an
 * accelerometer event counts as movement, the service starts a BLE scan, and the FakeSlock
 * advertisement decides whether an unlock is tried. Signal strength gates the attempt, and scans
 * repeat, so a too-weak reading is followed by another try. The second test checks that a service
 * restarted after screen-off stops its scan loop once destroyed.
 */
package com.example.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.example.LockTestBase;
import com.example.manage.DeviceManageActivity;
import com.evvoro.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import stubs.FakeSlock;

@RunWith(RobolectricTestRunner.class)
public class AutoUnlockTest extends LockTestBase {

	/** Auto-unlock switched on in the settings; the service it starts, running; the phone moved. */
	static ServiceController<ConnectionService> autoUnlockOn() {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric registers no sensors by default, so the accelerometer is added before the
		// service is created and is there when the service looks for one.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class,
				new Intent().putExtra("FRAGMENT_NAME", "FragmentUserSetting")).setup().get();
		main.findViewById(R.id.unlock_pattern_switch).performClick();
		// startedService supplies the intent the switch started, so the service runs with what the
		// settings screen sent.
		ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class,
				startedService(ConnectionService.class)).create();
		// The reading 5,5,5 on all three axes is the movement that sets off scanning in these
		// tests.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 5, 5, 5 }).setTimestamp(1).build());
		return service;
	}

	static void waitForScan() {
		// A non-empty set of LE scan callbacks means a scan is running.
		waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void movingNearLockUnlocksIt() throws Exception {
		FakeSlock lock = signedInWithLock("13800000405", "Slock0405", "AA:BB:CC:00:04:05");
		addPairedLock("13800000405", lock.name, lock.keyHex(), "0,0", "0101");
		ServiceController<ConnectionService> service = autoUnlockOn();
		waitForScan();
		lock.advertise(true, -90); // beyond the lock's limit of 85
		waitForEvent("Slock0405", "小明尝试开锁前门失败, 信号强度过低");
		assertEquals(0, lock.unlockCount());
		waitForScan(); // the next scan, 2 s later
		lock.advertise(true, -60);
		// At -60 the signal is within the limit, so exactly one unlock follows and is logged as a
		// success.
		waitFor(() -> lock.unlockCount() == 1);
		waitForEvent("Slock0405", "小明尝试开锁前门成功");
		service.destroy();
	}

	@Test
	public void restartedAfterScreenOffStopsScanningWhenStopped() throws Exception {
		FakeSlock lock = signedInWithLock("13800000410", "Slock0410", "AA:BB:CC:00:04:10");
		addPairedLock("13800000410", lock.name, lock.keyHex(), "0,0", "0101");
		ServiceController<ConnectionService> service = autoUnlockOn();
		waitForScan();
		// Screen-off is broadcast, then one second on the main looper lets the service react
		// before it is destroyed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		service.destroy();

		// started again, then the phone moves
		service = Robolectric.buildService(ConnectionService.class).create();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor finds the accelerometer that autoUnlockOn added earlier in this test.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 5, 5, 5 }).setTimestamp(2).build());
		waitForScan();
		service.destroy();
		// After destroy, the looper is drained and 2.5 s of real time pass, which covers at least
		// one scan interval. No callbacks at the end means no scan started again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(2500); // longer than the 2 s between scans
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}
}
