package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the push SDK's result codes (com.xiaomi.mipush.sdk.ErrorCode): only the one the app
 * compares with.
 */
public class ErrorCode {
	public static final long SUCCESS = 0;
}
