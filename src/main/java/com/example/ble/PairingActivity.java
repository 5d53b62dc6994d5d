/*
 * Drives adding a Bluetooth LE device. onResume scans while a timer animates a scanning image.
 * uiDeviceFound connects to an advertising device whose name begins with "Slock", unless the local
 * database already holds it. After connecting, a single status field walks a fixed sequence:
 * Pairing, Receivekey, Sendfeed, Battery, Category, Version. Each GATT callback acts only on the
 * characteristic matching the current status, then sets the next status and asks for
 * characteristics again. The gathered key, battery level, category, version, chosen name and
 * location go to SetupDeviceTask before the connection is closed.
 */
package com.example.ble;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.tasks.SetupDeviceTask;
import com.example.util.BaseActivity;
import com.example.util.PairingStatus;
import com.evvoro.main.R;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ti.android.util.Conversion;

@SuppressLint({ "NewApi", "CommitPrefEdits" })
public class PairingActivity extends BaseActivity implements BleWrapperUiCallbacks, LocationListener {
	private static final int ENABLE_BT_REQUEST_ID = 1;
	private LocationManager locationManager;
	private String provider;
	// Frame index 0–3 of the scan animation. It is static, so every instance shares it and it
	// keeps its position across activity restarts.
	private static int scan_img_num = 0;
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	private String fragment_name;
	private String activity_from;
	// Hex string of the bytes read from KEY_RECEIVED. Like client_id and battery_level it is
	// static, so the value outlives this instance until the next pairing overwrites it.
	private static String key ;
	// Compared with the PAIRING value formatted with %01X, so the byte 0x01 gives "1" and 0x02
	// gives "2".
	public static final String NEEDPAIRING_YES = "1";
	public static final String NEEDPAIRING_NO = "2";
	private static String client_id;
	private static int battery_level;
	
	
	
	// Shown once the user confirms a name and handed to SetupDeviceTask; dismissed here on failed
	// write, pause or destroy.
	ProgressDialog pd;


	// Scratch hex string reused by every read: advertising data, key, pairing flag, identity,
	// category and battery each overwrite it.
	private String mAsciiValue = "";
	// Acknowledgement written to KEY_ID; parseHexStringToBytes turns it into the single byte 0x03.
	public static final String PAIRING_OK = "03";
	private String mDeviceName;
	private String mDeviceId;
	private Button bt_cancel;
	private ImageView iv_scan;
	// Current step of the pairing sequence. Every GATT callback checks it, and only the handler
	// for the matching step moves it on.
	private PairingStatus status = PairingStatus.Pairing;
	private BleWrapper mBleWrapper;
	// "lat,lng" from the latest location fix; stays "0,0" when no fix arrives before
	// SetupDeviceTask is started.
	private String device_location = "0,0";
	// Four hex digits from the CATEGORY read, or "0101" when the service has no CATEGORY
	// characteristic.
	private String category;
	// Static, so onResume can cancel a timer left by an earlier instance before starting a new
	// one.
	private static Timer timer;

	public enum ListType {
		GATT_SERVICES, GATT_CHARACTERISTICS, GATT_CHARACTERISTIC_DETAILS
	}

	// Reads two hex digits per byte; an odd trailing digit is dropped because the array size is
	// length / 2. For "03", Long.decode("0x03") is 3 and byteValue gives 0x03; for "FF" the value
	// 255 narrows to the byte -1.
	public byte[] parseHexStringToBytes(final String hex) {
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = Long.decode("0x" + hex.substring(2 * i, 2 * i + 2)).byteValue();
		}
		return bts;
	}


	@Override
	protected void onDestroy() {

		// pd exists only after a name was confirmed, hence the null check.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair);
		ActionBar actionBar = this.getActionBar();
		actionBar.hide();
		Intent intent = getIntent();
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		bt_cancel = (Button) findViewById(R.id.bt_cancel_pair);
		iv_scan = (ImageView) findViewById(R.id.iv_scan_pair);

		if (mBleWrapper == null)
			mBleWrapper = new BleWrapper(this, this);
		// initialize() returning false means the wrapper cannot work, so the activity asks to
		// finish.
		if (mBleWrapper.initialize() == false) {
			finish();
		}
		// Asks the user to turn Bluetooth on. The result is not handled here; onResume checks
		// again.
		if (mBleWrapper.isBtEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}

		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria how to select the location provider -> use
		// default
		Criteria criteria = new Criteria();
		// An empty Criteria with enabledOnly false may pick a disabled provider, so
		// getLastKnownLocation can return null, which is handled below.
		provider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager.getLastKnownLocation(provider);

		// Initialize the location fields
		if (location != null) {
			System.out.println("Provider " + provider + " has been selected.");
			// Reuses the listener method to fill device_location from the cached fix.
			onLocationChanged(location);
		} else {
			Log.i("PairingActivity", "Location not available!");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the onCreate checks because Bluetooth may have been turned off while the
		// activity was paused.
		if (mBleWrapper.isBtEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}
		if (mBleWrapper.initialize() == false) {
			finish();
		}
		// Cancel tears down the connection and returns to DeviceManageActivity, passing back the
		// extras this activity was started with.
		bt_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mBleWrapper.diconnect();
				mBleWrapper.close();
				Intent intent = new Intent(PairingActivity.this, DeviceManageActivity.class);
				intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
				intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				startActivity(intent);
				finish();
			}
		});
		// Scanning restarts on every resume and stops in onPause; devices found arrive in
		// uiDeviceFound.
		mBleWrapper.startScanning();
		// Updates come at most every 400 ms and after at least 1 m of movement, feeding
		// onLocationChanged.
		locationManager.requestLocationUpdates(provider, 400, 1, this);

		// A cancelled Timer cannot take new tasks, so the old one is cancelled and a new one
		// created. The task posts a frame change every 500 ms, so the four frames take 2 s per
		// cycle.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new ScanAnimationTimerTask(), 0, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops RSSI monitoring, scanning, location updates and the animation while hidden. The
		// GATT connection itself is left open.
		mBleWrapper.stopMonitoringRssiValue();
		mBleWrapper.stopScanning();

		locationManager.removeUpdates(this);
		timer.cancel();
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
    public void onBackPressed() {
		// super.onBackPressed() finishes the activity, and the BLE teardown after it still runs in
		// this call.
		super.onBackPressed();
		this.mBleWrapper.stopMonitoringRssiValue();
		this.mBleWrapper.stopScanning();

		this.mBleWrapper.diconnect();
		this.mBleWrapper.close();
    }

	// Called for each advertisement seen while scanning. The whole record becomes uppercase hex,
	// two digits per byte. Hex characters 14 to 17, that is record bytes 7 and 8, form
	// onoff_command. A device already stored stops the scan and shows a notice. Otherwise a name
	// starting with "Slock" is connected unless those bytes are 0x10 0xFF. Records shorter than 9
	// bytes leave onoff_command empty, so they pass that test.
	public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
		Log.e("Test", "The device name: " + device.getName());
		if (record != null && record.length > 0) {
			StringBuilder stringBuilder = new StringBuilder(record.length);
			for (byte byteChar : record)
				stringBuilder.append(String.format("%02X", byteChar));

			mAsciiValue = stringBuilder.toString();
		} else {
			mAsciiValue = "";
		}
		Log.e("PairingActivity: Advertising data test", mAsciiValue);

		String onoff_command = "";
		if (mAsciiValue.length() >= 18) {
			onoff_command = mAsciiValue.substring(14, 18);
		}
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		
		if (db.deviceExist(device.getName())) {
			Log.e("Test", "设备已添加");

			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(PairingActivity.this, R.style.PDTheme).setTitle("提示").setMessage("设备已添加").setIcon(R.drawable.ic_dialog_alert).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(PairingActivity.this, DeviceManageActivity.class);
							startActivity(intent);
							finish();
						}
					}).setCancelable(false).show();
					// Looks up the platform's internal title divider by name and recolors it. Some
					// themes have none, hence the null check.
					int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
					View divider = ad.findViewById(dividerId);
					if (divider != null)
						divider.setBackgroundColor(getResources().getColor(R.color.theme));
					iv_scan.setVisibility(View.INVISIBLE);
					// timer is the static field, so this cancels whichever timer onResume last
					// created.
					timer.cancel();
				}
			});
			mBleWrapper.stopScanning();
		} else if ((device.getName()!=null)&&(device.getName().startsWith("Slock")) && !onoff_command.equals("10FF")) {
			runOnUiThread(new Runnable() {
				public void run() {
					iv_scan.setVisibility(View.INVISIBLE);
					timer.cancel();
					// Keeps the first five characters, "Slock", as the default offered in the
					// naming dialog; the full name becomes the device id sent to SetupDeviceTask.
					mDeviceName = device.getName().substring(0, 5);
					mDeviceId = device.getName();
					mBleWrapper.stopScanning();
					mBleWrapper.connect(device.getAddress());
					// Resets the sequence to its first step before the services of the new
					// connection are handled.
					status = PairingStatus.Pairing;

				}
			});
		}
		db.close();
	}

	public void uiDeviceConnected(BluetoothGatt gatt, final BluetoothDevice device) {

	}

	public void uiDeviceDisconnected(BluetoothGatt gatt, final BluetoothDevice device) {

	}

	public void uiNewRssiAvailable(BluetoothGatt gatt, final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	// Walks the wrapper's cached services rather than the passed list. It asks for characteristics
	// only of the service whose resolved name is "Slock"; the list is handled in
	// uiCharacteristicForService.
	public void uiAvailableServices(BluetoothGatt gatt, final BluetoothDevice device,
			final List<BluetoothGattService> services) {

		runOnUiThread(new Runnable() {
			public void run() {

				for (BluetoothGattService service : mBleWrapper.getCachedServices()) {

					String serviceName = BleNamesResolver.resolveServiceName(service.getUuid().toString()
							.toLowerCase(Locale.getDefault()));

					Log.e("Service UUID---", service.getUuid().toString());

					if (serviceName.equals("Slock")) {
						mBleWrapper.getCharacteristicsForService(service);
					}
				}


			}
		});
	}

	// True when any characteristic in the list has the CATEGORY UUID; an empty list gives false.
	private boolean containCategory(List<BluetoothGattCharacteristic> chars) {

		for (BluetoothGattCharacteristic ch : chars) {
			if (ch.getUuid().equals(BleDefinedUUIDs.Characteristic.CATEGORY)) {
				return true;
			}
		}
		return false;
	}

	// Dispatches on status for each listed characteristic: it reads PAIRING, KEY_RECEIVED,
	// CATEGORY or BATTERY, writes the acknowledgement to KEY_ID, or enables IDENTITY
	// notifications. Results arrive in uiNewValueForCharacteristic or uiSuccessfulWrite, which
	// move status on.
	public void uiCharacteristicForService(BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {

		runOnUiThread(new Runnable() {
			public void run() {
				for (final BluetoothGattCharacteristic ch : chars) {

					Log.e("Characteristic UUID:", ch.getUuid().toString());
					if (status == PairingStatus.Pairing && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.PAIRING)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}
					if (status == PairingStatus.Version && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.IDENTITY)) {
						// The request write runs 1000 ms after enabling notifications, on a
						// Handler bound to this thread, so the two requests are not issued back to
						// back.
						mBleWrapper.setNotificationForCharacteristic(ch, true);
						Handler handlerTimer = new Handler();
						handlerTimer.postDelayed(new Runnable() {
							public void run() {
								mBleWrapper.writeDataToCharacteristic(ch, "0x00".getBytes());
							}
						}, 1000);

					}
					// When the listed service lacks CATEGORY, category falls back to "0101",
					// status moves to Version, and the "OAD_SERVICE" characteristics are requested
					// so IDENTITY can be found. Status changes on the first pass, so this fires
					// once per list.
					if(status == PairingStatus.Category && containCategory(chars) == false){
			    		category = "0101";
			    		status = PairingStatus.Version;
			    		for (final BluetoothGattService service : mBleWrapper.getCachedServices()) {

				            String serviceName = BleNamesResolver.resolveServiceName(service.getUuid().toString()
				                    .toLowerCase(Locale.getDefault()));

				            Log.e("Service UUID---", service.getUuid().toString());

				            if(serviceName.equals("OAD_SERVICE")){
				            	 mBleWrapper.getCharacteristicsForService(service);				            
				            }
			    		}
			    	}else if(status == PairingStatus.Category && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.CATEGORY)){
			    		mBleWrapper.requestCharacteristicValue(ch);
			    		
			    	}
					if (status == PairingStatus.Receivekey && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.KEY_RECEIVED)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}
					// Writes the byte 0x03 to KEY_ID; its success in uiSuccessfulWrite moves the
					// sequence to Battery.
					if (status == PairingStatus.Sendfeed
							&& ch.getUuid().equals(BleDefinedUUIDs.Characteristic.KEY_ID)) {
						byte[] dataToWrite = parseHexStringToBytes(PAIRING_OK);
						mBleWrapper.writeDataToCharacteristic(ch, dataToWrite);
						Log.e("Test send feed", "Send feedback");

					}
					if (status == PairingStatus.Battery && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.BATTERY)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}

				}
			}
		});
	}

	public void uiCharacteristicsDetails(BluetoothGatt gatt, final BluetoothDevice device,
			final BluetoothGattService service, final BluetoothGattCharacteristic characteristic) {

		runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	// Handles read results for the current step. Each branch hex-encodes rawValue, keeps what it
	// needs, sets the next status and requests characteristics again, so the next characteristic
	// in the sequence is picked up.
	public void uiNewValueForCharacteristic(BluetoothGatt gatt, final BluetoothDevice device,
			final BluetoothGattService service, final BluetoothGattCharacteristic characteristic, final String strValue,
			final int intValue, final byte[] rawValue, final String timestamp) {
		runOnUiThread(new Runnable() {
			public void run() {
				if ((status == PairingStatus.Receivekey) && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.KEY_RECEIVED)) {
					
					if (rawValue != null && rawValue.length > 0) {
						StringBuilder stringBuilder = new StringBuilder(rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%02X", byteChar));

						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}
					Log.i("PairingActivity", "Key value received");

					// Stores the key as uppercase hex, for example bytes 0x1A 0x2B give "1A2B". It
					// also reads the client id saved under "uuid", defaulting to an empty string.
					key = mAsciiValue;
					SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
					client_id = sharedPref.getString("uuid", "");
					// The next step writes the acknowledgement to KEY_ID in this same service.
					status = PairingStatus.Sendfeed;
					mBleWrapper.getCharacteristicsForService(service);
				}
				if (status == PairingStatus.Pairing && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.PAIRING)) {
					if (rawValue != null && rawValue.length > 0) {
						StringBuilder stringBuilder = new StringBuilder(rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%01X", byteChar));

						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}

					Log.i("PairingActivity", "Pairing value is " + mAsciiValue);

					// The device wants pairing: the user names it, and only 2 to 10 Chinese
					// characters or Latin letters are accepted.
					if (mAsciiValue.equals(NEEDPAIRING_YES)) {
						runOnUiThread(new Runnable() {

							public void run() {
								final Dialog dialog = new Dialog(PairingActivity.this, R.style.DTheme);
								dialog.setContentView(R.layout.prompts);
								dialog.setTitle("设置设备名称");
								final Pattern pattern = Pattern
										.compile("[\u4e00-\u9fa5a-zA-Z]{2,10}");
								final EditText userInput = (EditText) dialog.findViewById(R.id.editTextDialogUserInput);
								userInput.setText(mDeviceName);
								userInput.setSelection(mDeviceName.length());
								Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
								dialogButtonOk.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										Matcher matcher = pattern.matcher(userInput.getText()
												.toString());
										if (userInput.getText().toString().equals("")) {
											Toast.makeText(PairingActivity.this, "设备名不能为空", Toast.LENGTH_SHORT).show();

										} else if (!matcher.matches()) {
											Toast.makeText(PairingActivity.this, "设备名应为2-10位中英文", Toast.LENGTH_SHORT).show();
										} else {
											mDeviceName = userInput.getText().toString();
											pd = new ProgressDialog(PairingActivity.this, R.style.PDTheme);
											pd.setTitle("正在提交...");
											pd.setMessage("请稍候.");
											pd.setCancelable(false);
											pd.setIndeterminate(true);
											pd.show();
											int dividerId = pd.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
											View divider = pd.findViewById(dividerId);
											if (divider != null)
												divider.setBackgroundColor(getResources().getColor(R.color.theme));
											// A valid name starts key retrieval. pd stays open and
											// is later passed on to SetupDeviceTask.
											status = PairingStatus.Receivekey;
											mBleWrapper.getCharacteristicsForService(service);
											Log.e("Receive eKey", "Ok, I am receiving ekey");
											dialog.dismiss();
										}

									}
								});
								Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
								dialogButtonCancel.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
										mBleWrapper.diconnect();
										mBleWrapper.close();
										Intent intent = new Intent(PairingActivity.this, DeviceManageActivity.class);
										startActivity(intent);
										finish();

									}

								});
								dialog.show();
							}
						});
					} else if (mAsciiValue.equals(NEEDPAIRING_NO)) {
						runOnUiThread(new Runnable() {

							public void run() {
								AlertDialog ad = new AlertDialog.Builder(PairingActivity.this, R.style.PDTheme).setTitle("提示").setMessage("该设备已经初始化过，若想恢复出厂设置，重新添加该设备，请长按设置键直到听到提示音。").setCancelable(false).setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(PairingActivity.this, DeviceManageActivity.class);
										startActivity(intent);
										finish();
									}
								}).setCancelable(false).show();
								int dividerId = ad.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
								View divider = ad.findViewById(dividerId);
								if (divider != null)
									divider.setBackgroundColor(getResources().getColor(R.color.theme));

							}
						});
						mBleWrapper.diconnect();
						mBleWrapper.close();
					} else {
						// Any other value leaves status at Pairing and turns on notifications for
						// this characteristic.
						Log.e("Let me see", "Pairing value is " + mAsciiValue);
						mBleWrapper.setNotificationForCharacteristic(characteristic, true);
					}
				}
				if ((status == PairingStatus.Version) && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.IDENTITY)) {
					SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
					String username = sharedPref.getString("username", "");
					String password = sharedPref.getString("password", "");

					if (rawValue != null && rawValue.length > 0) {
						StringBuilder stringBuilder = new StringBuilder(rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%01X", byteChar));

						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}
					// Combines the first two bytes into a 16-bit value, second byte passed first,
					// then shifts right once to drop the lowest bit; a combined value of 6 gives
					// version 3.
					int version = Conversion.buildUint16(rawValue[1], rawValue[0]) >> 1;
					Log.i("PairingActivity", "Version: " + version);
					try {
						// Final step: the gathered values go to SetupDeviceTask, and the
						// connection is closed whether or not starting the task threw.
						new SetupDeviceTask(PairingActivity.this, username, password, mDeviceId, mDeviceName, Integer.toString(battery_level),
								client_id, key, Integer.toString(version), device_location, category, pd).execute();
					} catch (Exception ex) {
						Log.e("PairingActivity", ex.toString());
					}
					mBleWrapper.diconnect();
					mBleWrapper.close();

				}
			if ((status == PairingStatus.Category) && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.CATEGORY)) {
					
					if (rawValue != null && rawValue.length > 0) {
						StringBuilder stringBuilder = new StringBuilder(rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%02X", byteChar));

						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}

					// Single-byte categories are widened to four digits: "01" becomes "0101" and
					// "02" becomes "0201". Other values, such as "0305", pass unchanged.
					mAsciiValue = (mAsciiValue.equals("01")) ? "0101" : mAsciiValue;
					mAsciiValue = (mAsciiValue.equals("02")) ? "0201" : mAsciiValue;

					Log.i("Category ", "Value: " + mAsciiValue);
					category = mAsciiValue;
					
					status = PairingStatus.Version;
		    		// IDENTITY is looked for in the service named "OAD_SERVICE", so its
		    		// characteristics are requested under the Version step.
		    		for (BluetoothGattService service : mBleWrapper.getCachedServices()) {

			            String serviceName = BleNamesResolver.resolveServiceName(service.getUuid().toString()
			                    .toLowerCase(Locale.getDefault()));

			            Log.e("Service UUID---", service.getUuid().toString());

			            if(serviceName.equals("OAD_SERVICE")){
			            	mBleWrapper.getCharacteristicsForService(service);				            
			            }
		    		}
				
				}


	            if ((status == PairingStatus.Battery) && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.BATTERY)) {
					if (rawValue != null && rawValue.length > 0) {
						StringBuilder stringBuilder = new StringBuilder(rawValue.length);
						for (byte byteChar : rawValue)
							stringBuilder.append(String.format("%02X", byteChar));
						mAsciiValue = stringBuilder.toString();
					} else {
						mAsciiValue = "";
					}
					// The hex string is read as one number: the byte 0x5A gives 90, and the bytes
					// 0x00 0x64 give 100.
					Log.i("Battery Level", "Value: " + Integer.parseInt(mAsciiValue, 16));
					battery_level = Integer.parseInt(mAsciiValue, 16);
					status = PairingStatus.Category;
					mBleWrapper.getCharacteristicsForService(service);
				}
			}
		});
	}

	// Only the KEY_ID acknowledgement written during Sendfeed advances the sequence; the identity
	// write during Version leaves status alone.
	public void uiSuccessfulWrite(BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {

		runOnUiThread(new Runnable() {
			public void run() {
				if (status == PairingStatus.Sendfeed) {
					status = PairingStatus.Battery;
					mBleWrapper.getCharacteristicsForService(service);
				}

			}
		});
	}

	// Any failed write ends pairing with a toast, a disconnect and a close; status is left as it
	// was.
	public void uiFailedWrite(BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {

		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "配对失败", Toast.LENGTH_SHORT).show();
				mBleWrapper.diconnect();
				mBleWrapper.close();

				if (pd != null) {
					pd.dismiss();
				}

			}
		});
	}

	public void uiGotNotification(BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.e("Notification", "Ok, I am here");

			}
		});
	}

    // Runs on the Timer thread, so it only posts a message. The view is changed by scanAnimationHandler on
    // the thread that created it.
    private class ScanAnimationTimerTask extends TimerTask {
        public void run() {
        	scanAnimationHandler.sendEmptyMessage(0);
        }
    }

    // Cycles through the scanning animation frames.
    private final Handler scanAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The counter increments before a frame is chosen, so a fresh start shows frames 1, 2,
            // 3, 0 and repeats. Wrapping at 4 keeps it within 0–3.
            scan_img_num++;
            if (scan_img_num == 4) {
            	scan_img_num = 0;
            }

            switch (scan_img_num) {
                case 0:
                	iv_scan.setBackgroundResource(R.drawable.scan_device0);
                    break;
                case 1:
                	iv_scan.setBackgroundResource(R.drawable.scan_device1);
                    break;
                case 2:
                	iv_scan.setBackgroundResource(R.drawable.scan_device2);
                    break;
                case 3:
                	iv_scan.setBackgroundResource(R.drawable.scan_device3);
                    break;
            }

        }
    };


	@Override
	public void onLocationChanged(Location location) {
		// Stored as "lat,lng" using the doubles' default string form, for example "31.23,121.47".
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		device_location = String.valueOf(lat) + "," + String.valueOf(lng);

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
