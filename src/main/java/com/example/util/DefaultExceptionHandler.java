/*
 * Reports an uncaught exception to the server before the process goes down. The constructor stores
 * the credentials and the app's versionName. Once per process, it also records whichever handler
 * was installed before any DefaultExceptionHandler. uncaughtException builds the report from
 * device, OS release, app version and stack trace. It runs SendLogTask for at most five seconds,
 * then passes the exception on.
 */
package com.example.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.example.tasks.SendLogTask;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常的处理：把异常信息用SendLogTask发送到服务器，再交给系统原来的处理器
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	// 系统原来的处理器只取一次：每个界面的onCreate都会安装一个新的实例
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private String username;
	private String password;
	/**
	 * Stays empty if the package lookup fails, so the report then shows an empty app version.
	 */
	private String version = "";

	public DefaultExceptionHandler(Context context, String username, String password) {
		this.username = username;
		this.password = password;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without the instanceof check, defaultHandler could refer to a DefaultExceptionHandler.
		// Its uncaughtException would then call itself through the same static field without end.
		if (defaultHandler == null && !(current instanceof DefaultExceptionHandler)) {
			defaultHandler = current;
		}
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String report = Build.MANUFACTURER + " " + Build.MODEL + ", 系统版本: " + Build.VERSION.RELEASE
				+ ", 应用版本: " + version + "\n" + sw.toString();
		// SendLogTask在调用它的线程上访问网络，所以另开线程发送，最多等待5秒
		Thread sender = new Thread(new SendLogTask(username, password, report));
		sender.start();
		try {
			sender.join(5000);
		} catch (InterruptedException e) {
			Log.i("DefaultExceptionHandler", e.toString());
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// 没有原来的处理器时（只在JVM上），像JVM一样打印异常
			ex.printStackTrace();
		}
	}
}
