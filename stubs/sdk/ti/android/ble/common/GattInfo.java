// Stand-in for GattInfo of TI's BLE sample code (not available here): only the OAD service UUID
// that FwUpdateActivity looks for, TI's standard OAD service.
package ti.android.ble.common;

import java.util.UUID;

public class GattInfo {
	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
}
