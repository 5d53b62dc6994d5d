/*
 * Wraps an Activity to check whether Bluetooth is on and to ask the system to turn it on. The
 * enable request is started for a result with ENABLE_BT_REQUEST_ID, so the wrapped activity's
 * onActivityResult receives the answer.
 */
package com.example.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

public class BluetoothUtil {
	private static final int ENABLE_BT_REQUEST_ID = 1;//蓝牙初始化请求值
	Activity context;

	public BluetoothUtil(Activity context) {
		this.context = context;
	}
	//是否打开蓝牙
	public boolean isBtEnabled() {
		// Stays false when the device has no Bluetooth manager or adapter, so "unsupported" and
		// "off" look the same to callers.
		boolean isBtEnabled = false;
		final BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);//蓝牙管理器。
		if (bluetoothManager != null) {
			//Bluetooth（蓝牙）适配器。
			final BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
			if (btAdapter != null) {
				isBtEnabled = btAdapter.isEnabled();
			}
		}
		return isBtEnabled;
	}
	/**
	 * 启用蓝牙。
	 */
	public void enableBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		context.startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
	}
}
