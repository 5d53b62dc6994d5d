package com.example.util;

/**
 * 蓝牙验证状态
 */
public enum ConnectionStatus {
    /**
     * ordinal() follows declaration order, so reordering changes every value.
     */
    Readflag, //读取标志
    Readtoken,//读取token
    Switchon,//开锁
    Battery //电池
}
