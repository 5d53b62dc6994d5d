/*
 * Holds one device's data and its list of attached clients, and builds a device from a JSON
 * object. convertFromJSONDevice reads the id, key, battery, location, typecode and version from
 * fixed keys. It always sets an empty name and an RSSI limit of 85, and leaves type, download
 * version and auto-connect at their defaults. The client list is never created here, so setClients
 * has to supply it before any add, remove or contains call.
 */
package com.example.model;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	String id;
	String name;
	String key;
	String battery;
	String location;
	String typecode;
	String type;
	int on_off_rssi_limit;
	
	int version_download;
	
	int version_device;
	
	/**
	 * Starts null. setClients stores the given list by reference, and later adds and removes
	 * change that same list.
	 */
	LinkedList<Client> clients;

	int auto_connect;
	
	/**
	 * Skips clients already present, judged by Client.equals, so a list filled only through this
	 * method holds no duplicates.
	 */
	public void addClient(Client c){
		if(!clients.contains(c))
			clients.add(c);
	}
	
	public LinkedList<Client> getClients(){
		return clients;
	}
	
	/**
	 * Removes the first matching entry. A client that is not in the list leaves it unchanged.
	 */
	public void removeClient(Client c){
		if(clients.contains(c))
			clients.remove(c);
	}
	
	public void setClients(LinkedList<Client> clients){
		this.clients = clients;
	}
	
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public int getAuto_connect() {
		return auto_connect;
	}

	public void setAuto_connect(int auto_connect) {
		this.auto_connect = auto_connect;
	}
	
	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTypecode() {
		return typecode;
	}

	public void setTypecode(String typecode) {
		this.typecode = typecode;
	}

	public int getVersion_device() {
		return version_device;
	}

	public void setVersion_device(int version_device) {
		this.version_device = version_device;
	}

	public int getVersion_download() {
		return version_download;
	}

	public void setVersion_download(int version_download) {
		this.version_download = version_download;
	}
	
	public int getOn_off_rssi_limit() {
		return on_off_rssi_limit;
	}

	public void setOn_off_rssi_limit(int on_off_rssi_limit) {
		this.on_off_rssi_limit = on_off_rssi_limit;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public static Device convertFromJSONDevice(JSONObject json){
		if(json == null)
			return null;
		else{
			Device d = new Device();
			try {
				// Each value is cast to String, so a JSON value of another type, such as a number,
				// throws ClassCastException, which the catch below does not handle.
				d.setId((String) json.get("device_id"));
				d.setName("");
				d.setKey((String)json.get("device_key"));
				d.setBattery((String) json.get("device_battery"));
				d.setLocation((String) json.get("location"));
				d.setTypecode((String) json.get("typecode"));
				// A missing key throws JSONException and skips the rest, so without
				// "device_version" the RSSI limit stays 0 instead of 85.
				d.setVersion_device(json.getInt("device_version"));
				// Fixed at 85 and not read from the JSON, unlike the limit in Mapping.
				d.setOn_off_rssi_limit(85);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// a partially filled device is still returned on a parse error
			return d;
		}
	}
}
