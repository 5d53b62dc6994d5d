package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the push SDK's receiver base class (com.xiaomi.mipush.sdk.PushMessageReceiver).
 * Command results and messages arrive as broadcasts (RECEIVE_MESSAGE, MESSAGE_ARRIVED) carrying the
 * message under KEY_MESSAGE; each is handed to the callback the app overrides. A message that was
 * not shown as a notification is a pass-through message; every RECEIVE_MESSAGE message also goes
 * to the older onReceiveMessage callback.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	public static final String KEY_MESSAGE = "key_message";

	@Override
	public final void onReceive(Context context, Intent intent) {
		Serializable message = intent.getSerializableExtra(KEY_MESSAGE);
		if (message instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) message);
		} else if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
			onNotificationMessageArrived(context, (MiPushMessage) message);
		} else if (message instanceof MiPushMessage) {
			if (!((MiPushMessage) message).isNotified()) {
				onReceivePassThroughMessage(context, (MiPushMessage) message);
			}
			onReceiveMessage(context, (MiPushMessage) message);
		}
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onReceiveMessage(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
