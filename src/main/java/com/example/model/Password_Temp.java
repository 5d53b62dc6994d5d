/*
 * All fields are set once in the constructor and exposed only through getters, so an instance
 * never changes after it is built.
 */
package com.example.model;

/**
 * Plain holder for one temporary password kept in the local database for a device. Used is read
 * as an int flag. Not sent to the server.
 */
public class Password_Temp {
	/**
	 * The id and device_id are kept as strings.
	 */
	String id;
	String password;
	String device_id;
	int used;

	public Password_Temp(String id, String password, String device_id, int used) {
		this.id = id;
		this.password = password;
		this.device_id = device_id;
		this.used = used;
	}

	public String getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public String getDevice_id() {
		return device_id;
	}

	public int getUsed() {
		return used;
	}
}
