package com.evvoro.main;

/**
 * 通知栏通知的入口：与SplashActivity一样按保存的账户转到密码锁、设备列表或登录界面
 */
public class CheckAccountActivity extends SplashActivity {
}
