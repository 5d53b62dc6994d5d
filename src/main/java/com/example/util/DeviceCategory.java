package com.example.util;

/**
 * 设备类型接口
 */
public interface DeviceCategory {
    /**
     * These are string codes, so the leading zeros are part of each value.
     */
    String Lock = "0101";//门锁
    String Entrance = "0201";//梯控
    String Motor = "0301";//电机锁
    String Indoor_Lock = "0401";//室内锁
}
