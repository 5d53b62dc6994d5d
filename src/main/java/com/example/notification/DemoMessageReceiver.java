/*
 * Handles callbacks from the push SDK and passes content or status text to the app-wide handler
 * returned by DemoApplication.getHandler(). Pass-through and arrived-notification callbacks record
 * the message's topic, or its alias when there is no topic. For a message that was not shown as a
 * notification, onReceiveMessage builds an identifier for this device from telephony and Android
 * ids. When that identifier differs from the message's "device_token" extra, it writes a "logout"
 * flag to the "mypref" preferences. onCommandResult reacts to registration and user-account
 * results: it binds the stored username after registering and keeps the "account" preference in
 * step.
 */
package com.example.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoMessageReceiver extends PushMessageReceiver {
	private String mMessage;
	private String mTopic;
	private String mAlias;
	private String mAccount;
	private String mStartTime;
	private String mEndTime;

	public static class DemoHandler extends Handler {
		private Context context;

		public DemoHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			String s = (String) msg.obj;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
		return format.format(new Date());
	}

	@Override
	public void onReceivePassThroughMessage(Context context,
			MiPushMessage message) {
		Log.v("com.example.main",
				"onReceivePassThroughMessage is called. " + message.toString());
		mMessage = message.getContent();
		// A topic takes precedence. An alias is recorded only when the topic is empty, and when
		// both are empty the earlier values stay.
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage message) {
		Log.v("com.example.main", "onNotificationMessageArrived is called. "
				+ message.toString());

		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
		// Message.obtain takes a message from the pool, and obj carries the content string to the
		// shared handler.
		Message msg = Message.obtain();
		msg.obj = message.getContent();
		DemoApplication.getHandler().sendMessage(msg);
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		Log.v("com.example.main",
				"onReceiveMessage is called. " + message.toString());
		Message msg = Message.obtain();
		// Messages that were shown as notifications only forward their content. All others go
		// through the token check first.
		if (message.isNotified()) {
			msg.obj = message.getContent();
			DemoApplication.getHandler().sendMessage(msg);
		} else {
			message.getContent();
			final Map<String,String> map = message.getExtra();
			TelephonyManager tm = (TelephonyManager) DemoApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice, tmSerial, androidId;
	        // Concatenating with "" turns a null result into the text "null", so the hashCode
	        // calls below never meet a null.
	        tmDevice = "" + tm.getDeviceId();
	        tmSerial = "" + tm.getSimSerialNumber();
	        androidId = "" + Settings.Secure.getString(DemoApplication.context.getContentResolver(),Settings.Secure.ANDROID_ID);
	        // identifier of this device, compared with the token the push carries
	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	        String uniqueId = deviceUuid.toString();
	        String device_token = map.get("device_token");
	        // A missing "device_token" extra gives null, which never equals the identifier, so the
	        // logout flag is then set as well.
	        if(!uniqueId.equals(device_token)){
				SharedPreferences sharedPref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("logout","true");
				// commit writes the flag synchronously before the handler is notified. The value
				// is the string "true", and nothing in this class sets it back.
				editor.commit();
	        }
			// On this branch msg.obj is never set, so the handler receives a message whose obj is
			// null.
			DemoApplication.getHandler().sendMessage(msg);
		}

	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {

		Log.v("com.example.main",
				"onCommandResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// Missing or absent arguments become null instead of throwing.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		String log = "";
		SharedPreferences sharedPref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// An empty stored username means no account is bound after registration, and "" is what
		// gets stored as the account on success.
		String username = sharedPref.getString("username","");
		if (MiPushClient.COMMAND_REGISTER.equals(command)) {
			if (message.getResultCode() == ErrorCode.SUCCESS) {
				Message msg = new Message();
				msg.obj = "注册成功";
				DemoApplication.getHandler().sendMessage(msg);
				// Only a non-empty stored username is bound as the user account, which later
				// triggers the set-account result handled below.
				if (!username.equals("")) {
					MiPushClient.setUserAccount(context,
							username, null);
				}
			} else {
				Message msg = new Message();
				msg.obj = "注册失败";
				DemoApplication.getHandler().sendMessage(msg);
			}

		} else if (MiPushClient.COMMAND_SET_ALIAS.equals(command)) {
			message.getResultCode();
		} else if (MiPushClient.COMMAND_UNSET_ALIAS.equals(command)) {
			// nothing to do
		} else if (MiPushClient.COMMAND_SET_ACCOUNT.equals(command)) {
			if (message.getResultCode() == ErrorCode.SUCCESS) {
				SharedPreferences.Editor editor = sharedPref.edit();
				// Stores the username read at the start of this call, not a value taken from the
				// command result.
				editor.putString("account",username);
				editor.commit();
				Message msg = new Message();
				msg.obj = "修改userAccount成功";
				DemoApplication.getHandler().sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.obj = "修改userAccount失败";
				DemoApplication.getHandler().sendMessage(msg);
			}
		} else if (MiPushClient.COMMAND_UNSET_ACCOUNT.equals(command)) {
			if (message.getResultCode() == ErrorCode.SUCCESS) {
				Message msg = new Message();
				msg.obj = "撤销userAccount成功";
				DemoApplication.getHandler().sendMessage(msg);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("account","");
				editor.commit();
			} else {
				// On failure the account preference is rewritten with the current username, so it
				// keeps pointing at that user.
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("account", username);
				editor.commit();
				Message msg = new Message();
				msg.obj = "撤销userAccount失败";
				DemoApplication.getHandler().sendMessage(msg);
			}
		} else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
			message.getResultCode();
		} else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
			message.getResultCode();
		} else if (MiPushClient.COMMAND_SET_ACCEPT_TIME.equals(command)) {
			if (message.getResultCode() == ErrorCode.SUCCESS) {
				Message msg = Message.obtain();
				// what = 1 sets this apart from the text-only messages. arg1 is 0 when the first
				// two command arguments are equal and 1 otherwise, so arguments "a" and "a" give
				// 0.
				msg.what = 1;
				msg.arg1 = cmdArg1.equals(cmdArg2) ? 0 : 1;
				DemoApplication.getHandler().sendMessage(msg);
			}
		} else {
			// Only commands not matched above fill the log with the SDK's reason text.
			log = message.getReason();
		}
		// Sent after every command result, even after a status message above. A successful
		// registration therefore reaches the handler as two messages, the second with empty text.
		Message msg = Message.obtain();
		msg.obj = log;
		DemoApplication.getHandler().sendMessage(msg);
	}

}
