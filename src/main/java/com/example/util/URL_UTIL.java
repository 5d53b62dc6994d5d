/*
 * The server.url system property overrides both base URLs. Otherwise the defaults differ only in
 * scheme.
 */
package com.example.util;

/**
 * 服务器Url地址
 */
public class URL_UTIL {
    public static String httpUrl() {
        return System.getProperty("server.url", "http://203.0.113.10/");
    }

    public static String serverUrl() {
        return System.getProperty("server.url", "https://203.0.113.10/");
    }
}
