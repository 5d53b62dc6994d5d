// Stand-in for the Bluetooth LE door lock, for tests: it answers the app
// through Robolectric's Bluetooth shadows. It is not the real lock: the service and characteristic UUIDs
// are the project's choice (com.example.ble.BleDefinedUUIDs), the OAD ones are TI's.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.example.ble.BleDefinedUUIDs.Characteristic;
import com.example.ble.BleDefinedUUIDs.Service;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import ti.android.ble.common.GattInfo;

/**
 * One lock: its name is its device id ("Slock..."). It advertises when the test says so (settings or
 * unlock mode), and on every connection exposes the Slock, Password and OAD services:
 * <ul>
 * <li>pairing: PAIRING reads 0x01 (settings key pressed), 0x02 (paired) or 0x00 (waiting, then
 * {@link #pressSetKey()} notifies 0x01); KEY_RECEIVED reads the 16-byte AES key; {0x03} written to
 * KEY_ID pairs it;</li>
 * <li>BATTERY 2 bytes big-endian, CATEGORY 1 byte (0x01, a lock), TOKEN 16 fresh bytes per
 * connection;</li>
 * <li>ONOFF_COMMAND takes 0x01 (unlock) or 0x02 (allow OAD) followed by AES/ECB(key, token); any
 * other write fails and opens nothing;</li>
 * <li>keypad passwords (at most 5, slots 1..5): PW_NUM {n}; PW_READ one [slot + nickname '#'-padded to
 * 12 bytes] per read, from the first again after each PW_NUM read; PW_WRITE nickname(12) + 6 digit
 * values; PW_DELETE {slot};</li>
 * <li>random temporary passwords: {0x01} to RANDOM_GENERATE makes one; RANDOM_NUM {n}; RANDOM_READ
 * [id + 6 digit values] per read, from the first again after each RANDOM_NUM read;</li>
 * <li>OAD (TI): any write to IDENTITY but a 12-byte header of the other image type notifies the
 * running image header [ver, len (LE, in 4-byte words), uid]; a header of the other type is taken and
 * IMAGE blocks [index LE + 16 bytes] fill the new image.</li>
 * </ul>
 * Reads and writes answer at once (the shadows call back synchronously); the connection and
 * notifications are posted to the main looper, as a real lock sends them later.
 */
public final class FakeSlock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int WNR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
	private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	public final String name;
	public final String address;
	/** The AES key the lock hands over when paired. */
	public byte[] key = new byte[16];
	public boolean paired;
	/** What PAIRING reads while not paired: 0x01 settings key pressed, 0x00 waiting for it. */
	public byte pairingValue = 0x01;
	public int battery = 500;
	/** Running image header: ver (bit 0 = image B), len in 4-byte words, uid. */
	public short imgVer = 0x0004;
	public short imgLen = 0x0010;
	public byte[] imgUid = { 'A', 'A', 'A', 'A' };

	private final SecureRandom random = new SecureRandom();
	private final TreeMap<Integer, byte[]> passwords = new TreeMap<>();
	private final List<byte[]> randomPasswords = new ArrayList<>();
	private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
	private final Set<UUID> notifying = new HashSet<>();
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private byte[] token;
	private int pwCursor, randomCursor;
	private int unlockCount, blocksReceived, blocksExpected;
	private byte[] newHeader, image;

	public FakeSlock(String name, String address) {
		this.name = name;
		this.address = address;
		random.nextBytes(key);
	}

	/** Makes the lock known to Robolectric's adapter under its address and name. */
	public FakeSlock install() {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		return this;
	}

	/** One advert to every running LE scan: settings mode, or unlock mode (record bytes 7-8 = 10 FF). */
	public void advertise(boolean unlockMode, int rssi) {
		advertise(new byte[] { 0x02, 0x01, 0x06, 0x07, (byte) 0xFF, 0x00, 0x00,
				(byte) (unlockMode ? 0x10 : 0x00), (byte) (unlockMode ? 0xFF : 0x00), 0x00, 0x00 }, rssi);
	}

	public void advertise(byte[] record, int rssi) {
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, rssi, record);
		}
	}

	/** The user presses the settings key: a waiting lock notifies PAIRING = 0x01. */
	public synchronized void pressSetKey() {
		pairingValue = 0x01;
		set(Characteristic.PAIRING, new byte[] { 0x01 });
		notifyValue(Characteristic.PAIRING, new byte[] { 0x01 });
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	public String keyHex() {
		return hex(key);
	}

	public synchronized int unlockCount() {
		return unlockCount;
	}

	public synchronized int blocksReceived() {
		return blocksReceived;
	}

	/** The image received over OAD so far (null before a header was taken). */
	public synchronized byte[] image() {
		return image == null ? null : image.clone();
	}

	/** Keypad passwords: slot to nickname. */
	public synchronized Map<Integer, String> passwords() {
		Map<Integer, String> m = new LinkedHashMap<>();
		for (Map.Entry<Integer, byte[]> e : passwords.entrySet())
			m.put(e.getKey(), new String(e.getValue(), 0, 12, StandardCharsets.UTF_8).replace("#", ""));
		return m;
	}

	/** The six digits of a keypad password, e.g. "123456". */
	public synchronized String passwordDigits(int slot) {
		return digits(passwords.get(slot), 12);
	}

	/** Stores a keypad password as if added through PW_WRITE; returns its slot. */
	public synchronized int addPassword(String nickname, String digits) {
		byte[] w = Arrays.copyOf(nickname.getBytes(StandardCharsets.UTF_8), 18);
		for (int i = nickname.getBytes(StandardCharsets.UTF_8).length; i < 12; i++)
			w[i] = '#';
		for (int i = 0; i < 6; i++)
			w[12 + i] = (byte) (digits.charAt(i) - '0');
		return storePassword(w);
	}

	/** Random temporary passwords in id order (id = position + 1), e.g. "402917". */
	public synchronized List<String> randomPasswords() {
		List<String> l = new ArrayList<>();
		for (byte[] p : randomPasswords)
			l.add(digits(p, 0));
		return l;
	}

	@Override
	public synchronized void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		chars.clear();
		notifying.clear();
		token = new byte[16];
		random.nextBytes(token);
		BluetoothGattService slock = service(Service.Slock, Characteristic.PAIRING, R | N, Characteristic.KEY_RECEIVED, R,
				Characteristic.KEY_ID, W, Characteristic.BATTERY, R, Characteristic.CATEGORY, R, Characteristic.TOKEN, R,
				Characteristic.ONOFF_COMMAND, W);
		BluetoothGattService password = service(Service.PASSWORD, Characteristic.PW_NUM, R, Characteristic.PW_READ, R,
				Characteristic.PW_WRITE, W, Characteristic.PW_DELETE, W, Characteristic.RANDOM_GENERATE, W,
				Characteristic.RANDOM_NUM, R, Characteristic.RANDOM_READ, R);
		// FwUpdateActivity takes the OAD characteristics by position: identify first, then block
		BluetoothGattService oad = service(GattInfo.OAD_SERVICE_UUID, Characteristic.IDENTITY, W | WNR | N, OAD_BLOCK, W | WNR);
		set(Characteristic.PAIRING, new byte[] { paired ? 0x02 : pairingValue });
		set(Characteristic.KEY_RECEIVED, key);
		set(Characteristic.BATTERY, new byte[] { (byte) (battery >> 8), (byte) battery });
		set(Characteristic.CATEGORY, new byte[] { 0x01 });
		set(Characteristic.TOKEN, token);
		updatePasswordValues();

		final ShadowBluetoothGatt sg = shadowOf(newGatt);
		sg.addDiscoverableService(slock);
		sg.addDiscoverableService(password);
		sg.addDiscoverableService(oad);
		sg.allowCharacteristicNotification(chars.get(Characteristic.PAIRING));
		sg.allowCharacteristicNotification(chars.get(Characteristic.IDENTITY));
		sg.setGattCallback(new Relay(sg.getGattCallback()));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!sg.isClosed())
				sg.notifyConnection(address);
		});
	}

	private BluetoothGattService service(UUID uuid, Object... uuidsAndProperties) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < uuidsAndProperties.length; i += 2)
			s.addCharacteristic(characteristic((UUID) uuidsAndProperties[i], (Integer) uuidsAndProperties[i + 1]));
		return s;
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & N) != 0)
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		// a characteristic without a value never answers a read
		c.setValue(new byte[0]);
		chars.put(uuid, c);
		return c;
	}

	private void set(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = chars.get(uuid);
		if (c != null)
			c.setValue(value);
	}

	private void updatePasswordValues() {
		set(Characteristic.PW_NUM, new byte[] { (byte) passwords.size() });
		set(Characteristic.RANDOM_NUM, new byte[] { (byte) randomPasswords.size() });
		set(Characteristic.PW_READ, passwordEntry(pwCursor));
		set(Characteristic.RANDOM_READ, randomEntry(randomCursor));
	}

	private byte[] passwordEntry(int index) {
		if (index >= passwords.size())
			return new byte[] { 0 };
		Map.Entry<Integer, byte[]> e = new ArrayList<>(passwords.entrySet()).get(index);
		byte[] entry = new byte[13];
		entry[0] = (byte) (int) e.getKey();
		System.arraycopy(e.getValue(), 0, entry, 1, 12);
		return entry;
	}

	private byte[] randomEntry(int index) {
		if (index >= randomPasswords.size())
			return new byte[] { 0 };
		byte[] entry = new byte[7];
		entry[0] = (byte) (index + 1);
		System.arraycopy(randomPasswords.get(index), 0, entry, 1, 6);
		return entry;
	}

	private synchronized void afterRead(UUID uuid) {
		if (uuid.equals(Characteristic.PW_NUM))
			pwCursor = 0;
		else if (uuid.equals(Characteristic.PW_READ))
			pwCursor++;
		else if (uuid.equals(Characteristic.RANDOM_NUM))
			randomCursor = 0;
		else if (uuid.equals(Characteristic.RANDOM_READ))
			randomCursor++;
		updatePasswordValues();
	}

	/** What the lock does with a written value; false makes the write fail. */
	private synchronized boolean apply(UUID uuid, byte[] w) {
		if (w == null)
			return false;
		if (uuid.equals(Characteristic.KEY_ID)) {
			if (w.length != 1 || w[0] != 0x03)
				return false;
			paired = true;
			set(Characteristic.PAIRING, new byte[] { 0x02 });
			return true;
		}
		if (uuid.equals(Characteristic.ONOFF_COMMAND)) {
			if (w.length != 17 || !Arrays.equals(Arrays.copyOfRange(w, 1, 17), aes(token)))
				return false;
			if (w[0] == 0x01)
				unlockCount++;
			return w[0] == 0x01 || w[0] == 0x02;
		}
		if (uuid.equals(Characteristic.PW_WRITE)) {
			if (w.length != 18 || passwords.size() >= 5)
				return false;
			for (int i = 12; i < 18; i++)
				if (w[i] < 0 || w[i] > 9)
					return false;
			storePassword(w);
			return true;
		}
		if (uuid.equals(Characteristic.PW_DELETE)) {
			if (w.length != 1 || passwords.remove((int) w[0]) == null)
				return false;
			pwCursor = 0;
			updatePasswordValues();
			return true;
		}
		if (uuid.equals(Characteristic.RANDOM_GENERATE)) {
			if (w.length != 1 || w[0] != 0x01 || randomPasswords.size() >= 255)
				return false;
			byte[] p = new byte[6];
			for (int i = 0; i < 6; i++)
				p[i] = (byte) random.nextInt(10);
			randomPasswords.add(p);
			updatePasswordValues();
			return true;
		}
		if (uuid.equals(Characteristic.IDENTITY)) {
			if (w.length == 12 && (w[0] & 1) != (imgVer & 1)) {
				newHeader = w.clone();
				int len = (w[2] & 0xFF) | (w[3] & 0xFF) << 8;
				image = new byte[len * 4];
				blocksExpected = len / 4;
				blocksReceived = 0;
			} else {
				notifyValue(Characteristic.IDENTITY, new byte[] { (byte) imgVer, (byte) (imgVer >> 8), (byte) imgLen,
						(byte) (imgLen >> 8), imgUid[0], imgUid[1], imgUid[2], imgUid[3] });
			}
			return true;
		}
		if (uuid.equals(OAD_BLOCK)) {
			// Blocks are accepted in any order, and their index is only checked against the
			// expected count. TI's OAD target instead expects blocks in sequence and asks for each
			// next one by notifying the block characteristic, which has no notify property here.
			if (w.length != 18 || image == null || ((w[0] & 0xFF) | (w[1] & 0xFF) << 8) >= blocksExpected)
				return false;
			int index = (w[0] & 0xFF) | (w[1] & 0xFF) << 8;
			System.arraycopy(w, 2, image, index * 16, 16);
			blocksReceived++;
			// When the last block arrives, the new header's version and length take effect at
			// once, with no CRC check and no restart. TI's target checks the image CRC and resets
			// into the new image, which ends the connection.
			if (blocksReceived == blocksExpected) {
				// the new image runs from now on
				imgVer = (short) ((newHeader[0] & 0xFF) | (newHeader[1] & 0xFF) << 8);
				imgLen = (short) ((newHeader[2] & 0xFF) | (newHeader[3] & 0xFF) << 8);
			}
			return true;
		}
		return false;
	}

	private int storePassword(byte[] w) {
		int slot = 1;
		while (passwords.containsKey(slot))
			slot++;
		passwords.put(slot, w.clone());
		updatePasswordValues();
		return slot;
	}

	/** Sends a notification later, if the app has switched notifications on for it. */
	private void notifyValue(final UUID uuid, final byte[] value) {
		final BluetoothGattCharacteristic c = chars.get(uuid);
		final BluetoothGatt g = gatt;
		if (c == null || !notifying.contains(uuid))
			return;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shadowOf(g).isClosed() || !shadowOf(g).isConnected())
				return;
			c.setValue(value);
			shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, value);
		});
	}

	private byte[] aes(byte[] plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(plain);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digits(byte[] b, int from) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + 6; i++)
			sb.append((char) ('0' + b[i]));
		return sb.toString();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	/** Passes every callback on to the app's; reads and writes go through the lock first. */
	private final class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Relay(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			// the next entry is ready before the app reads again from inside its callback. A read past
			// the last keypad password fails: answered at once, PasswordActivity's outer loop reads once more
			boolean pastEnd = c.getUuid().equals(Characteristic.PW_READ) && pwCursor >= passwords.size();
			afterRead(c.getUuid());
			app.onCharacteristicRead(g, c, value, pastEnd ? BluetoothGatt.GATT_FAILURE : status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			boolean ok = apply(c.getUuid(), c.getValue());
			app.onCharacteristicWrite(g, c, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			app.onCharacteristicChanged(g, c, value);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			synchronized (FakeSlock.this) {
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
					notifying.add(d.getCharacteristic().getUuid());
				else
					notifying.remove(d.getCharacteristic().getUuid());
			}
			app.onDescriptorWrite(g, d, status);
		}
	}
}
