/*
 * Sets up the shared starting state for the lock tests and reads their results back.
 * signedInWithLock registers an account on the server, writes the "mypref" entries a login would,
 * turns the shadow Bluetooth adapter on and installs a FakeSlock. addPairedLock then records a
 * device both on the server and in the local DatabaseImp, authenticating with the PASSWORD that
 * signedInWithLock registered. startedService drains the application's started-service queue,
 * while serverDevice and serverEvents search a fresh server snapshot, which waitForEvent polls
 * through ServerTestBase.waitFor.
 */
package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.db.DatabaseImp;
import com.example.model.Client;
import com.example.model.Device;
import com.example.webclient.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.FakeSlock;

/**
 * A signed-in user with Bluetooth on, and the lock stand-in in range.
 */
public abstract class LockTestBase extends ServerTestBase {

	/**
	 * Used for the registration, the stored prefs and every server call in this class and its
	 * subclasses, so all of them stay consistent.
	 */
	protected static final String PASSWORD = "secret1";

	/** Registers the user and leaves the prefs as a login does; Bluetooth on; the lock installed. */
	protected static FakeSlock signedInWithLock(String username, String lockName, String address) {
		registerAccount(username, PASSWORD, "小明");
		// These four keys in "mypref" make up the signed-in session; the uuid is derived from the
		// username, e.g. "13800000401" gives "uuid-13800000401".
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();
		// commit() writes synchronously, so the values are in place before any activity built next
		// reads them.
		editor.putString("username", username).putString("password", PASSWORD).putString("nickname", "小明")
				.putString("uuid", "uuid-" + username).commit();
		// Switches on the shadow of the default adapter, so code that checks whether Bluetooth is
		// enabled sees it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The installed lock is returned so callers can set fields such as battery, paired or
		// pairingValue before it advertises.
		return new FakeSlock(lockName, address).install();
	}

	/** A device as pairing leaves it (version 2): set up on the server and stored locally with the given key. */
	protected static void addPairedLock(String username, String id, String key, String location, String typecode) {
		// The server gets battery "500" and version "2"; the local row below repeats the same
		// name, key, battery and versions, so server and database agree.
		RestClient.connect_setup_device(server.url() + "setup_device", username, PASSWORD, id, "前门", "500",
				key, "2", location, typecode);
		Client c = new Client();
		c.setEmail(username);
		Device d = new Device();
		d.setId(id);
		d.setName("前门");
		d.setKey(key);
		d.setBattery("500");
		d.setLocation(location);
		d.setTypecode(typecode);
		// With device and download versions both at 2, a version-3 image on the server counts as
		// newer.
		d.setVersion_device(2);
		d.setVersion_download(2);
		d.setOn_off_rssi_limit(85);
		d.setAuto_connect(1);
		// Each helper opens and closes its own DatabaseImp, so no connection stays open between
		// steps.
		DatabaseImp db = new DatabaseImp(RuntimeEnvironment.getApplication());
		db.open();
		db.createDevice(d, c);
		db.close();
	}

	/** The next started service of this class (others started before it are passed over). */
	protected static Intent startedService(Class<?> service) {
		Intent intent;
		// Each intent is consumed as it is read, so services of other classes started earlier are
		// dropped, and a second call only finds starts made later.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		// Getting null means the queue ran out without a match.
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** The server's device with this id, or null. */
	protected static JSONObject serverDevice(String id) throws Exception {
		// Takes a new snapshot on every call and returns the first entry whose device_id matches.
		JSONArray ds = server.snapshot().getJSONArray("devices");
		for (int i = 0; i < ds.length(); i++)
			if (ds.getJSONObject(i).getString("device_id").equals(id))
				return ds.getJSONObject(i);
		// Returns null rather than throwing, so a test can assert that a device is absent.
		return null;
	}

	/** Idles until the server has a record of this event for the device. */
	protected static void waitForEvent(String deviceId, String event) {
		// The checked JSON exceptions are rethrown unchecked because BooleanSupplier cannot
		// declare them; the event must match a whole record exactly.
		waitFor(() -> { try { return serverEvents(deviceId).contains(event); } catch (Exception e) { throw new RuntimeException(e); } });
	}

	/** The events of the server's records for this device. */
	protected static List<String> serverEvents(String deviceId) throws Exception {
		JSONArray rs = server.snapshot().getJSONArray("records");
		List<String> events = new ArrayList<>();
		// Events keep the server's record order; a device with no records gives an empty list, not
		// null.
		for (int i = 0; i < rs.length(); i++)
			if (rs.getJSONObject(i).getString("device_id").equals(deviceId))
				events.add(rs.getJSONObject(i).getString("event"));
		return events;
	}
}
