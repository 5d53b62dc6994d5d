package com.example.ble;

import java.util.UUID;

/**
 * The lock's GATT services and characteristics. Only the lock knows the real values; these are the
 * project's own choice (lock and password services) and the standard TI OAD value (firmware update).
 */
public class BleDefinedUUIDs {

	public static class Service {
		public static final UUID Slock = UUID.fromString("0000a000-534c-4f43-4b00-000000000000");
		public static final UUID PASSWORD = UUID.fromString("0000b000-534c-4f43-4b00-000000000000");
	}

	public static class Characteristic {
		// Slock service
		public static final UUID PAIRING = UUID.fromString("0000a001-534c-4f43-4b00-000000000000");
		public static final UUID KEY_RECEIVED = UUID.fromString("0000a002-534c-4f43-4b00-000000000000");
		public static final UUID KEY_ID = UUID.fromString("0000a003-534c-4f43-4b00-000000000000");
		public static final UUID BATTERY = UUID.fromString("0000a004-534c-4f43-4b00-000000000000");
		public static final UUID CATEGORY = UUID.fromString("0000a005-534c-4f43-4b00-000000000000");
		public static final UUID TOKEN = UUID.fromString("0000a006-534c-4f43-4b00-000000000000");
		public static final UUID ONOFF_COMMAND = UUID.fromString("0000a007-534c-4f43-4b00-000000000000");
		// Password service: keypad passwords (slot + nickname + 6 digits)
		public static final UUID PW_NUM = UUID.fromString("0000b001-534c-4f43-4b00-000000000000");
		public static final UUID PW_READ = UUID.fromString("0000b002-534c-4f43-4b00-000000000000");
		public static final UUID PW_WRITE = UUID.fromString("0000b003-534c-4f43-4b00-000000000000");
		public static final UUID PW_DELETE = UUID.fromString("0000b004-534c-4f43-4b00-000000000000");
		// Password service: random temporary passwords. Write {0x01} to RANDOM_GENERATE and the lock
		// makes a new 6-digit password; RANDOM_NUM reads their count {n}; each RANDOM_READ gives the
		// next one as [id] + 6 digit values (0..9), starting over after every RANDOM_NUM read.
		public static final UUID RANDOM_GENERATE = UUID.fromString("0000b005-534c-4f43-4b00-000000000000");
		public static final UUID RANDOM_NUM = UUID.fromString("0000b006-534c-4f43-4b00-000000000000");
		public static final UUID RANDOM_READ = UUID.fromString("0000b007-534c-4f43-4b00-000000000000");
		// OAD service (GattInfo.OAD_SERVICE_UUID): image identify (header)
		public static final UUID IDENTITY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	}
}
