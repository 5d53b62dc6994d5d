/*
 * Built either directly through the constructor or from server JSON. Only event_type can be
 * changed after construction.
 */
package com.example.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one door event of a device. An id of 0 means the record has not been uploaded
 * yet. Callers import this class by name, which shadows java.lang.Record.
 */
public class Record {
	long id;
	String event;
	/**
	 * The constructor leaves this null; only the setter or convertFromJSONRecord fills it.
	 */
	String event_type;
	String device_id;
	Date date;

	public Record(long id, String event, String device_id, Date date) {
		this.id = id;
		this.event = event;
		this.device_id = device_id;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public String getEvent() {
		return event;
	}

	/**
	 * "1" opened, "2" failed because the signal was too weak; may be null.
	 */
	public String getEvent_type() {
		return event_type;
	}

	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}

	public String getDevice_id() {
		return device_id;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Returns null for null input. Keys are read in the order record_id, date (milliseconds),
	 * device_id, event, event_type; the first missing key stops the rest, so later fields stay
	 * null or 0. The date is read early because every database path uses it.
	 */
	public static Record convertFromJSONRecord(JSONObject json){
		if(json == null)
			return null;
		else{
			// The record starts with id 0, so a JSON object without record_id yields a record that
			// reads as not uploaded.
			Record r = new Record(0, null, null, null);
			try {
				r.id = json.getLong("record_id");
				// The value is taken as milliseconds since the epoch, the unit that Date(long)
				// expects.
				r.date = new Date(json.getLong("date"));
				r.device_id = json.getString("device_id");
				r.event = json.getString("event");
				r.event_type = json.getString("event_type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// a partially filled record is still returned on a parse error
			return r;
		}
	}
}
