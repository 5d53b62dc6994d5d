/*
 * String states of a device being installed, as managed by a normal user.
 */
package com.example.util;

/**
 * 设备状态(普通用户管理设备时使用)
 */
public interface InstallStatus {
    String Pending = "pending";//等待设备安装人员
    String Replied = "replied";//设备已被安装确认
}
