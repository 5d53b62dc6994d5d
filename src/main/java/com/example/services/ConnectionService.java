/*
 * Runs in the background and, while the accelerometer shows the phone moving, scans every two
 * seconds for BLE devices whose names are in the user's active ID list from the local database,
 * then unlocks a matching device. A Timer sends a message to scanHandler, which reloads the IDs,
 * raises a Bluetooth-unavailable alert when needed and starts a scan that addScanningTimeout stops
 * shortly after. BleWrapper callbacks then move the field status through Readtoken, Battery and
 * Switchon: read a token, read the battery level, then write the AES-encrypted token to the on/off
 * characteristic. The static fields isMoving, timer, timer_canceled and sensor_active are shared
 * by the sensor listener, the screen-off receiver and the scan path. Each outcome is handed to a
 * PushRecordTask when online or stored as a Record row when offline.
 */
package com.example.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.example.ble.BleDefinedUUIDs;
import com.example.ble.BleNamesResolver;
import com.example.ble.BleWrapper;
import com.example.ble.BleWrapperUiCallbacks;
import com.example.db.DatabaseImp;
import com.example.model.Record;
import com.example.tasks.PushRecordTask;
import com.example.util.ConnectionStatus;
import com.example.util.DefaultExceptionHandler;
import com.example.util.Networking;
import com.evvoro.main.CheckAccountActivity;
import com.evvoro.main.R;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ConnectionService extends Service implements
		BleWrapperUiCallbacks, SensorEventListener {
	// Milliseconds to wait after the screen turns off before checking whether accelerometer events
	// still arrive.
	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;

	// Raw bytes read from the TOKEN characteristic in the Readtoken step; encrypt turns them into
	// the payload of the Switchon write.
	private static byte[] token;
	// Milliseconds a scan runs before addScanningTimeout stops it, well inside the 2000 ms timer
	// period, so each tick scans briefly.
	private static final long SCANNING_TIMEOUT = 100;
	// Set by onSensorChanged and cleared by the screen-off check; uiDeviceFound connects to a lock
	// only while this is true.
	private static boolean isMoving;
	private static Timer timer;
	// Set by every accelerometer event and cleared on screen off, so the delayed screen-off check
	// can tell whether events kept coming.
	private static boolean sensor_active = false;
	// Name of the device being unlocked; later steps use it to look up the AES key and to store
	// the battery level.
	private static String mDeviceId;
	// True while timer is stopped; each cancel sets it and each new Timer clears it, so the sensor
	// and screen-off paths start a timer only when the old one is stopped.
	private static boolean timer_canceled = false;
	// Time of the last processed accelerometer sample; samples less than 2000 ms later are
	// ignored.
	private long lastUpdate;
	private SensorManager mgr;
	private Sensor sensorAccelerometer;
	// Current step of the unlock sequence; the callbacks act only on the characteristic that
	// matches it.
	private ConnectionStatus status;
	private BleWrapper mBleWrapper;
	// Uppercase hex text of the latest advertisement record or battery value; both paths reuse
	// this one field.
	private String mAsciiValue = "";
	private boolean scanning = false;
	// Created with the service object, so the scan timeout runs on the main looper.
	private Handler mHandler = new Handler();
	// Baseline for the first movement check; later samples overwrite these three values.
	private float lastX = 0.5f;
	private float lastY = 0.5f;
	private float lastZ = 0.9f;
	public static final String TAG = ConnectionService.class.getName();
	private PowerManager.WakeLock mWakeLock;
	// Four hex characters at positions 14 to 17 of the advertisement hex, that is bytes 7 and 8 of
	// the record.
	private String onoff_command;
	private LinkedList<String> active_device_ids;
	// Set after a Bluetooth-unavailable alert so the next ticks don't repeat it; cleared whenever
	// a scan starts.
	private boolean notification_bt;
	// A battery reading, parsed from hex, below this value raises the low-battery alert: "015E" is
	// 350 and passes, "0100" is 256 and alerts.
	private static final int BATTERY_LIMIT = 350; // Battery limit;

	// Turns each pair of hex characters into one byte through Long.decode with a "0x" prefix; the
	// cast keeps the low 8 bits, so "0AFF" gives {10, -1}. With an odd length the last character
	// is dropped, because length / 2 rounds down; a non-hex pair throws NumberFormatException.
	public static byte[] parseHexStringToBytes(final String hex) {
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) (long) Long.decode("0x"
					+ hex.substring(2 * i, 2 * i + 2));
		}
		return bts;
	}

	// Encrypts the token with AES in ECB mode without padding; a key of 32 hex characters yields a
	// 16-byte AES-128 key. With NoPadding the token length must be a multiple of 16 bytes or
	// doFinal throws.
	public static byte[] encrypt(byte[] token, String encryptionKey)
			throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec key = new SecretKeySpec(parseHexStringToBytes(encryptionKey),
				"AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(token);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// If the service is already running, the system delivers another onStartCommand without
	// calling onCreate again.
	public void restartService() {
		Log.i("ConnectionService", "startSerivce()...");

		Intent i = new Intent(getBaseContext(), ConnectionService.class);
		getBaseContext().startService(i);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	// Registered in onCreate for screen-off only; it gives the sensor SCREEN_OFF_RECEIVER_DELAY ms
	// to report before deciding that movement has stopped.
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive(" + intent + ")");
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				sensor_active = false;
				Runnable runnable = new Runnable() {
					public void run() {
						Log.i(TAG, "Runnable executing.");
						// Still false means no accelerometer event arrived during the delay, so
						// scanning stops until onSensorChanged sees movement again.
						if (sensor_active == false) {
							isMoving = false;
							if (!timer_canceled) {
								timer.cancel();
								timer_canceled = true;
							}
						}

					}
				};
				// Receivers run on the main thread, so this Handler posts the check to the main
				// looper.
				new Handler().postDelayed(runnable, SCREEN_OFF_RECEIVER_DELAY);
			}

		}

	};

	// Reports movement when any axis differs from the last processed sample by more than 0.5.
	// Since the readings include gravity, the first real sample such as (0.1, 0.2, 9.8) against
	// the baseline z of 0.9 differs by 8.9 and counts as movement.
	private boolean inMovement(float xAxis, float yAxis, float zAxis) {

		if ((Math.abs(xAxis - lastX) > .5f)
				|| (Math.abs(yAxis - lastY) > .5f)
				|| (Math.abs(zAxis - lastZ) > .5f)) {
			return true;
		} else {
			return false;
		}
	}

	// Logs the sample and its verdict; it changes no state.
	private void publishValues(float xAxis, float yAxis, float zAxis,
			String comment) {
		Log.i("SensorTest", "X: " + xAxis + " - Y: " + yAxis + " - Z: " + zAxis
				+ "\nComment: " + comment);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Any accelerometer event marks the sensor active, even one dropped by the 2000 ms
		// throttle below.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			sensor_active = true;
			long currTime = System.currentTimeMillis();

			if ((currTime - lastUpdate) > 2000) {
				lastUpdate = currTime;
				float xAxis = event.values[0];
				float yAxis = event.values[1];
				float zAxis = event.values[2];
				String comment;

				// Moving restarts the scan timer if it was stopped; standing still cancels it
				// once, and timer_canceled prevents a second cancel.
				if (inMovement(xAxis, yAxis, zAxis) == true) {
					comment = "in movement";
					isMoving = true;
					if (timer_canceled) {
						timer = new Timer();
						timer.scheduleAtFixedRate(new ScanTimerTask(), 0, 2000);
						timer_canceled = false;
					}

				} else {
					comment = "not moving";
					isMoving = false;
					if (!timer_canceled) {
						timer.cancel();
						timer_canceled = true;
					}

				}

				publishValues(xAxis, yAxis, zAxis, comment);
				// The baseline is updated after every processed sample, so each check compares two
				// samples at least 2000 ms apart.
				lastX = xAxis;
				lastY = yAxis;
				lastZ = zAxis;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		return START_STICKY; // run until explicitly stopped.
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorAccelerometer = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mgr.registerListener(this, sensorAccelerometer,
				SensorManager.SENSOR_DELAY_UI);

		Log.d("onCreate", "ConnectionService.onCreate()...");
		if (mBleWrapper == null) {
			mBleWrapper = new BleWrapper(getBaseContext(), this);
		}

		DatabaseImp db = new DatabaseImp(this);
		db.open();
		// The "mypref" preferences hold the login values; "username" selects whose active device
		// IDs are loaded.
		SharedPreferences sharedPref = this.getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		String client_email = sharedPref.getString("username", "");
		active_device_ids = db.getActiveIds(client_email);
		db.close();

		String password = sharedPref.getString("password", "");

		// Set up the uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				getApplicationContext(), client_email, password));
		// The alert is raised only when initialization fails, no alert is pending and the user has
		// at least one active device. The ringer mode decides the signal: nothing when silent, a
		// 500 ms vibration in vibrate mode, the default notification sound in normal mode.
		if (!mBleWrapper.initialize() && (notification_bt == false) && (active_device_ids.size() > 0)) {

			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Log.i("MyApp", "Silent mode");

				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				Log.i("MyApp", "Vibrate mode");

				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				break;
			case AudioManager.RINGER_MODE_NORMAL:

				Log.i("MyApp", "Normal mode");

				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

			// Tapping the notification or its action opens CheckAccountActivity; every alert here
			// uses id 0, so each replaces the one before.
			Intent intent = new Intent(getBaseContext(),
					CheckAccountActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(
					getBaseContext(), 0, intent, 0);

			// build notification
			// the addAction re-use the same intent
			Notification n = new Notification.Builder(getBaseContext())
					.setContentTitle("星河提示").setContentText("蓝牙不可用")
					.setSmallIcon(R.drawable.ic_stat_name)
					.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
					.setStyle(new Notification.BigTextStyle().bigText("自动开锁失效"))
					.setContentIntent(pIntent).build();

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			notificationManager.notify(0, n);
			notification_bt = true;
		}

		// Calls the private no-arg method below, which starts the scan timer, not
		// Context.startService.
		startService();

	}

	// Posts a stop for the scan SCANNING_TIMEOUT ms later and clears scanning when it runs;
	// scanHandler calls this just before startScanning.
	private void addScanningTimeout() {

		Runnable timeout = new Runnable() {
			@Override
			public void run() {
				mBleWrapper.stopScanning();
				scanning = false;

			}
		};

		mHandler.postDelayed(timeout, SCANNING_TIMEOUT);

	}

	// Replaces the static timer; the first tick runs at once, then every 2000 ms at a fixed rate.
	private void startService() {
		// Thread to run code repeatedly
		timer = new Timer();
		timer.scheduleAtFixedRate(new ScanTimerTask(), 0, 2000);
		timer_canceled = false;

	}

	// Runs on the Timer's own thread and only sends a message, so the database and BLE work run on
	// scanHandler's looper.
	private class ScanTimerTask extends TimerTask {
		public void run() {
			scanHandler.sendEmptyMessage(0);
		}
	}

	// When the user removes the app's task the service stops itself and closes any BLE connection
	// right away.
	public void onTaskRemoved(Intent rootIntent) {
		this.stopSelf();
		mBleWrapper.diconnect();
		mBleWrapper.close();

	}

	// Created on the main looper with the service. Each tick reloads the active IDs, since they
	// can change while the service runs, checks Bluetooth and starts one short scan.
	private final Handler scanHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			DatabaseImp db = new DatabaseImp(ConnectionService.this);
			db.open();
			SharedPreferences sharedPref = getSharedPreferences("mypref",
					Context.MODE_PRIVATE);
			String client_email = sharedPref.getString("username", "");
			active_device_ids = db.getActiveIds(client_email);
			db.close();

			if (mBleWrapper == null)
				mBleWrapper = new BleWrapper(getBaseContext(),
						ConnectionService.this);

			// Unlike the check in onCreate, this one alerts even when the user has no active
			// devices.
			if (!mBleWrapper.initialize() && (notification_bt == false)) {

				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					Log.i("MyApp", "Silent mode");

					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					Log.i("MyApp", "Vibrate mode");

					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(500);
					break;
				case AudioManager.RINGER_MODE_NORMAL:

					Log.i("MyApp", "Normal mode");
					try {
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(
								getApplicationContext(), notification);
						r.play();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}

				Intent intent = new Intent(getBaseContext(),
						CheckAccountActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(
						getBaseContext(), 0, intent, 0);

				// build notification
				// the addAction re-use the same intent
				Notification n = new Notification.Builder(getBaseContext())
						.setContentTitle("星河提示").setContentText("蓝牙不可用")
						.setSmallIcon(R.drawable.ic_stat_name)
						.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
						.setStyle(new Notification.BigTextStyle().bigText("自动开锁失效"))
						.setContentIntent(pIntent).build();

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				notificationManager.notify(0, n);
				notification_bt = true;
			}

			// A second alert path, for when Bluetooth is turned off while active devices exist and
			// no alert is pending.
			if ((!mBleWrapper.isBtEnabled()) && (notification_bt == false)
					&& (active_device_ids.size() > 0)) {
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					Log.i("MyApp", "Silent mode");

					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					Log.i("MyApp", "Vibrate mode");

					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(500);
					break;
				case AudioManager.RINGER_MODE_NORMAL:

					Log.i("MyApp", "Normal mode");
					try {
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(
								getApplicationContext(), notification);
						r.play();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}

				Intent intent = new Intent(getBaseContext(),
						CheckAccountActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(
						getBaseContext(), 0, intent, 0);

				// build notification
				// the addAction re-use the same intent
				Notification n = new Notification.Builder(getBaseContext())
						.setContentTitle("星河提示").setContentText("蓝牙不可用")
						.setSmallIcon(R.drawable.ic_stat_name)
						.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
						.setStyle(new Notification.BigTextStyle().bigText("自动开锁失效"))
						.setContentIntent(pIntent).build();

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				notificationManager.notify(0, n);
				notification_bt = true;
			}

			// Starting a scan clears notification_bt. Example: Bluetooth off leads to an alert and
			// no scan; later ticks stay quiet while the flag holds; once Bluetooth is back on, a
			// scan starts and the flag resets, so a later outage alerts again.
			if ((notification_bt == false) || (mBleWrapper.isBtEnabled())) {
				addScanningTimeout();
				mBleWrapper.startScanning();
				scanning = true;
				notification_bt = false;
			}
		}
	};

	// A partial wake lock keeps the CPU running with the screen off so the timer and sensor keep
	// working; the null check means it is acquired once per lock object.
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);

			mWakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "Test");
			if (mWakeLock != null)
				mWakeLock.acquire();
		}

	}

	// Clearing the field lets acquireWakeLock create a fresh lock later.
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		timer.cancel();
		if (scanning) {
			mBleWrapper.stopScanning();
		}

		if (mBleWrapper.isConnected()) {
			mBleWrapper.diconnect();
			mBleWrapper.close();
		}

		mgr.unregisterListener(this, sensorAccelerometer);
		unregisterReceiver(mReceiver);
		releaseWakeLock();
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		SharedPreferences sharedPref = this.getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		String shutdown = sharedPref.getString("shutdown", "");
		String client_email = sharedPref.getString("username", "");
		active_device_ids = db.getActiveIds(client_email);
		db.close();
		// The alert and notification appear only when the user has active devices and the
		// "shutdown" preference is not "true".
		if (active_device_ids.size() > 0 && (!shutdown.equals("true"))) {

			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Log.i("MyApp", "Silent mode");

				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				Log.i("MyApp", "Vibrate mode");

				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				break;
			case AudioManager.RINGER_MODE_NORMAL:

				Log.i("MyApp", "Normal mode");
				try {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							getApplicationContext(), notification);
					r.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

			Intent intent = new Intent(getBaseContext(),
					CheckAccountActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(
					getBaseContext(), 0, intent, 0);

			// build notification
			// the addAction re-use the same intent
			Notification n = new Notification.Builder(getBaseContext())
					.setContentTitle("星河提示").setContentText("星河智能锁后台自动开锁功能停止")
					.setSmallIcon(R.drawable.ic_stat_name)
					.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
					.setStyle(new Notification.BigTextStyle().bigText("星河智能锁后台自动开锁功能停止"))
					.setContentIntent(pIntent).build();

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			notificationManager.notify(0, n);
		}

	}

	@Override
	public void uiDeviceFound(final BluetoothDevice device, int rssi,
			byte[] record) {
		int i = 0;

		for (i = 0; i < active_device_ids.size(); i++) {
			Log.d("Check device id", "Id:" + active_device_ids.get(i));

		}
		Log.d("uiDeviceFound", "Device name: " + device.getName());
		SharedPreferences sharedPref = this.getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		String client_email = sharedPref.getString("username", "");
		String logout = sharedPref.getString("logout", "");
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		active_device_ids = db.getActiveIds(client_email);

		mBleWrapper.stopScanning();
		if (!logout.equals("true") && isMoving == true
				&& active_device_ids.contains(device.getName())) {
			if (record != null && record.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(
						record.length);
				for (byte byteChar : record)
					stringBuilder.append(String.format("%02X", byteChar));
				mAsciiValue = stringBuilder.toString();
			} else {
				mAsciiValue = "";
			}
			Log.e("Connection Service:  Advertising data test", mAsciiValue);

			// Needs a record of at least 9 bytes; a shorter one gives an empty command, which
			// matches no branch below.
			onoff_command = mAsciiValue.length() >= 18 ? mAsciiValue
					.substring(14, 18) : "";
			Log.d("Advertising data", "String value: " + onoff_command);

			Log.d("ConnectionService", "current rssi limit: "
					+ db.retrieveOnOffLimit(device.getName()));
			// Only devices of category "0101" with command "10FF" are handled. An on/off limit of
			// exactly 100 connects at any signal strength; otherwise |rssi| must be below the
			// limit. With limit 80, rssi -65 connects (65 < 80) and rssi -85 records a failure (85
			// >= 80).
			if (db.getDeviceCategory(device.getName()).equals("0101")) {
				if (onoff_command.equals("10FF")
						&& db.retrieveOnOffLimit(device.getName()) == 100) {
					// Status and device name are set before connecting, because the later
					// callbacks rely on both.
					status = ConnectionStatus.Readtoken;
					mDeviceId = device.getName();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							mBleWrapper.connect(device.getAddress());
						}
					});
				} else if (onoff_command.equals("10FF")
						&& Math.abs(rssi) < db
								.retrieveOnOffLimit(device.getName())) {
					status = ConnectionStatus.Readtoken;
					mDeviceId = device.getName();
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						public void run() {
							mBleWrapper.connect(device.getAddress());
						}
					});
				} else if (onoff_command.equals("10FF")
						&& Math.abs(rssi) >= db.retrieveOnOffLimit(device
								.getName())) {
					// A failed attempt is recorded with event type "2": pushed on a new thread
					// when online, else stored as a local Record.
					Networking networking = new Networking(
							getApplicationContext());
					if (networking.isNetworkOnline()) {
						String username = sharedPref
								.getString("username", "");
						String password = sharedPref
								.getString("password", "");
						String nickname = sharedPref.getString("nickname", "");
						try {
							PushRecordTask asyncRunner = new PushRecordTask(
									username, password, device.getName(), nickname + "尝试开锁"
											+ db.retrieveDeviceName(device.getName()) + "失败, 信号强度过低", "2");

							new Thread(asyncRunner).start();
						} catch (Exception e) {
							Log.e("ConnectionService", e.toString());
						}

					} else {
						String nickname = sharedPref.getString("nickname", "");
						Record r = new Record(0L, nickname + "尝试开锁"
								+ db.retrieveDeviceName(device.getName()) + "失败, 信号强度过低", device.getName(), new Date());
						r.setEvent_type("2");
						db.createRecord(r);

					}

				}

			}

			
		}
		// The database is opened before the filters, so it is closed here on every path.
		db.close();
	}

	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {

	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {

	}

	// Once services are discovered, characteristics are requested only for the service resolved as
	// "Slock" while reading the token; they arrive in uiCharacteristicForService.
	@Override
	public void uiAvailableServices(BluetoothGatt gatt,
			BluetoothDevice device,
			List<BluetoothGattService> services) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				for (BluetoothGattService service : mBleWrapper
						.getCachedServices()) {
					final String service_name = BleNamesResolver
							.resolveServiceName(service.getUuid().toString()
									.toLowerCase(Locale.getDefault()));
					Log.e("Service UUID---", service.getUuid().toString());
					if (status == ConnectionStatus.Readtoken
							&& service_name.equals("Slock")) {
						mBleWrapper.getCharacteristicsForService(service);
					}
				}
			}

		});
	}

	// Called again for each step; only the characteristic matching the current status is acted on:
	// read TOKEN, read BATTERY, or write the command.
	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {

				for (final BluetoothGattCharacteristic ch : chars) {
					Log.e("Characteristic UUID:", ch.getUuid().toString());
					if (status == ConnectionStatus.Readtoken
							&& ch.getUuid().equals(
									BleDefinedUUIDs.Characteristic.TOKEN)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}
					if (status == ConnectionStatus.Switchon
							&& ch.getUuid().equals(
									BleDefinedUUIDs.Characteristic.ONOFF_COMMAND)) {
						// The command is byte 0x01 followed by the encrypted token, so a 16-byte
						// token gives a 17-byte write.
						String encryptedHex = "";
						byte[] dataCommand = null;

						DatabaseImp db = new DatabaseImp(
								getApplicationContext());
						db.open();
						// The device key is stored as hex and looked up by mDeviceId from
						// uiDeviceFound.
						final String key = db.retrieveKey(mDeviceId);
						db.close();

						try {
							final byte prefix[] = parseHexStringToBytes("01");

							encryptedHex = "";
							final byte result[] = encrypt(token, key);
							if (result != null && result.length > 0) {
								final StringBuilder stringBuilder = new StringBuilder(
										result.length);
								for (byte byteChar : result)
									stringBuilder.append(String.format(
											"%02X", byteChar));
								encryptedHex = stringBuilder.toString();
							} else {
								encryptedHex = "";
							}
							Log.e("encrypt", "Encrypt result: " + encryptedHex);

							dataCommand = new byte[prefix.length
									+ result.length];
							System.arraycopy(prefix, 0, dataCommand, 0,
									prefix.length);
							System.arraycopy(result, 0, dataCommand,
									prefix.length, result.length);
						} catch (Exception e) {
							e.printStackTrace();
						}

						mBleWrapper
								.writeDataToCharacteristic(ch, dataCommand);
					}
					if (status == ConnectionStatus.Battery
							&& ch.getUuid().equals(
									BleDefinedUUIDs.Characteristic.BATTERY)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}

				} // END FOR

			}

		});
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {

	}

	// Handles the two reads. The token read stores the token, moves to Battery and requests the
	// same service's characteristics again; the battery read does the same to reach Switchon.
	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt,
			BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String strValue,
			int intValue, final byte[] rawValue, String timestamp) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (status == ConnectionStatus.Readtoken
						&& ch.getUuid().equals(
								BleDefinedUUIDs.Characteristic.TOKEN)) {
					
					// The static token is overwritten by each read, so the Switchon write encrypts
					// the token from this connection.
					token = rawValue;
					
					String tokenHex;
					if (rawValue != null && rawValue.length > 0) {
						final StringBuilder stringBuilder = new StringBuilder(
								rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%02X",
									byteChar));
						tokenHex = stringBuilder.toString();
					} else {
						tokenHex = "";
					}
					Log.e("Test Token", "Token: " + tokenHex);

					status = ConnectionStatus.Battery;
					mBleWrapper.getCharacteristicsForService(service);
				}

				if (status == ConnectionStatus.Battery
						&& ch.getUuid().equals(
								BleDefinedUUIDs.Characteristic.BATTERY)) {

					if (rawValue != null && rawValue.length > 0) {
						final StringBuilder stringBuilder = new StringBuilder(
								rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%02X",
									byteChar));
						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}

					Log.i("Battery characteristic value: ", "Value: "
							+ mAsciiValue);
					Log.i("Battery Level", "Value: "
							+ Integer.parseInt(mAsciiValue, 16));

					// Update battery level of device by writing to database
					DatabaseImp db = new DatabaseImp(ConnectionService.this.getBaseContext());
					db.open();
					// The level is stored as decimal text; "0190" is stored as "400".
					db.setDeviceBattery(mDeviceId, Integer.toString(Integer.parseInt(mAsciiValue, 16)));
					db.close();
					
					// Check for low power
					if(Integer.parseInt(mAsciiValue, 16) < BATTERY_LIMIT){
						
						// Alert unless the "vibration" preference is "1"
						SharedPreferences sharedPref = getSharedPreferences(
								"mypref", Context.MODE_PRIVATE);
						String current = sharedPref.getString("vibration", "");
						
						if (!current.equals("1")) {
							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

							switch (am.getRingerMode()) {
							case AudioManager.RINGER_MODE_SILENT:
								Log.i("MyApp", "Silent mode");

								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								Log.i("MyApp", "Vibrate mode");

								Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								v.vibrate(500);
								break;
							case AudioManager.RINGER_MODE_NORMAL:

								Log.i("MyApp", "Normal mode");
								try {
									Uri notification = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Ringtone r = RingtoneManager.getRingtone(
											getApplicationContext(),
											notification);
									r.play();
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							default:
								break;
							}
						}

						// The low-battery notification is posted whatever the "vibration"
						// preference; that preference governs only the sound or vibration above.
						Intent intent = new Intent(getBaseContext(),
								CheckAccountActivity.class);
						PendingIntent pIntent = PendingIntent.getActivity(
								getBaseContext(), 0, intent, 0);

						// build notification
						// the addAction re-use the same intent
						Notification n = new Notification.Builder(getBaseContext())
								.setContentTitle("星河提示").setContentText("智能锁电量低")
								.setSmallIcon(R.drawable.ic_stat_name)
								.addAction(R.drawable.ic_stat_name, "进入应用", pIntent)
								.setStyle(new Notification.BigTextStyle().bigText("智能锁电量低"))
								.setContentIntent(pIntent).build();

						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						notificationManager.notify(0, n);
					}
					
					// Moving to Switchon and requesting characteristics again leads
					// uiCharacteristicForService to write the unlock command.
					status = ConnectionStatus.Switchon;
					mBleWrapper.getCharacteristicsForService(service);
				}
			}
		});
	}

	@Override
	public void uiGotNotification(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {

	}

	// A successful on/off write ends the sequence: optional alert, a success record, then
	// disconnect.
	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt,
			final BluetoothDevice device,
			BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (status == ConnectionStatus.Switchon
						&& ch.getUuid().equals(
								BleDefinedUUIDs.Characteristic.ONOFF_COMMAND)) {

					SharedPreferences sharedPref = getSharedPreferences(
							"mypref", Context.MODE_PRIVATE);
					String current = sharedPref.getString("vibration", "");
					// Here the alert plays only when "vibration" is "1", the reverse of the
					// low-battery case.
					if (current.equals("1")) {

						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

						switch (am.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
							Log.i("MyApp", "Silent mode");

							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							Log.i("MyApp", "Vibrate mode");

							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(500);
							break;
						case AudioManager.RINGER_MODE_NORMAL:

							Log.i("MyApp", "Normal mode");
							try {
								Uri notification = RingtoneManager
										.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
								Ringtone r = RingtoneManager.getRingtone(
										getApplicationContext(),
										notification);
								r.play();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}

					}

					Networking networking = new Networking(
							getApplicationContext());
					// Success is recorded with event type "1": pushed on a new thread when online,
					// else stored locally.
					if (networking.isNetworkOnline()) {
						String username = sharedPref
								.getString("username", "");
						String password = sharedPref
								.getString("password", "");
						String nickname = sharedPref.getString("nickname", "");
						DatabaseImp db = new DatabaseImp(ConnectionService.this.getBaseContext());
						db.open();
						try {
							PushRecordTask asyncRunner = new PushRecordTask(
									username, password, device.getName(), nickname + "尝试开锁"
											+ db.retrieveDeviceName(device.getName()) + "成功", "1");

							new Thread(asyncRunner).start();
						} catch (Exception e) {
							Log.e("ConnectionService", e.toString());
						}
						db.close();

					} else {
						String nickname = sharedPref.getString("nickname", "");
						Log.i("ConnectionService", "isNetworkOnline is false");
						DatabaseImp db = new DatabaseImp(ConnectionService.this.getBaseContext());
						db.open();
						Record r = new Record(0L, nickname + "尝试开锁"
								+ db.retrieveDeviceName(device.getName()) + "成功", device.getName(), new Date());
						r.setEvent_type("1");
						db.createRecord(r);

						SharedPreferences.Editor editor = sharedPref.edit();
						// Offline success also sets "update_location" to "true" in the shared
						// preferences.
						editor.putString("update_location", "true");
						editor.commit();
						db.close();

					}

					// Disconnecting after the write leaves the wrapper ready for the next device
					// found by a scan.
					mBleWrapper.diconnect();
					mBleWrapper.close(); 

				}
			}
		});
	}

	@Override
	public void uiFailedWrite(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description) {
		// Any failed write drops the connection without recording an attempt.
		mBleWrapper.diconnect();
		mBleWrapper.close();
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt,
			BluetoothDevice device, int rssi) {

	}

	// The first startService already starts LocationService; a non-null result means the service
	// was found, and the second call sends it another start command.
	public void startLocationService() {
		Intent intent_startService = new Intent(getBaseContext(), LocationService.class);


		if (startService(intent_startService) != null) {
			startService(intent_startService);

		}

	}

	// Starts LocationService first and, if the system found it, stops it right away.
	public void stopLocationService() {
		Intent intent_startService = new Intent(getBaseContext(), LocationService.class);


		if (startService(intent_startService) != null) {
			stopService(intent_startService);
		}

	}

}
