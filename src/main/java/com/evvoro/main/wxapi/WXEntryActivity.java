package com.evvoro.main.wxapi;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.example.ble.BleDefinedUUIDs;
import com.example.ble.BleNamesResolver;
import com.example.ble.BleWrapper;
import com.example.ble.BleWrapperUiCallbacks;
import com.example.db.DatabaseImp;
import com.example.model.Password_Temp;
import com.example.setting.PasswordAdapter;
import com.example.util.BaseActivity;
import com.example.util.PasswordStatus;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 临时密码：门锁生成的随机密码，保存在本地，分享给访客后记为已用
 */
@SuppressLint("NewApi")
public class WXEntryActivity extends BaseActivity implements BleWrapperUiCallbacks {

	private static final String TAG = "WXEntryActivity";
	private static final int ENABLE_BT_REQUEST_ID = 1;
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";

	private BleWrapper mBleWrapper = null;
	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private ListView listView;
	private Button bt_temp_pw_add;
	private Button bt_temp_pw_sync;
	private PasswordStatus status = PasswordStatus.Random_Num;
	private int num_random = 0;
	private LinkedList<Password_Temp> passwords = new LinkedList<Password_Temp>();
	private ArrayList<Password_Temp> random_list = new ArrayList<Password_Temp>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_temp);
		getActionBar().hide();

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);

		listView = (ListView) findViewById(R.id.listview_temp_password);
		bt_temp_pw_add = (Button) findViewById(R.id.bt_temp_pw_add);
		bt_temp_pw_sync = (Button) findViewById(R.id.bt_temp_pw_sync);
		// 连接门锁之前不能生成或同步
		bt_temp_pw_add.setEnabled(false);
		bt_temp_pw_sync.setEnabled(false);

		bt_temp_pw_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestRandom(PasswordStatus.Generating_Random);
			}
		});
		bt_temp_pw_sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestRandom(PasswordStatus.Random_Num);
			}
		});

		// 分享临时密码，并记为已用
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Password_Temp p = passwords.get(position);
				OnekeyShare oks = new OnekeyShare();
				oks.setText("门锁" + mDeviceName + "的临时密码：" + p.getPassword());
				oks.show(WXEntryActivity.this);

				DatabaseImp db = new DatabaseImp(WXEntryActivity.this);
				db.open();
				db.updatePasswordUsed(p.getId(), 1);
				db.close();
				showPasswords();
			}
		});

		mBleWrapper = new BleWrapper(this, this);
		if (mBleWrapper.initialize() == false) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showPasswords();

		// making sure that BT is turned on
		if (mBleWrapper.isBtEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
		}
		mBleWrapper.startScanning();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBleWrapper.stopScanning();
	}

	private void showPasswords() {
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		passwords = db.getPasswordsTemp(mDeviceId);
		db.close();

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (Password_Temp p : passwords) {
			HashMap<String, String> pw = new HashMap<String, String>();
			pw.put("password", p.getPassword());
			pw.put("id", p.getId());
			list.add(pw);
		}
		PasswordAdapter adapter = new PasswordAdapter(this, list, R.layout.custom_row_temp_password,
				new String[] {"password", "id"}, new int[] {R.id.textView1, R.id.textView2});
		listView.setAdapter(adapter);
	}

	// status 决定 uiCharacteristicForService 写生成命令还是读随机密码数量
	private void requestRandom(PasswordStatus s) {
		for (final BluetoothGattService gattService : mBleWrapper.getCachedServices()) {
			final String serviceName = BleNamesResolver.resolveServiceName(gattService.getUuid().toString().toLowerCase(Locale.getDefault()));
			if (serviceName.equals("Password")) {
				status = s;
				mBleWrapper.getCharacteristicsForService(gattService);
			}
		}
	}

	// 门锁读到的随机密码替换本地保存的，已用标记保留
	private void saveRandom() {
		DatabaseImp db = new DatabaseImp(this);
		db.open();
		db.updatePasswordTemp(mDeviceId, random_list);
		db.close();
		showPasswords();
	}

	public void onBackPressed(View v) {
		mBleWrapper.stopScanning();
		mBleWrapper.diconnect();
		mBleWrapper.close();

		try {
			Intent intent = new Intent(WXEntryActivity.this, Class.forName(activity_from));
			intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi, final byte[] record) {
		final StringBuilder stringBuilder = new StringBuilder();
		if (record != null) {
			for (byte byteChar : record)
				stringBuilder.append(String.format("%02X", byteChar));
		}
		String onoff_command = "";
		if (stringBuilder.length() >= 18) {
			onoff_command = stringBuilder.substring(14, 18);
		}
		// 只连接本设备，且门锁不在开门模式
		if (device.getName() != null && device.getName().equals(mDeviceId) && !onoff_command.equals("10FF")) {
			mBleWrapper.stopScanning();
			mBleWrapper.connect(device.getAddress());
		}
	}

	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt, final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bt_temp_pw_add.setEnabled(true);
				bt_temp_pw_sync.setEnabled(true);
			}
		});
	}

	@Override
	public void uiDeviceDisconnected(final BluetoothGatt gatt, final BluetoothDevice device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bt_temp_pw_add.setEnabled(false);
				bt_temp_pw_sync.setEnabled(false);
			}
		});
	}

	@Override
	public void uiAvailableServices(final BluetoothGatt gatt, final BluetoothDevice device, final List<BluetoothGattService> services) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 连接后先同步门锁的随机密码
				requestRandom(PasswordStatus.Random_Num);
			}
		});
	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the status this request was made for: a read may answer at once and move status on
				final PasswordStatus s = status;
				for (final BluetoothGattCharacteristic ch : chars) {
					if (s == PasswordStatus.Generating_Random && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.RANDOM_GENERATE)) {
						mBleWrapper.writeDataToCharacteristic(ch, new byte[] {0x01});
					}
					if (s == PasswordStatus.Random_Num && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.RANDOM_NUM)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}
					if (s == PasswordStatus.Reading_Random && ch.getUuid().equals(BleDefinedUUIDs.Characteristic.RANDOM_READ)) {
						mBleWrapper.requestCharacteristicValue(ch);
					}
				}
			}
		});
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void uiNewValueForCharacteristic(final BluetoothGatt gatt, final BluetoothDevice device,
			final BluetoothGattService service, final BluetoothGattCharacteristic characteristic,
			final String strValue, final int intValue, final byte[] rawValue, final String timestamp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == PasswordStatus.Random_Num && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.RANDOM_NUM)) {
					num_random = rawValue[0] & 0xFF;
					random_list = new ArrayList<Password_Temp>();
					if (num_random == 0) {
						saveRandom();
					} else {
						status = PasswordStatus.Reading_Random;
						mBleWrapper.getCharacteristicsForService(service);
					}
				}
				else if (status == PasswordStatus.Reading_Random && characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.RANDOM_READ)) {
					// first byte is the lock's number for the password, then 6 digit values
					String id = mDeviceId + "_" + String.format("%02X", rawValue[0]);
					String password = "";
					for (int i = 1; i < rawValue.length; i++) {
						password += rawValue[i];
					}
					int used = 0;
					for (Password_Temp p : passwords) {
						if (p.getId().equals(id))
							used = p.getUsed();
					}
					Log.i(TAG, "random password " + id + ": " + password);
					random_list.add(new Password_Temp(id, password, mDeviceId, used));

					num_random -= 1;
					if (num_random == 0) {
						saveRandom();
					} else {
						mBleWrapper.requestCharacteristicValue(characteristic);
					}
				}
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == PasswordStatus.Generating_Random) {
					Toast.makeText(getApplicationContext(), "临时密码已生成", Toast.LENGTH_SHORT).show();
					status = PasswordStatus.Random_Num;
					mBleWrapper.getCharacteristicsForService(service);
				}
			}
		});
	}

	@Override
	public void uiFailedWrite(final BluetoothGatt gatt, final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == PasswordStatus.Generating_Random) {
					Toast.makeText(getApplicationContext(), "生成临时密码失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {
	}
}
