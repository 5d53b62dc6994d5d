/*
 * chid is ignored and nothing is kept, so the events can only be checked in Logcat.
 */
package com.xiaomi.stats;

import android.util.Log;

/**
 * Stand-in for the push SDK's statistics collector (com.xiaomi.stats.StatsHelper): the events
 * com.xiaomi.stats.PushConnectionListener reports are only logged.
 */
public class StatsHelper {
	public static void addEvent(int chid, int type, String host) {
		Log.i("StatsHelper", "event " + type + " " + host);
	}

	public static void addEvent(int chid, int type) {
		Log.i("StatsHelper", "event " + type);
	}

	public static void addConnectionFailure(String host, Exception error) {
		Log.i("StatsHelper", "connection failure " + host + " " + error);
	}
}
