/*
 * Collects four digits from ten buttons and checks them in onPinEntered against the "passcode"
 * preference. The result depends on SECURITY_ACTION and on the pin_first and verified state: the
 * passcode is stored, removed, or moved on to a second step. leave starts the screen named by
 * ACTIVITY_FROM with the incoming extras, and onBackPressed either closes the screen (entry) or
 * leaves (every other action).
 */
package com.example.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvoro.main.R;

/**
 * 4-digit passcode screen. SECURITY_ACTION: "entry" (check it), "setupPasscode" (enter twice),
 * "removePasscode" (check, then remove), "updatePasscode" (check, then enter the new one twice).
 * On leaving it starts ACTIVITY_FROM with the extras it was given, ACTIVITY_FROM set back to
 * FROM_ORIGINAL.
 */
public class PinEntryView extends Activity {

	public final static String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
	public final static String EXTRAS_ORIGINAL = "FROM_ORIGINAL";
	public final static String EXTRAS_SECURITY_ACTION = "SECURITY_ACTION";

	private String security_action;
	/**
	 * Holds zero to four digits; the boxes show one dot for each digit.
	 */
	private String userEntered = "";
	// first entry of a new passcode, null until given
	private String pin_first;
	// the current passcode has been entered (updatePasscode)
	private boolean verified = false;
	private TextView titleBox;
	private TextView statusMessage;
	private TextView[] pinBoxes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_entry_view);
		getActionBar().hide();
		security_action = getIntent().getStringExtra(EXTRAS_SECURITY_ACTION);
		titleBox = (TextView) findViewById(R.id.titleBox);
		statusMessage = (TextView) findViewById(R.id.statusMessage);
		pinBoxes = new TextView[] { (TextView) findViewById(R.id.pinBox0), (TextView) findViewById(R.id.pinBox1),
				(TextView) findViewById(R.id.pinBox2), (TextView) findViewById(R.id.pinBox3) };
		titleBox.setText("setupPasscode".equals(security_action) ? "请输入新密码" : "请输入密码");

		View.OnClickListener digitListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps after the fourth digit are ignored. The fourth digit triggers the check
				// right away.
				if (userEntered.length() < 4) {
					userEntered += ((Button) v).getText().toString();
					showBoxes();
					if (userEntered.length() == 4) {
						onPinEntered(userEntered);
					}
				}
			}
		};
		int[] buttons = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
				R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(digitListener);
		}
		findViewById(R.id.buttonDeleteBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userEntered.length() > 0) {
					userEntered = userEntered.substring(0, userEntered.length() - 1);
					showBoxes();
				}
			}
		});
		findViewById(R.id.buttonExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void showBoxes() {
		for (int i = 0; i < pinBoxes.length; i++) {
			pinBoxes[i].setText(i < userEntered.length() ? "●" : "");
		}
	}

	private void onPinEntered(String pin) {
		// The entry is cleared before it is checked, so every attempt, right or wrong, starts from
		// empty boxes.
		userEntered = "";
		showBoxes();
		statusMessage.setText("");
		SharedPreferences sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// For example, during an update: first a correct old PIN sets verified, then 1234 is
		// stored in pin_first, then 1234 again saves it.
		if ("setupPasscode".equals(security_action) || verified) {
			if (pin_first == null) {
				pin_first = pin;
				titleBox.setText("请再次输入");
			} else if (pin_first.equals(pin)) {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("passcode", pin);
				editor.commit();
				Toast.makeText(this, "密码设置成功", Toast.LENGTH_SHORT).show();
				leave();
			} else {
				// A mismatch discards the first entry, so both entries have to be typed again.
				pin_first = null;
				titleBox.setText("请输入新密码");
				statusMessage.setText("两次输入不一致，请重新输入");
			}
		} else if (!pin.equals(sharedPref.getString("passcode", ""))) {
			statusMessage.setText("密码错误，请重新输入");
		} else if ("removePasscode".equals(security_action)) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove("passcode");
			editor.commit();
			Toast.makeText(this, "密码已关闭", Toast.LENGTH_SHORT).show();
			leave();
		} else if ("updatePasscode".equals(security_action)) {
			verified = true;
			titleBox.setText("请输入新密码");
		} else {
			// "entry", and any other action, leaves after a correct PIN.
			leave();
		}
	}

	// Starts the screen the caller named; callers finish themselves before this screen shows.
	private void leave() {
		String activity_from = getIntent().getStringExtra(EXTRAS_ACTIVITY_FROM);
		if (activity_from == null) {
			activity_from = "com.example.manage.DeviceManageActivity";
		}
		Intent intent;
		try {
			intent = new Intent(this, Class.forName(activity_from));
		} catch (ClassNotFoundException e) {
			Log.e("PinEntryView", e.toString());
			// When the class cannot be found, the screen stays open.
			return;
		}
		if (getIntent().getExtras() != null) {
			// The extras are copied first, then the three control keys are removed, so the next
			// screen gets only the caller's own data, such as FRAGMENT_NAME.
			intent.putExtras(getIntent().getExtras());
		}
		intent.removeExtra(EXTRAS_SECURITY_ACTION);
		intent.removeExtra(EXTRAS_ORIGINAL);
		intent.removeExtra(EXTRAS_ACTIVITY_FROM);
		String original = getIntent().getStringExtra(EXTRAS_ORIGINAL);
		if (original != null) {
			// Putting FROM_ORIGINAL back as ACTIVITY_FROM tells the target screen who called
			// before the PIN step.
			intent.putExtra(EXTRAS_ACTIVITY_FROM, original);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Entry is never bypassed: leaving closes the app. Setting, changing or removing is cancelled.
		if ("entry".equals(security_action)) {
			finish();
		} else {
			leave();
		}
	}
}
