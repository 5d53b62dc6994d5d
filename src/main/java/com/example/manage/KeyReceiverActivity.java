/*
 * Collects and validates the contact (a phone number or an email address) that a key will go to,
 * then forwards it to SendKeyActivity along with the device and key selection that arrived as
 * intent extras. The activity keeps no state of its own across screens: every exit copies its
 * fields into the next Intent and calls finish(). The address view leads to
 * GetPhoneAddressActivity, and the home and back handlers return to SendKeyActivity. The onPause
 * and onResume methods share the "mypref" preferences. Together they decide, on each return,
 * whether to show PinEntryView or to ask for Bluetooth.
 */
package com.example.manage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.security.PinEntryView;
import com.example.util.BaseActivity;
import com.example.util.BluetoothUtil;
import com.evvoro.main.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class KeyReceiverActivity extends BaseActivity {
	/**
	 * Extra keys shared with the other screens. Each navigation below writes the fields under
	 * these keys, so a round trip through another screen brings the selection back.
	 */
	public final static String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
	public final static String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
	public final static String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public final static String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public static final String EXTRAS_FRAGMENT_NAME = "FRAGMENT_NAME";
	public static final String EXTRAS_DEVICE_SELECTED_ID = "DEVICE_SELECTED_ID";
	public static final String EXTRAS_DEVICE_SELECTED_NAME = "DEVICE_SELECTED_NAME";
	public static final String EXTRAS_KEY_SELECTED_TYPE = "KEY_SELECTED_TYPE";
	public static final String EXTRAS_EMAIL_INPUT = "EMAIL_INPUT";
	public final static String EXTRAS_PHONE_NUM = "PHONE_NUM";

	private String mDeviceName;
	private String mDeviceId;
	private String activity_from;
	private String fragment_name;
	private String email_input = "";
	/**
	 * Set to true in onCreate and to false in onPause. onResume uses it to tell a fresh start from
	 * a return to this screen, and only a return can trigger the PIN screen.
	 */
	private boolean alive_flag;

	private EditText etContact;
	private String device_id_selected;
	private String device_name_selected;
	String key_type_selected;

	private TextView tv_address;
	private String phone_number;
	ProgressDialog pd;

	@Override
	protected void onDestroy() {
		// pd is checked for null first, so destroying the activity works whether or not a dialog
		// was ever created.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	public void selectContact(View view) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_receiver);

		final ActionBar actionBar = getActionBar();
		actionBar.hide();
		alive_flag = true;

		etContact = (EditText) findViewById(R.id.et_contact);
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
		activity_from = intent.getStringExtra(EXTRAS_ACTIVITY_FROM);
		fragment_name = intent.getStringExtra(EXTRAS_FRAGMENT_NAME);
		phone_number = intent.getStringExtra(EXTRAS_PHONE_NUM);
		etContact.setText(phone_number);

		// device_id_selected takes the explicit selected id first, then the device id, then "". It
		// is therefore never null when it is forwarded, while the selected name and key type may
		// stay null.
		if (intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID) != null) {
			device_id_selected = intent.getStringExtra(EXTRAS_DEVICE_SELECTED_ID);
		} else {
			if (mDeviceId != null) {
				device_id_selected = mDeviceId;
			} else {
				device_id_selected = "";
			}
		}

		if (intent.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME) != null) {
			device_name_selected = intent
					.getStringExtra(EXTRAS_DEVICE_SELECTED_NAME);
		}
		if (intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE) != null) {
			key_type_selected = intent.getStringExtra(EXTRAS_KEY_SELECTED_TYPE);
		}
		if (intent.getStringExtra(EXTRAS_EMAIL_INPUT) != null) {
			// An extra equal to the fixed prompt text is ignored. Because email_input then stays
			// "", onResume does not write the prompt into the field as if the user had typed it.
			if (!intent.getStringExtra(EXTRAS_EMAIL_INPUT).equals("接收人手机号或邮箱")) {
				email_input = intent.getStringExtra(EXTRAS_EMAIL_INPUT);
				Log.i("Here is the original contact value", email_input);
			}
		}

		tv_address = (TextView) findViewById(R.id.tv_address);
		// Opens the address picker and hands over the whole selection plus the original
		// phone_number. Text typed into etContact is not passed on this path.
		tv_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KeyReceiverActivity.this,
						GetPhoneAddressActivity.class);
				intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
				intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
				intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
				intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
				intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
				intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
				intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
				startActivity(intent);
				finish();
			}
		});

		Button bt_keyReceiver = (Button) findViewById(R.id.bt_key_receiver);
		// Both patterns are compiled once here and reused on every click. matches() must match the
		// whole string, so neither pattern needs anchors to reject extra text.
		final Pattern pattern = Pattern
				.compile("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,4}");
		final Pattern pattern_phone = Pattern
				.compile("^[1][34578][0-9]{9}$");
		bt_keyReceiver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String contact = etContact.getText().toString().toLowerCase(Locale.ROOT);
				final Matcher matcher = pattern.matcher(contact);
				final Matcher matcher_phone = pattern_phone.matcher(contact);

				if (contact.equals("")) {
					Toast.makeText(getApplicationContext(), "接收人手机号或邮箱不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (!(matcher.matches() || matcher_phone.matches())) {
					Toast.makeText(getApplicationContext(), "输入手机号或邮箱格式有误",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(KeyReceiverActivity.this,
							SendKeyActivity.class);
					intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
					intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
					intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
					intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
					intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
					// The validated contact goes under both the phone key and the email key, so
					// the next screen can read it from either one.
					intent.putExtra(EXTRAS_PHONE_NUM, contact);
					intent.putExtra(EXTRAS_EMAIL_INPUT, contact);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	/**
	 * Returns false when the system has no BluetoothManager or no adapter, so devices without
	 * Bluetooth count as disabled.
	 */
	public boolean isBtEnabled() {
		BluetoothManager btManager = (BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (null != btManager) {
			BluetoothAdapter btAdapter = btManager.getAdapter();
			if (null != btAdapter) {
				return btAdapter.isEnabled();
			}
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit() writes synchronously, so "visibility" is already "false" on disk before any
		// onResume reads it.
		SharedPreferences sharedPref_2 = getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = sharedPref_2.edit();
		editor1.putString("visibility", "false");
		editor1.commit();
		alive_flag = false;
		Log.i("Test visibility", "Invisible");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPref_2 = getSharedPreferences("mypref",
				Context.MODE_PRIVATE);
		String visibility = sharedPref_2.getString("visibility", "");
		String BT = sharedPref_2.getString("BT", "");
		// "BT" is "On" only after this activity has itself requested Bluetooth. The next resume
		// clears the flag and skips the PIN check once.
		if (BT.equals("On")) {
			SharedPreferences.Editor editor1 = sharedPref_2.edit();
			editor1.putString("BT", "Off");
			editor1.commit();
		} else {
			// The PIN screen is shown only if all three hold: the activity was paused (alive_flag
			// false), visibility is "false", and a non-empty passcode is stored.
			if (!alive_flag && visibility.equals("false")) {
				if (!sharedPref_2.getString("passcode", "").equals("")) {
					Intent intent = new Intent(this, PinEntryView.class);
					intent.putExtra(EXTRAS_ACTIVITY_FROM, this.getLocalClassName());
					intent.putExtra(EXTRAS_ORIGINAL, activity_from);
					intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
					intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
					intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
					// The text currently in the field is captured and forwarded, so PinEntryView
					// can pass it back and onResume can restore it.
					email_input = etContact.getText().toString();
					intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
					intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
					intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME,
							device_name_selected);
					intent.putExtra(EXTRAS_KEY_SELECTED_TYPE,
							key_type_selected);
					// SECURITY_ACTION "entry" and EXTRAS_ACTIVITY_FROM set to this class name tell
					// PinEntryView why it was opened and where to return.
					intent.putExtra("SECURITY_ACTION", "entry");
					startActivity(intent);
					finish();
				} else {
					// When no passcode is stored, the resume only makes sure Bluetooth is on. It
					// sets the "BT" flag so the next resume skips the check.
					BluetoothUtil bt_util = new BluetoothUtil(this);
					if (!bt_util.isBtEnabled()) {
						bt_util.enableBluetooth();
						SharedPreferences.Editor editor = sharedPref_2.edit();
						editor.putString("BT", "On");
						editor.commit();
					}
				}
			} else {
				// The same Bluetooth request applies to a fresh start and to a resume that needs
				// no PIN.
				BluetoothUtil bt_util = new BluetoothUtil(this);
				if (!bt_util.isBtEnabled()) {
					bt_util.enableBluetooth();
					SharedPreferences.Editor editor = sharedPref_2.edit();
					editor.putString("BT", "On");
					editor.commit();
				}
			}

		}

		Log.i("Test visibility", "Visible");
		// Restores the saved contact into the field and places the cursor at its end. For an
		// 11-digit phone number, setSelection(11) puts the cursor after the last digit.
		if (email_input.equals("接收人邮箱")) {

		} else if (email_input == null || email_input == "") {

		} else {
			etContact.setText(email_input);
			etContact.setSelection(email_input.length());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button returns to SendKeyActivity with the stored email_input rather than
			// the current field text. It then finishes this activity so it does not remain in the
			// back stack.
			Intent intent = new Intent(this, SendKeyActivity.class);
			intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
			intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
			intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
			intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
			intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
			intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
			intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
			intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
			intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
			startActivity(intent);
			finish();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This overload takes a View, so it does not override the system back callback. It repeats the
	 * home button navigation, including forwarding email_input and phone_number.
	 */
	public void onBackPressed(View view) {
		Intent intent = new Intent(KeyReceiverActivity.this,
				SendKeyActivity.class);
		intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
		intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
		intent.putExtra(EXTRAS_ACTIVITY_FROM, activity_from);
		intent.putExtra(EXTRAS_FRAGMENT_NAME, fragment_name);
		intent.putExtra(EXTRAS_KEY_SELECTED_TYPE, key_type_selected);
		intent.putExtra(EXTRAS_DEVICE_SELECTED_ID, device_id_selected);
		intent.putExtra(EXTRAS_DEVICE_SELECTED_NAME, device_name_selected);
		intent.putExtra(EXTRAS_EMAIL_INPUT, email_input);
		intent.putExtra(EXTRAS_PHONE_NUM, phone_number);
		startActivity(intent);
		finish();
		return;
	}
}
