package com.example.util;

/**
 * 配对验证状态
 */
public enum PairingStatus {
    /**
     * This Battery belongs to a different enum type than ConnectionStatus.Battery.
     */
    Pairing, //配对
    Receivekey,//接收key
    Sendfeed,//发送反馈信息
    Battery,//电池信息
    Version,//版本信息
    Category//设备类型
}
