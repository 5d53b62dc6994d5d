/*
 * Both fields are set once in the constructor and only read afterwards.
 */
package com.example.model;

/**
 * Plain holder for one password slot read from a device over BLE: the nickname without its '#'
 * and the hex slot number. Not stored and not sent to the server.
 */
public class Password {
	String nickname;
	String num;

	public Password(String nickname, String num) {
		this.nickname = nickname;
		this.num = num;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNum() {
		return num;
	}
}
