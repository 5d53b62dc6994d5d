/*
 * onCreate runs before any other component of the process, so context and the handler are ready
 * before anything else reads them.
 */
package com.example.notification;

import android.app.Application;
import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 应用的Application类：保存全局context和推送消息的handler，并注册小米推送
 */
public class DemoApplication extends Application {

	// 小米推送的应用id和key（此处为占位值）
	private static final String APP_ID = "0000000000000000000";
	private static final String APP_KEY = "0000000000000";

	/**
	 * Set in onCreate and shared across the app through this static field.
	 */
	public static Context context;
	private static DemoMessageReceiver.DemoHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		handler = new DemoMessageReceiver.DemoHandler(context);
		// Registration comes after the handler is created, so the handler already exists when any
		// push callback reaches the app.
		MiPushClient.registerPush(this, APP_ID, APP_KEY);
	}

	public static DemoMessageReceiver.DemoHandler getHandler() {
		return handler;
	}
}
