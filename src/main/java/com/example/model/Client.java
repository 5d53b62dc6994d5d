/*
 * Stores a user's fields through setters. Equality and hashing use the email only, and
 * convertFromJSONClient builds a client from a server JSON object.
 */
package com.example.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one user. Two clients are equal when their emails are equal, so lists that
 * use contains keep each user once.
 */
public class Client {
	String id;
	String name;
	String email;
	/**
	 * status can be set but has no getter here.
	 */
	String status;
	String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Client))
			return false;
		String other = ((Client) o).email;
		// Two clients whose emails are both null count as equal.
		return email == null ? other == null : email.equals(other);
	}

	@Override
	public int hashCode() {
		// This matches equals: equal emails give equal hashes, and a null email hashes to 0.
		return email == null ? 0 : email.hashCode();
	}

	/**
	 * Returns null for null input. Keys are read in the order uuid, nickname, email; the first
	 * missing key stops the rest, so later fields stay null. Status and type are not in the JSON.
	 */
	public static Client convertFromJSONClient(JSONObject json){
		if(json == null)
			return null;
		else{
			Client c = new Client();
			try {
				// getString throws when a key is absent, which jumps straight to the catch.
				c.setId(json.getString("uuid"));
				c.setName(json.getString("nickname"));
				c.setEmail(json.getString("email"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// a partially filled client is still returned on a parse error
			return c;
		}
	}
}
