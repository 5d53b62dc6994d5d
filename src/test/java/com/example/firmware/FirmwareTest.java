/*
 * Tests the firmware version check, the download and the over-the-air update for a paired lock of
 * type code 0101. @Before signs in and adds Slock901 at version 2 on the server and locally, so
 * the server's version-3 image is newer. The helpers build HomeActivity, DownloadFirmwareActivity
 * and FwUpdateActivity with the BLE_DEVICE_ID and BLE_DEVICE_NAME extras. updateScreen copies the
 * image into the files directory and binds a real BluetoothLeService, which closeGatt releases
 * after each test. The version helper reads the downloaded or installed version back from
 * DatabaseImp.
 */
package com.example.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.example.LockTestBase;
import com.example.db.DatabaseImp;
import com.example.setting.HomeActivity;
import com.evvoro.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.FakeSlock;
import ti.android.ble.common.BluetoothLeService;

/** J28-J30: firmware version check, download and update over the air, from the device settings. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends LockTestBase {

	private static final String USER = "13800000901", LOCK = "Slock901";
	/**
	 * The file the server serves for type 0101 as version 3; saved and transferred images are
	 * compared with it byte for byte.
	 */
	private static final File IMAGE = new File("src/test/resources/firmware/0101/3.bin");
	private FakeSlock lock;
	private BluetoothLeService leService;

	@Before
	public void adminKey() {
		lock = signedInWithLock(USER, LOCK, "AA:BB:CC:00:09:01");
		addPairedLock(USER, LOCK, lock.keyHex(), "0,0", "0101");
	}

	@After
	public void closeGatt() {
		// Only a test that went through updateScreen has a service to close.
		if (leService != null) leService.close();
	}

	private static Intent deviceIntent(Class<?> screen, String id) {
		// "前门" matches the name addPairedLock stores for the device.
		return new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("BLE_DEVICE_ID", id).putExtra("BLE_DEVICE_NAME", "前门");
	}

	private static Intent started(Activity from) {
		// peek waits without consuming the intent; get then consumes it, so a second call only
		// sees later starts.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static Intent checkVersion(String id) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, deviceIntent(HomeActivity.class, id)).setup().get();
		// The version check answers asynchronously, so started waits for the screen it opens.
		home.findViewById(R.id.tr_update_fw).performClick();
		return started(home);
	}

	@Test
	public void versionCheckOpensDownloadScreen() {
		Intent next = checkVersion(LOCK);
		assertEquals(DownloadFirmwareActivity.class.getName(), next.getComponent().getClassName());
		// "3" is the server's newest version for type 0101, as in IMAGE.
		assertEquals("3", next.getStringExtra("LAST_VERSION"));
		Activity screen = Robolectric.buildActivity(DownloadFirmwareActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDownloadFW).getVisibility());
		assertEquals("有新固件，请下载", ((TextView) screen.findViewById(R.id.tv_up_to_date)).getText().toString());

		// no image for this category on the server: version 0, nothing to download
		addPairedLock(USER, "Slock902", lock.keyHex(), "0,0", "0201");
		next = checkVersion("Slock902");
		// Type 0201 has no image on the server, so the newest version is "0", the download button
		// is hidden and the up-to-date toast shows.
		assertEquals("0", next.getStringExtra("LAST_VERSION"));
		screen = Robolectric.buildActivity(DownloadFirmwareActivity.class, next).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.btnDownloadFW).getVisibility());
		assertEquals("已是最新固件", ShadowToast.getTextOfLatestToast());
	}

	private static Activity downloadScreen(String id, String latest) {
		// Passing LAST_VERSION directly skips the version check.
		return Robolectric.buildActivity(DownloadFirmwareActivity.class,
				deviceIntent(DownloadFirmwareActivity.class, id).putExtra("LAST_VERSION", latest)).setup().get();
	}

	@Test
	public void downloadSavesServerImage() throws Exception {
		Activity screen = downloadScreen(LOCK, "3");
		screen.findViewById(R.id.btnDownloadFW).performClick();
		// The update button appears only after a finished download.
		waitFor(() -> screen.findViewById(R.id.btnUpdateFW).getVisibility() == View.VISIBLE);
		// The image is saved under the files directory as <typecode>.bin, here 0101.bin.
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0101.bin");
		assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), Files.readAllBytes(saved.toPath()));
		// A successful download raises the download version from 2 to 3.
		assertEquals("3", version(LOCK, false));

		// a type code the server has no image for: 404, no file written
		addPairedLock(USER, "Slock903", lock.keyHex(), "0,0", "0909");
		Activity unknown = downloadScreen("Slock903", "3");
		unknown.findViewById(R.id.btnDownloadFW).performClick();
		waitFor(() -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the download version stays at the 2 set by addPairedLock, and no file
		// is written.
		assertEquals("2", version("Slock903", false));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "0909.bin").exists());
	}

	@Test
	public void downloadRetriedAfterFailure() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
		prefs.edit().putString("password", "changed1").commit(); // changed on another phone
		Activity screen = downloadScreen(LOCK, "3");
		screen.findViewById(R.id.btnDownloadFW).performClick();
		// While the stored password does not match the account, the download fails with the same
		// toast and the version stays at 2.
		waitFor(() -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", version(LOCK, false));

		prefs.edit().putString("password", PASSWORD).commit(); // signed in again
		// The same button on the same screen is tapped again, so a failed download leaves it
		// usable.
		screen.findViewById(R.id.btnDownloadFW).performClick();
		waitFor(() -> screen.findViewById(R.id.btnUpdateFW).getVisibility() == View.VISIBLE);
		assertEquals("3", version(LOCK, false));
	}

	/**
	 * device true reads the version installed on the lock; false reads the downloaded version.
	 */
	private static String version(String id, boolean device) {
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		String v = device ? db.getDeviceVersion(id) : db.getDownloadVersion(id);
		db.close();
		return v;
	}

	/** The image downloaded, the lock nearby in settings mode, the update screen open. */
	private FwUpdateActivity updateScreen() throws Exception {
		// The copy and the download version set to 3 reproduce a finished download without going
		// through the network.
		Files.copy(IMAGE.toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "0101.bin").toPath());
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		db.updateDownloadVersion(LOCK, "3");
		db.close();
		Activity download = downloadScreen(LOCK, "3");
		download.findViewById(R.id.btnUpdateFW).performClick();
		// The update button starts FwUpdateActivity at once, so its intent is taken without
		// waiting.
		Intent next = shadowOf(download).getNextStartedActivity();

		Application app = RuntimeEnvironment.getApplication();
		leService = Robolectric.setupService(BluetoothLeService.class);
		// Registering this service's binder for its ComponentName makes FwUpdateActivity's
		// bindService connect to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), leService.onBind(null));
		// Declaring the BLE feature lets a check for FEATURE_BLUETOOTH_LE on the package manager
		// pass.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		FwUpdateActivity screen = Robolectric.buildActivity(FwUpdateActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the service is bound
		return screen;
	}

	@Test
	public void updateSendsImageToLock() throws Exception {
		FwUpdateActivity screen = updateScreen();
		View start = screen.findViewById(R.id.btn_start);
		assertFalse(start.isEnabled()); // no lock nearby yet
		lock.advertise(false, -60);
		// Start is enabled only after the lock advertises and the screen has read it.
		waitFor(start::isEnabled);
		start.performClick();
		// The screen signals completion by starting the next activity; peek leaves that intent for
		// the check further down.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), lock.image());
		assertEquals("3", version(LOCK, true));
		assertEquals("3", version(LOCK, false)); // the version of the image written
		// The server records the new version as well.
		assertEquals(3, serverDevice(LOCK).getInt("device_version"));
		assertEquals(DownloadFirmwareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// version 4 published: it has to be downloaded first
		assertEquals(View.VISIBLE, downloadScreen(LOCK, "4").findViewById(R.id.btnDownloadFW).getVisibility());
	}

	@Test
	public void imageOfRunningTypeIsRefused() throws Exception {
		lock.imgVer = 0x0005; // the lock runs image B, like the file
		FwUpdateActivity screen = updateScreen();
		lock.advertise(false, -60);
		// The conflict toast ends the attempt: start stays disabled and the lock receives no image
		// blocks.
		waitFor(() -> "升级固件类型冲突".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.findViewById(R.id.btn_start).isEnabled());
		assertEquals(0, lock.blocksReceived());
	}
}
