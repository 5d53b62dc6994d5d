/*
 * Maps the role strings "admin" and "anytime" to Chinese display labels. Any other key, including
 * null, returns null.
 */
package com.example.util;

import java.util.HashMap;

/**
 * 翻译器
 */

public class Translater {
	private HashMap<String, String> translations = new HashMap<String, String>();
	
	public Translater () {
		translations.put("admin","管理员");
		translations.put("anytime","普通");
		
	}
	/**
	 * 翻译输入的字符串
	 * @param item 要翻译的字符串
	 * @return 对应的译文，没有时返回null
	 */
	public String translate(String item) {
		return translations.get(item);
	}
}
