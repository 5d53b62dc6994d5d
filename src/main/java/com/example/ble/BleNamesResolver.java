package com.example.ble;

/**
 * Names the lock's services. Callers compare the name, so unknown services get a name too.
 */
public class BleNamesResolver {

	public static String resolveServiceName(final String uuid) {
		if (BleDefinedUUIDs.Service.Slock.toString().equalsIgnoreCase(uuid))
			return "Slock";
		if (BleDefinedUUIDs.Service.PASSWORD.toString().equalsIgnoreCase(uuid))
			return "Password";
		if (BleDefinedUUIDs.Service.OAD.toString().equalsIgnoreCase(uuid))
			return "OAD_SERVICE";
		return "Unknown Service";
	}
}
