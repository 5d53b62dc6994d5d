/*
 * Lists, adds and deletes the numbered passwords stored on one BLE lock, driven by the `status`
 * field as a small state machine. Resuming starts a scan; the matching device, if it is in the
 * local database, is connected and its Password service's characteristics are fetched. In Num the
 * stored count is read, then Reading fetches PW_READ once per password until the count reaches
 * zero and the list is filled. Add and delete set Writing or Deleting and re-fetch the
 * characteristics so the write happens in uiCharacteristicForService; a successful write clears
 * the list and restarts from Num.
 */
package com.example.setting;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ble.BleDefinedUUIDs;
import com.example.ble.BleNamesResolver;
import com.example.ble.BleWrapper;
import com.example.ble.BleWrapperUiCallbacks;
import com.example.db.DatabaseImp;
import com.example.manage.DeviceManageActivity;
import com.example.model.Password;
import com.example.util.BaseActivity;
import com.example.util.PasswordStatus;
import com.evvoro.main.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "CommitPrefEdits", "HandlerLeak" })
public class PasswordActivity extends BaseActivity implements BleWrapperUiCallbacks{

	// Created in onCreate with this activity as its callback target; every scan, connect, read and
	// write goes through it.
	private BleWrapper 			mBleWrapper = null;
	// Scan filter: uiDeviceFound connects only to a device whose advertised name equals this
	// value.
	private String 				mDeviceId;

	// Set by the add dialog and read later, when the PW_WRITE characteristic arrives in
	// uiCharacteristicForService.
	private static String n_password;
	// Nickname for the pending write; uiCharacteristicForService pads it in place with '#'.
	private static String t_nickname;
	// Hex text of the row number chosen for deletion, for example "03", which is turned into bytes
	// for PW_DELETE.
	private static String num_deleted;

	// Number of PW_READ replies still expected. It is set from the PW_NUM reply and lowered by one
	// per reply, and the list is built when it reaches zero.
	private static int num_pw = 0;

	private ListView 		listView;
	private String 			mDeviceName;
	// Scratch hex string shared by uiDeviceFound and the PW_NUM reply handler.
	private String 			mAsciiValue = "";
	private TextView 		tv_connection;
	private ImageButton 	ib_add_device;
	// Starts at Num, so the first characteristic list after connecting reads the password count.
	private PasswordStatus status = PasswordStatus.Num;

	// Row layout of the last delete button pressed.
	private RelativeLayout rl;
	// Hidden once the device connects.
	private RelativeLayout rl_temp;
	// Empty-list placeholder, shown when the lock reports zero passwords and hidden again after a
	// successful add.
	private RelativeLayout rl_temp2;

	// The add dialog opens only while fewer than this many passwords are listed; at five, a notice
	// is shown instead.
	public static final int PASSWORD_LIMIT = 5;

	private boolean scanned = false;

	// Current frame of the scan animation, from 0 to 3.
	private static int scan_img_num = 0;

	// Static, so onResume can cancel the previous timer before scheduling a new one.
	private static Timer timer;
	private ImageView iv_scan;

	// Dismissed in onPause and onDestroy when it is set.
	ProgressDialog pd;

	// Filled by PW_READ replies. It is replaced with a new empty list after each successful write,
	// so the re-read does not append to old entries.
	private ArrayList<Password> pw_list = new ArrayList<Password>();

	private static final int ENABLE_BT_REQUEST_ID = 1;
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID   = "BLE_DEVICE_ID";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public static final String EXTRAS_WARNING 		= "WARNING";

	private String fragment_name;
	private String activity_from;

	public enum ListType {
		GATT_SERVICES,
		GATT_CHARACTERISTICS,
		GATT_CHARACTERISTIC_DETAILS
	};


	public ListView getListView() {
		return listView;
	}

	// Turns each pair of hex digits into one byte, for example "03" gives {0x03} and "FF" gives
	// 255 cast to -1. The length is halved, so a trailing odd character is dropped, and a non-hex
	// pair makes Long.decode throw NumberFormatException.
	public byte[] parseHexStringToBytes(final String hex) {
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) (Long.decode("0x" + hex.substring(2 * i, 2 * i + 2))).longValue();
		}
		return bts;
	}


	// Bound to a row's delete button. It walks up from the button to the row layout, finds the
	// LinearLayout tagged "rootLL1" and takes the text of its second child, which is the number
	// column, so nothing is sent until the user confirms.
	public void deletePassword(View v){

		LinearLayout vwParentRow = (LinearLayout) v.getParent();
		rl = (RelativeLayout) vwParentRow.getParent();
		LinearLayout ll = (LinearLayout) rl.findViewWithTag("rootLL1");
		TextView tv_num = (TextView) ll.getChildAt(1);
		num_deleted = tv_num.getText().toString();

		Log.e("Test status", "Status: " + status);

		String title = "删除密码";
		String message = "确定要删除密码吗?";

		AlertDialog ad = new AlertDialog.Builder(this, R.style.PDTheme)
		.setTitle(title)
		.setMessage(message)
		.setIcon(R.drawable.ic_dialog_alert)
		.setPositiveButton
		(R.string.positive, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// On confirm, status becomes Deleting before the characteristics are requested, so
				// uiCharacteristicForService writes PW_DELETE instead of reading.
				for (final BluetoothGattService gattService : mBleWrapper.getCachedServices()) {
					final String serviceName = BleNamesResolver.resolveServiceName(gattService.getUuid().toString().toLowerCase(Locale.getDefault()));
					Log.e("Service UUID---", gattService.getUuid().toString());

					if (serviceName.equals("Password")) {
						status = PasswordStatus.Deleting;
						mBleWrapper.getCharacteristicsForService(gattService);
					}
				}
			}
		})
		.setNegativeButton(R.string.negative, null).show();

		// Looks up the platform title divider by name; it is recolored only when such a view is
		// found.
		int dividerId = ad.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = ad.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(this.getResources().getColor(R.color.theme));
	}


	// Opens the add dialog only while fewer than PASSWORD_LIMIT passwords are listed.
	public void onAddPasswordClicked(View v){

		if(pw_list.size() < PASSWORD_LIMIT){

			final Dialog dialog = new Dialog(this, R.style.DTheme);
			dialog.setContentView(R.layout.prompt_device_pw);
			dialog.setTitle("设置新密码");

			// Prefills the nickname from the "nickname" preference, with the cursor placed at its
			// end.
			SharedPreferences myprefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
			String nickname = myprefs.getString("nickname", "");


			final EditText textNickname = (EditText) dialog.findViewById(R.id.editTextNickname);
			final EditText textPassword = (EditText) dialog.findViewById(R.id.editTextPassword);

			textNickname.setText(nickname);
			textNickname.setSelection((nickname.length()));

			Button dialogButtonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);


			dialogButtonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The UTF-8 byte length is checked against the 12-byte field written to the
					// lock: 12 ASCII letters or 4 Chinese characters at 3 bytes each. If encoding
					// throws, the length stays 0.
					int nickname_byte_len = 0;
					try {
						nickname_byte_len = textNickname.getText().toString().getBytes("UTF-8").length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Checks run in order (empty, longer than 12 bytes, non-digits, then length
					// exactly 6); only the first failure shows a toast, and the dialog stays open.
					if(textNickname.getText().toString().equals("")){
						Toast.makeText(PasswordActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
					}

					else if(nickname_byte_len > 12){
						Toast.makeText(PasswordActivity.this, "昵称最多位4位汉字或12位字母", Toast.LENGTH_SHORT).show();
					}

					else if(!isNumeric(textPassword.getText().toString())){
						Toast.makeText(PasswordActivity.this, "密码只包含数字", Toast.LENGTH_SHORT).show();
					}
					else{
						if(textPassword.getText().toString().length() == 6){

							// Parked in static fields because the actual write happens later, once
							// the characteristic list arrives.
							t_nickname = textNickname.getText().toString();
							n_password = textPassword.getText().toString();

							// Writing is set before the request. If no cached service resolves to
							// "Password", nothing is sent, but the dialog still closes.
							for (final BluetoothGattService gattService : mBleWrapper.getCachedServices()) {
								final String serviceName = BleNamesResolver.resolveServiceName(gattService.getUuid().toString().toLowerCase(Locale.getDefault()));
								Log.e("Service UUID---", gattService.getUuid().toString());
								if (serviceName.equals("Password")) {
									status = PasswordStatus.Writing;
									mBleWrapper.getCharacteristicsForService(gattService);
								}
							}

							dialog.dismiss();
						}
						else{
							Toast.makeText(PasswordActivity.this, "密码长度为6位", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
			dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		}

		else{
			// At the limit, an informational dialog appears whose OK button does nothing.
			AlertDialog ad = new AlertDialog.Builder(PasswordActivity.this, R.style.PDTheme)
			.setTitle("提示")
			.setMessage("密码最多保存"+ PASSWORD_LIMIT + "个")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton
			(R.string.positive, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{

				}
			})
			.setCancelable(false).show();

			int dividerId = ad.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);
			View divider = ad.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(this.getResources().getColor(R.color.theme));
		}
	}

	@Override
	protected void onDestroy() {
		if(pd != null){
			pd.dismiss();
		}
		super.onDestroy();
	}

	// Layout back control: disconnects and closes BLE, then returns to DeviceManageActivity. Name
	// and id are passed only when a name came in; the fragment name is always passed. finish()
	// removes this screen from the stack.
	public void onBackPressed(View view) {

		mBleWrapper.diconnect();
		mBleWrapper.close();
		Intent intent = new Intent(PasswordActivity.this, DeviceManageActivity.class);

		if(mDeviceName != null){
			intent.putExtra(PasswordActivity.EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(PasswordActivity.EXTRAS_DEVICE_ID, mDeviceId);
		}

		intent.putExtra(PasswordActivity.EXTRAS_FRAGMENT_NAME, fragment_name);

		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		final ActionBar actionBar = getActionBar();
		actionBar.hide();

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);

		ib_add_device = (ImageButton) findViewById(R.id.ib_add_device);
		// Stays disabled until uiDeviceConnected enables it.
		ib_add_device.setClickable(false);

		listView = (ListView) findViewById(R.id.listview_password);

		tv_connection = (TextView) findViewById(R.id.tv_connection);

		if (mBleWrapper == null)
			mBleWrapper = new BleWrapper(this,  this);

		// Closes the screen when the BLE wrapper cannot initialize.
		if (mBleWrapper.initialize() == false) {
			finish();
		}

		// making sure that BT is turned on
		if (mBleWrapper.isBtEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}


		rl_temp = (RelativeLayout) findViewById(R.id.rl_temp);
		rl_temp2 = (RelativeLayout) findViewById(R.id.rl_temp2);
		iv_scan =  (ImageView) findViewById(R.id.iv_scan);

	}

	// True when the string is one or more digits (each one is parsed on its own); an empty string,
	// a point or a sign gives false.
	public static boolean isNumeric(String str)
	{
		return str.matches("[0-9]+");
	}

	@Override
	protected void onResume() {
		// Checks Bluetooth and initializes again on every resume, then scans, so returning to the
		// screen searches for the lock again.
		super.onResume();

		// making sure that BT is turned on
		if (mBleWrapper.isBtEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}

		if (mBleWrapper.initialize() == false) {
			finish();
		}
		mBleWrapper.startScanning();

		if(timer != null){
			timer.cancel();
		}

		timer = new Timer();
		// Animates the scan icon every 500 ms. The task runs off the UI thread, so it only posts
		// to scanAnimationHandler.
		timer.scheduleAtFixedRate(new ScanAnimationTimerTask(), 0, 500);

	}

	// Stops RSSI monitoring and scanning, so no scan results arrive while the screen is paused.
	@Override protected void onPause() {
		super.onPause();
		mBleWrapper.stopMonitoringRssiValue();
		mBleWrapper.stopScanning();
		// The scan animation stops here and onResume starts it again.
		if(timer != null){
			timer.cancel();
		}

		if(pd != null){
			pd.dismiss();
		}
	}



	// Unlike the view variant, the default back handling runs first and BLE is torn down
	// afterwards, with no navigation intent.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mBleWrapper.stopMonitoringRssiValue();
		mBleWrapper.stopScanning();
		mBleWrapper.diconnect();
		mBleWrapper.close();
	}

	// Runs on the Timer thread and only posts an empty message; the image change happens in
	// scanAnimationHandler.
	private class ScanAnimationTimerTask extends TimerTask {
		public ScanAnimationTimerTask() {

		}

		public void run() {
			scanAnimationHandler.sendEmptyMessage(0);

		}
	}

	// Built while the activity is constructed on the main thread, so handleMessage runs there.
	// Each message advances the frame 1, 2, 3, 0; for example, 3 is incremented to 4, reset to 0,
	// and scan_device0 is shown.
	private final Handler scanAnimationHandler = new Handler() {
		@Override public void handleMessage(Message msg) {

			scan_img_num += 1;
			if(scan_img_num == 4){
				scan_img_num = 0;
			}

			switch(scan_img_num){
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


	// UI callbacks
	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {

		// Receives scan results. The record is hex-encoded at two characters per byte, so
		// characters 14 to 17 are bytes 7 and 8, and an advertisement whose bytes 7 and 8 are 0x10
		// 0xFF is skipped.
		Log.e("Test", "The device name: " + device.getName());

		if (record != null && record.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(record.length);
			for(byte byteChar : record)
				stringBuilder.append(String.format("%02X", byteChar));
			mAsciiValue = stringBuilder.toString();
		} else {
			mAsciiValue = "";
		}

		Log.e("PasswordActivity: Advertising data test", mAsciiValue);

		String onoff_command = "";

		if(mAsciiValue.length() >= 18){
			onoff_command = mAsciiValue.substring(14, 18);
		}

		// Opened for each scan result and closed at the end.
		DatabaseImp db = new DatabaseImp(this);
		db.open();

		if (mDeviceId.equals(device.getName()) && device.getName() != null && device.getName().substring(0, 5).equals("Slock") && !onoff_command.equals("10FF")) {


			// A known device is connected with status reset to Num; an unknown one sends the user
			// back with the "not_paired" warning.
			if(db.deviceExist(device.getName())){
				// Scanning stops before connecting, so later results do not start another connect.
				mBleWrapper.stopScanning();

				mBleWrapper.connect(device.getAddress());
				status = PasswordStatus.Num;
				Log.i("PasswordActivity", "status PasswordStatus.Reading");
			}

			else{
				mBleWrapper.diconnect();
				mBleWrapper.close();

				Intent intent = new Intent(PasswordActivity.this, DeviceManageActivity.class);

				intent.putExtra(PasswordActivity.EXTRAS_FRAGMENT_NAME, fragment_name);
				intent.putExtra(PasswordActivity.EXTRAS_WARNING, "not_paired");
				startActivity(intent);
				finish();
			}
		}

		db.close();
	}

	// Enables adding and hides rl_temp once the link is up.
	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_connection.setText("已连接");
				ib_add_device.setClickable(true);
				rl_temp.setVisibility(View.GONE);
			}
		});
	}

	// Any disconnect leaves this screen for DeviceManageActivity, with the same extras as the back
	// control.
	@Override
	public void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_connection.setText("未连接");
				ib_add_device.setClickable(false);

				Intent intent = new Intent(PasswordActivity.this, DeviceManageActivity.class);

				if(mDeviceName != null){
					intent.putExtra(PasswordActivity.EXTRAS_DEVICE_NAME, mDeviceName);
					intent.putExtra(PasswordActivity.EXTRAS_DEVICE_ID, mDeviceId);
				}

				intent.putExtra(PasswordActivity.EXTRAS_FRAGMENT_NAME, fragment_name);

				startActivity(intent);
				finish();
			}
		});
	}

	// RSSI updates are ignored.
	@Override
	public void uiNewRssiAvailable(final BluetoothGatt gatt, final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	// Iterates the wrapper's cached services rather than the services argument. It requests
	// characteristics of each one resolving to "Password", which in the Num state leads to the
	// PW_NUM read.
	@Override
	public void uiAvailableServices(final BluetoothGatt gatt,final  BluetoothDevice device, final List<BluetoothGattService> services) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (final BluetoothGattService gattService : mBleWrapper.getCachedServices()) {
					final String serviceName = BleNamesResolver.resolveServiceName(gattService.getUuid().toString().toLowerCase(Locale.getDefault()));

					Log.e("Service UUID---", gattService.getUuid().toString());

					if (serviceName.equals("Password")) {
						mBleWrapper.getCharacteristicsForService(gattService);
					}
				}
			}
		});
	}

	// Acts only on the characteristic matching the current state: Num reads PW_NUM, Reading reads
	// PW_READ, Writing writes PW_WRITE and Deleting writes PW_DELETE. Every other characteristic
	// is skipped.
	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) 
	{

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (final BluetoothGattCharacteristic ch : chars) {

					Log.e("Characteristic UUID:", ch.getUuid().toString());

					if(status == PasswordStatus.Num && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_NUM)){
						mBleWrapper.requestCharacteristicValue(ch);
						Log.i("PasswordActivity", "mBleWrapper.requestCharacteristicValue" );

					}

					if(status == PasswordStatus.Reading && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_READ)){
						mBleWrapper.requestCharacteristicValue(ch);
					}

					if(status == PasswordStatus.Writing && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_WRITE)){
						Log.i("PasswordActivity", "Nickname: " + t_nickname );
						byte[] name = null;
						try {
							name = t_nickname.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						// pad the nickname with '#' up to 12 bytes
						int len = 12 - name.length;
						// Example: "ab张" is 5 UTF-8 bytes, so 7 '#' are appended to make 12; a
						// 12-byte name gets none.
						for(int i=0; i<len; i++){
							t_nickname = t_nickname.concat("#");
						}


						try {
							name = t_nickname.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						// Each digit becomes its numeric value, not its ASCII code: "123456" gives
						// {1,2,3,4,5,6}.
						byte[] pw = new byte[n_password.length()];

						for(int i=0; i<n_password.length(); i++){
							pw[i] = Integer.valueOf(Integer.parseInt(n_password.charAt(i)+"")).byteValue();
						}


						Log.i("PasswordActivity", "Length of name: " + name.length + ", length of pw: " + pw.length);

						// Payload is the 12-byte padded nickname followed by the 6 digit bytes, 18
						// bytes in all.
						byte[] data = new byte[name.length+pw.length];



						System.arraycopy(name, 0, data, 0, name.length);
						System.arraycopy(pw, 0, data, name.length, pw.length);


						mBleWrapper.writeDataToCharacteristic(ch, data);

						Log.e("Test send feed", "Send feedback");
					}

					if(status == PasswordStatus.Deleting && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_DELETE)){
						// Turns the row number back into the byte it came from, for example "03"
						// gives {0x03}.
						byte[] b_num_deleted = parseHexStringToBytes(num_deleted);
						Log.i("PasswordActivity", "num_deleted: " + num_deleted );

						mBleWrapper.writeDataToCharacteristic(ch, b_num_deleted);
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic,
			final String strValue,
			final int intValue,
			final byte[] rawValue,
			final String timestamp) 
	{
		// Both blocks also test the UUID, so when the Num block switches to Reading, the Reading
		// block in the same run skips this PW_NUM value.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if(status == PasswordStatus.Num){
					if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_NUM)){

						if (rawValue != null && rawValue.length > 0) {
							final StringBuilder stringBuilder = new StringBuilder(rawValue.length);
							for(byte byteChar : rawValue)
								stringBuilder.append(String.format("%02X", byteChar));
							mAsciiValue = stringBuilder.toString();
						} else {
							mAsciiValue = "";
						}

						Log.i("PasswordActivity", "The value: " + mAsciiValue );

						// The reply is read as a big-endian hex number, for example {0x03} gives
						// "03" and then 3.
						num_pw = (int) Long.parseLong(mAsciiValue, 16);

						// With no stored passwords the placeholder is shown, the old list is
						// cleared and no PW_READ is requested.
						if(num_pw == 0){
							rl_temp2.setVisibility(View.VISIBLE);
							listView.setAdapter(null);
						}
						else{
							// With a nonzero count, the same service's characteristics are fetched
							// again so uiCharacteristicForService issues the first PW_READ.
							status = PasswordStatus.Reading;

							mBleWrapper.getCharacteristicsForService(service);
						}

					}
				}

				if(status == PasswordStatus.Reading){
					if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.PW_READ)){

						String num = "";
						String name = "";

						// first byte is the password number, the rest is the '#'-padded nickname
						if (rawValue != null && rawValue.length > 0) {
							// Example: {0x02,'a','b','#',...} gives num "02" and name "ab". The
							// '#' is removed anywhere, even inside the nickname, and the bytes are
							// decoded with the platform default charset.
							final StringBuilder stringBuilder = new StringBuilder(1);
							final byte[] bytes2 = new byte[rawValue.length-1];
							int i = 0;
							for(byte byteChar : rawValue){
								if(i == 0){
									stringBuilder.append(String.format("%02X", byteChar));
								}
								else{
									bytes2[i-1] = byteChar;
								}

								i += 1;
							}
							num = stringBuilder.toString();
							name = new String(bytes2).replace("#", "");

						} else {
							mAsciiValue = "";
						}

						Log.i("PasswordActivity", "The num: " + num + ", name: " + name);

						// An empty reply still adds an entry with an empty name and number and
						// counts down.
						Password p = new Password(name, num);
						pw_list.add(p);
						num_pw -= 1;

						// On the last expected reply the list is shown; otherwise PW_READ is read
						// again for the next password.
						if(num_pw == 0){

							// Each row maps "name" to textView1 and "num" to textView2;
							// deletePassword later reads that number back from the row.
							String[] names =  new String[pw_list.size()];
							ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> pw;

							for(int i = 0; i < names.length; i++)
							{
								pw = new HashMap<String, String>();
								pw.put("name", pw_list.get(i).getNickname()); 
								pw.put("num", pw_list.get(i).getNum());
								list.add(pw);
							}

							//Keys used in Hashmap
							String[] from = {"name", "num"};

							//Ids of views in each row
							int[] to = {R.id.textView1, R.id.textView2};

							//Instantiating an adapter to store each items
							//R.layout.custom_row_password defines the layout of each item
							PasswordAdapter adapter = new PasswordAdapter(PasswordActivity.this, list, R.layout.custom_row_password, from, to);
							listView.setAdapter(adapter);


							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								// Row taps do nothing.
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

								}
							});
						}

						else{
							mBleWrapper.requestCharacteristicValue(characteristic);
						}
					}
				}
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch,
			final String description) 
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// After a successful add, the list is cleared, status goes back to Num and the
				// written service's characteristics are fetched, so the whole list is read again
				// from the lock.
				if(status == PasswordStatus.Writing){
					Toast.makeText(getApplicationContext(), "密码设置成功", Toast.LENGTH_SHORT).show();

					pw_list = new ArrayList<Password>();

					status = PasswordStatus.Num;
					// The placeholder is hidden only after an add, since the lock now holds at
					// least one password.
					rl_temp2.setVisibility(View.GONE);
					mBleWrapper.getCharacteristicsForService(service);
				}
				else if(status == PasswordStatus.Deleting){
					Toast.makeText(getApplicationContext(), "密码删除成功", Toast.LENGTH_SHORT).show();

					pw_list = new ArrayList<Password>();

					status = PasswordStatus.Num;
					mBleWrapper.getCharacteristicsForService(service);
				}
			}
		});    
	}


	@Override
	public void uiFailedWrite(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch,
			final String description) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A failed write only shows a toast; status stays at Writing or Deleting.
				if(status == PasswordStatus.Writing){
					Toast.makeText(getApplicationContext(), "设置密码失败", Toast.LENGTH_SHORT).show();
				}
				else if(status == PasswordStatus.Deleting){
					Toast.makeText(getApplicationContext(), "删除密码失败", Toast.LENGTH_SHORT).show();
				}
			}
		});    
	}

	@Override
	public void uiGotNotification(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final BluetoothGattService service,
			final BluetoothGattCharacteristic ch)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Notifications are only logged.
				Log.e("Notification", "Ok, I am here");
			}
		});
	}
}
