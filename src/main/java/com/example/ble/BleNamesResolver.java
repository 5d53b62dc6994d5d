package com.example.ble;

import ti.android.ble.common.GattInfo;

/**
 * Names the lock's services. Callers compare the name, so unknown services get a name too.
 */
public class BleNamesResolver {

	public static String resolveServiceName(final String uuid) {
		if (BleDefinedUUIDs.Service.Slock.toString().equalsIgnoreCase(uuid))
			return "Slock";
		if (BleDefinedUUIDs.Service.PASSWORD.toString().equalsIgnoreCase(uuid))
			return "Password";
		if (GattInfo.OAD_SERVICE_UUID.toString().equalsIgnoreCase(uuid))
			return "OAD_SERVICE";
		return "Unknown Service";
	}
}
