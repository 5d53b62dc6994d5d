// Stand-in for BluetoothLeService of TI's BLE sample code (not available here): a bound service over
// Android's BluetoothGatt with the members FwUpdateActivity calls; GATT events go out as the
// ti.android.ble.common.* broadcasts FwUpdateActivity listens for.
package ti.android.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";
	private static final String PREFIX = "ti.android.ble.common.";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Static, so every instance of this service and getBtGatt share one connection; close clears
	 * it for all of them.
	 */
	private static BluetoothGatt mBluetoothGatt = null;
	private String mBluetoothDeviceAddress;
	private volatile boolean mBusy = false;
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "onConnectionStateChange: " + newState + ", status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED", status, null, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED", status, null, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", status, null, null);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
			mBusy = false;
			broadcastUpdate("ACTION_DATA_READ", status, c, value);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			onCharacteristicRead(gatt, c, c.getValue(), status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			mBusy = false;
			broadcastUpdate("ACTION_DATA_WRITE", status, c, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
			broadcastUpdate("ACTION_DATA_NOTIFY", BluetoothGatt.GATT_SUCCESS, c, value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			onCharacteristicChanged(gatt, c, c.getValue());
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}
	};

	private void broadcastUpdate(String action, int status, BluetoothGattCharacteristic c, byte[] value) {
		final Intent intent = new Intent(PREFIX + action);
		intent.putExtra(PREFIX + "EXTRA_STATUS", status);
		if (c != null) {
			intent.putExtra(PREFIX + "EXTRA_UUID", c.getUuid().toString());
			intent.putExtra(PREFIX + "EXTRA_DATA", value);
		}
		sendBroadcast(intent);
	}

	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBtAdapter = mBluetoothManager.getAdapter();
		return mBtAdapter != null;
	}

	public int numConnectedDevices() {
		return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
	}

	public boolean connect(String address) {
		if (mBtAdapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
			return mBluetoothGatt.connect();
		}
		mBluetoothGatt = mBtAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallbacks);
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * The address argument is ignored in this stub: the one shared connection is dropped, whatever
	 * device it reaches.
	 */
	public void disconnect(String address) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mBusy = false;
	}

	public static BluetoothGatt getBtGatt() {
		return mBluetoothGatt;
	}

	public int getNumServices() {
		return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt.getServices();
	}

	private boolean checkGatt() {
		if (mBluetoothGatt == null || mBusy) {
			Log.w(TAG, "BluetoothGatt not ready or busy");
			return false;
		}
		return true;
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic c) {
		if (!checkGatt()) {
			return false;
		}
		mBusy = true;
		boolean ok = mBluetoothGatt.readCharacteristic(c);
		if (!ok) {
			mBusy = false;
		}
		return ok;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte[] v) {
		c.setValue(v);
		return writeCharacteristic(c);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c, byte v) {
		return writeCharacteristic(c, new byte[] { v });
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		if (!checkGatt()) {
			return false;
		}
		mBusy = true;
		boolean ok = mBluetoothGatt.writeCharacteristic(c);
		if (!ok) {
			mBusy = false;
		}
		return ok;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		if (!checkGatt() || !mBluetoothGatt.setCharacteristicNotification(c, enable)) {
			return false;
		}
		BluetoothGattDescriptor clientConfig = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (clientConfig == null) {
			return true;
		}
		clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mBusy = true;
		boolean ok = mBluetoothGatt.writeDescriptor(clientConfig);
		if (!ok) {
			mBusy = false;
		}
		return ok;
	}

	/**
	 * Polls every 10 ms: waitIdle(100) makes at most nine checks, returning true once mBusy is
	 * clear and false when the steps run out.
	 */
	public boolean waitIdle(int timeout) {
		timeout /= 10;
		while (--timeout > 0) {
			if (!mBusy) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return timeout > 0;
	}
}
