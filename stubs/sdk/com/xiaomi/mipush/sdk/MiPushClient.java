package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the push SDK's client (com.xiaomi.mipush.sdk.MiPushClient). There is no push server
 * here: each command succeeds and its result reaches the app's PushMessageReceiver the way the SDK
 * delivers it, as a RECEIVE_MESSAGE broadcast to this package.
 */
public abstract class MiPushClient {
	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SET_ALIAS = "set-alias";
	public static final String COMMAND_UNSET_ALIAS = "unset-alias";
	public static final String COMMAND_SET_ACCOUNT = "set-account";
	public static final String COMMAND_UNSET_ACCOUNT = "unset-account";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
	public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

	/**
	 * Succeeds at once with appID plus the package name as registration id, ignoring appToken; the
	 * real SDK gets the id from its push server.
	 */
	public static void registerPush(Context context, String appID, String appToken) {
		sendResult(context, COMMAND_REGISTER, appID + "-" + context.getPackageName());
	}

	public static void setUserAccount(Context context, String userAccount, String category) {
		sendResult(context, COMMAND_SET_ACCOUNT, userAccount);
	}

	public static void unsetUserAccount(Context context, String userAccount, String category) {
		sendResult(context, COMMAND_UNSET_ACCOUNT, userAccount);
	}

	private static void sendResult(Context context, String command, String argument) {
		Log.i("MiPushClient", command + " " + argument);
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.KEY_MESSAGE,
				new MiPushCommandMessage(command, ErrorCode.SUCCESS, Arrays.asList(argument), ""));
		context.sendBroadcast(intent);
	}
}
