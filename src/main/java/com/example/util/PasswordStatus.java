package com.example.util;

/**
 * 密码管理状态
 */
public enum PasswordStatus {
    /**
     * ordinal() follows declaration order, so add new states at the end.
     */
    Num, //密码数量
    Reading,//读密码
    Writing,//写密码
    Deleting,//删除密码
    Editing,//编辑密码
    Generating_Random,//生成随机密码
    Reading_Random,//读随机密码
    Random_Num//随机密码数量
}
