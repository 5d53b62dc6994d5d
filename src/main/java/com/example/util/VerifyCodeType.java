/*
 * Same two string tags, Register and Resetpwd, as RequireCodeType.
 */
package com.example.util;

/**
 * 在请求验证码时使用的类型(注册和重置密码)
 */
public interface VerifyCodeType {
    String Register = "Register"; // 注册类型的请求
    String Resetpwd = "Resetpwd"; // 更改密码的请求
}
