/*
 * Holds a record that ties an email to a device id, together with the device name, type, status,
 * sender, connect mode and RSSI limit. It also parses that record from a JSON object.
 * convertFromJSONMapping fills the fields from fixed keys and still returns the object if parsing
 * stops partway.
 */
package com.example.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Mapping {
	String email;
	String device_id;
	String type;
	String status;
	String sent_by;
	String device_name;
	int auto_connect;
	int on_off_rssi_limit;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSent_by() {
		return sent_by;
	}

	public void setSent_by(String sent_by) {
		this.sent_by = sent_by;
	}

	public int getAuto_connect() {
		return auto_connect;
	}

	public void setAuto_connect(int auto_connect) {
		this.auto_connect = auto_connect;
	}
	
	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		this.device_name = device_name;
	}
	
	public int getOn_off_rssi_limit() {
		return on_off_rssi_limit;
	}

	public void setOn_off_rssi_limit(int on_off_rssi_limit) {
		this.on_off_rssi_limit = on_off_rssi_limit;
	}
	
	public static Mapping convertFromJSONMapping(JSONObject json){
		if(json == null)
			return null;
		else{
			Mapping m = new Mapping();
			try {
				// Fields are set in this order. A missing key throws JSONException and skips the
				// later setters, so without "email" the type, status, sent_by and auto_connect
				// keep null, null, null and 0.
				m.setDevice_id((String) json.get("device_id"));
				m.setDevice_name((String) json.get("device_name"));
				// Here the RSSI limit comes from the JSON, whereas Device fixes it at 85.
				m.setOn_off_rssi_limit(json.getInt("on_off_rssi_limit"));
				m.setEmail((String) json.get("email"));
				m.setType((String) json.get("type"));
				m.setStatus((String) json.get("status"));
				m.setSent_by(json.getString("sent_by"));
				// The JSON key "connect_mode" fills the auto_connect field.
				m.setAuto_connect(json.getInt("connect_mode"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// a partially filled mapping is still returned on a parse error
			return m;
		}
	}
}
