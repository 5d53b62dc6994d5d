/*
 * Declares the data-access contract for clients, devices, the client–device mappings that link a
 * client email to a device id, access records, temporary passwords and per-device firmware info.
 * Callers pair it with an implementation such as DatabaseImp, which DownloadFirmwareActivity
 * opens, reads from and closes around each use. Almost every method declares
 * android.database.SQLException, which is unchecked, so callers are not forced to catch it.
 * Parameter order differs between methods that take both a client email and a device id, and since
 * both are Strings a swapped call still compiles.
 */
package com.example.db;

import android.database.SQLException;

import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Password_Temp;
import com.example.model.Record;

import java.util.ArrayList;
import java.util.LinkedList;

public interface Database {
	
	//db operation 
	public  LinkedList<String> getActiveIds(String clientEmail) throws SQLException;
	/**
	 * Takes a client email and returns device ids as strings, while the next methods return full
	 * Device objects for the same email.
	 */
	public  LinkedList<String> getAutoDeviceIds(String clientEmail) throws SQLException;
	public  LinkedList<Device> getDevices(String clientEmail) throws SQLException;
	public LinkedList<Device> getActiveDevices(String clientEmail) throws SQLException;
	/**
	 * The two-argument overload adds a username ahead of the client email, and
	 * getActiveDevices(clientEmail) stays the one-argument form.
	 */
	public LinkedList<Device> getActiveDevices(String username, String clientEmail) throws SQLException;
	public  Device getDevice(String email, String deviceId) throws SQLException;
	/**
	 * Takes the device id first, whereas getClients below takes the client email first.
	 */
	public  Client getClient(String deviceId, String clientEmail) throws SQLException;
	public  LinkedList<Password_Temp> getPasswordsTemp(String deviceId) throws SQLException;
	public  LinkedList<Record> getRecords(String deviceId) throws SQLException;
	/**
	 * The no-argument overload returns every record as an ArrayList, while the device-scoped
	 * overload above returns a LinkedList.
	 */
	public  ArrayList<Record> getRecords() throws SQLException;
	public  ArrayList<Client> getClients(String clientEmail, String deviceId) throws SQLException;
	public  ArrayList<Client> allClients(String clientEmail) throws SQLException;
	public  String retrieveKeyType(String clientEmail, String deviceId) throws SQLException;
	/**
	 * Device id comes first here but second in retrieveKeyType just above.
	 */
	public  String retrieveKeySender(String deviceId, String clientEmail) throws SQLException;
	public  String retrievePasswordUsed(String passwordId) throws SQLException;
	public  String retrieveClientId (String clientEmail) throws SQLException;
	public  String retrieveClientName (String clientEmail) throws SQLException;
	public  String retrieveDeviceName (String deviceId) throws SQLException;
	public  String retrieveKey(String deviceId) throws SQLException;
	public  long createDevice(Device device, Client client)throws SQLException;
	public  long createClient(Client client) throws SQLException;
	public  void createRecord(Record record) throws SQLException;
	public  void createTempPassword(Password_Temp p) throws SQLException;
	
	public void setClientNickname(String clientID,String nickname) throws SQLException;
	public void setDeviceName(String deviceId,String deviceName) throws SQLException;
	public void setDeviceAuto(String deviceId,String deviceAuto) throws SQLException;
	public void setDeviceBattery(String deviceId,String deviceBattery) throws SQLException;
	public void clearRecord() throws SQLException;
	public void updatePasswordTemp(String deviceId,ArrayList<Password_Temp> passwordsTemp) throws SQLException;
	/**
	 * deleteClient takes (clientEmail, deviceId) while deleteClientWithDevice and deleteMapping
	 * take (deviceId, clientEmail).
	 */
	public void deleteClient(String clientEmail, String deviceId) throws SQLException;
	public void deleteClientWithDevice(String deviceId, String clientEmail) throws SQLException;
	public void deleteMapping(String deviceId, String clientEmail) throws SQLException;
	/**
	 * The only method with no throws clause; because the declared exception is unchecked, callers
	 * compile the same either way.
	 */
	public void updateMappingStatus(String deviceId,String clientEmail,String status);
	public void updatePasswordUsed(String passwordId,int passwordUsed) throws SQLException;
	public void updateClientName(Client client) throws SQLException;
	/**
	 * DownloadFirmwareActivity passes the stored device and download versions to Integer.parseInt,
	 * so they must read back as decimal integer strings or its onCreate throws
	 * NumberFormatException.
	 */
	public void updateDeviceVersion(String deviceId,String deviceVersion)throws SQLException;
	public void updateDownloadVersion(String deviceId,String downloadVersion)throws SQLException;
	public void updateDeviceLocation(String deviceId,String location)throws SQLException;
	public void updateClient(String currentEmail,Client client)throws SQLException;
	public void clearPasswordTemp(String deviceId)throws SQLException;
	public boolean clientExist(String clientId) throws SQLException;
	public boolean clientPending(String clientEmail) throws SQLException;
	public boolean deviceExist(String deviceId) throws SQLException;
	public boolean clientBounded(String clientEmail, String deviceId) throws SQLException;
	public boolean mappingExist(String clientEmail, String deviceId) throws SQLException;
	public String retrieveKeyStatus(String deviceId, String clientEmail) throws SQLException;
	public int getKeyNumStatus(String clientEmail, String deviceId, String status) throws SQLException;
	public  int getDeviceNumStatus(String userId, String status) throws SQLException;
	public  void sendKey(Client client, Mapping mapping) throws SQLException;
	public  void  receiveKey(String clientEmail, String deviceId, String deviceName) throws SQLException;
	/**
	 * Takes the server's clients, mappings, devices and records together with the user id in one
	 * call.
	 */
	public void save_ServerToDB(ArrayList<Client> clients, ArrayList<Mapping> mappings, ArrayList<Device> devices, ArrayList<Record> records, String userId)throws SQLException;
	public void syncLocalMappings_Key(ArrayList<Mapping> mappings)throws SQLException;
	/**
	 * The device sync variants differ in their last argument, a username here and the caller's own
	 * email in syncDevice.
	 */
	public void syncLocalMappings_Device(ArrayList<Mapping> mappings,ArrayList<Device> devices, String username)throws SQLException;
	public void syncKey(ArrayList<Client> clients, ArrayList<Mapping> mappings)throws SQLException;
	public void syncDevice(ArrayList<Client> clients, ArrayList<Mapping> mappings, ArrayList<Device> devices, String selfEmail)throws SQLException;
	public void syncRecord(ArrayList<Record> records)throws SQLException;
	public String device_auto_connect(String deviceId) throws SQLException;
	
	//device info db operation
	public  String getDeviceVersion(String deviceId)throws SQLException;
	public  String getDownloadVersion(String deviceId)throws SQLException;
	public  String getDeviceLocation(String deviceId)throws SQLException;
	public  String getDeviceBattery(String deviceId)throws SQLException;

}
