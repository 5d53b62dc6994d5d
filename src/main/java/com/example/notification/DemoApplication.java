package com.example.notification;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * 应用的Application类：保存全局context和推送消息的handler，并在主进程中注册小米推送
 */
public class DemoApplication extends Application {

	// 小米推送的应用id和key（此处为占位值）
	private static final String APP_ID = "0000000000000000000";
	private static final String APP_KEY = "0000000000000";

	public static Context context;
	private static DemoMessageReceiver.DemoHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		handler = new DemoMessageReceiver.DemoHandler(context);
		// 推送服务的进程也会创建Application，只在主进程中注册
		if (shouldInit()) {
			MiPushClient.registerPush(this, APP_ID, APP_KEY);
		}
	}

	private boolean shouldInit() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = Process.myPid();
		for (RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public static DemoMessageReceiver.DemoHandler getHandler() {
		return handler;
	}
}
