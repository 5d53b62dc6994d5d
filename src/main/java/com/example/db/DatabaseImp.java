/*
 * Keeps a local SQLite copy of clients, devices, client-to-device key mappings, event records and
 * temporary passwords, and offers inserts, updates, deletes, lookups and server-sync routines over
 * them. The nested helper creates the five tables on first open and, when the schema version
 * rises, drops and recreates all of them, so an upgrade discards local data. open() must run
 * before any other method, because every query goes through the handle it stores. Mappings link a
 * client to a device by email and device id rather than by row id. The sync methods insert what
 * the server sends, update rows present on both sides, then delete local mappings and devices that
 * the server no longer lists.
 */
package com.example.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.model.Client;
import com.example.model.Device;
import com.example.model.Mapping;
import com.example.model.Password_Temp;
import com.example.model.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One instance holds at most one live helper and handle at a time. Every method except the
 * constructor, open and close works on the handle that the last open() returned.
 */
public class DatabaseImp implements Database{

    /**
     * Auto-increment primary key name shared by all five tables. Rows are never looked up by it;
     * lookups go through the text id columns, which carry no uniqueness constraint.
     */
    public static final String KEY_ROWID="_num";
    public static final String KEY_CLIENTID="_client_id";
    public static final String KEY_CLIENTNAME="_client_name";
    public static final String KEY_CLIENTEMAIL="_client_email";
    public static final String KEY_DEVICEID="_device_id";
    public static final String KEY_DEVICENAME="_device_name";
    /**
     * Auto-connect flag stored as text. createDevice writes Integer.toString, for example 1
     * becomes "1". The sync paths put an int, which the TEXT column stores as text. getDevice
     * reads it back with parseInt, and getAutoDeviceIds treats only 1 as set.
     */
    public static final String KEY_DEVICEAUTO="_device_auto_connect";
    /**
     * Key type of a mapping. createDevice writes "admin" for the device's creator,
     * getActiveDevices(String) selects on "admin", and retrieveKeyType falls back to "anytime"
     * when no mapping exists.
     */
    public static final String KEY_KEYTYPE="_key_type";
    /**
     * Key status of a mapping. The code reads and writes "active" and "pending", and the two-pass
     * device and client listings keep only rows with one of these two values.
     */
    public static final String KEY_KEYSTATUS="_key_status";
    public static final String KEY_SENTBY="_key_sentby";
    public static final String KEY_EVENT="_event";
    public static final String KEY_EVENT_TYPE="_event_type";
    /**
     * Event time in milliseconds since the epoch, taken from Date.getTime. Record listings sort on
     * it, and updateRecordId uses it to find the row to change.
     */
    public static final String KEY_DATE="_date";
    public static final String KEY_DEVICEKEY="_device_key";
    public static final String KEY_DEVICE_BATTERY="_device_battery";
    public static final String KEY_DEVICE_LOCATION="_device_location";
    public static final String KEY_DEVICE_CATEGORY="_device_category";
    public static final String KEY_DEVICE_VERSION="_device_version";
    public static final String KEY_DOWNLOAD_VERSION="_download_version";
    public static final String KEY_RECORDID="_record_id";
    public static final String KEY_PASSWORDID="_password_id";
    public static final String KEY_PASSWORD="_password_temp";
    /**
     * Used flag of a temporary password, stored as the decimal text of an int and parsed back with
     * Integer.parseInt in getPasswordsTemp.
     */
    public static final String KEY_PASSWORD_USED="_password_used";
    /**
     * Per-device RSSI limit stored as text and parsed as an int by getDevice and
     * retrieveOnOffLimit. A value that is not a number makes those parses throw
     * NumberFormatException.
     */
    public static final String KEY_ON_OFF_RSSI_LIMIT="_on_off_rssi_limit";

    /**
     * File name passed to SQLiteOpenHelper, so the data lives in the app's private databases
     * directory under this name.
     */
    private static final String DATABASE_NAME="Client_db";
    private static final String DATABASE_TABLE_CLIENT="ClientTable";
    private static final String DATABASE_TABLE_DEVICE="DeviceTable";
    private static final String DATABASE_TABLE_MAPPING="MappingTable";
    private static final String DATABASE_TABLE_RECORD="RecordTable";
    private static final String DATABASE_TABLE_PASSWORD="PasswordTable";
    /**
     * Raising this number makes the helper run onUpgrade on the next open, which drops and
     * recreates every table.
     */
    private static final int DATABASE_VERSION=3;
    //^database's version

    private SQLiteDatabase ourDatabase;
    /**
     * Used only to build the helper in open(); nothing else reads it.
     */
    private final Context ourContext;

    /**
     * Replaced by a new helper on each open(); close() closes whichever helper was created last.
     */
    private DbHelper ourHelper;


    //constructor
    public DatabaseImp(Context c){
        // Only stores the context. No file is opened or created until open() is called.
        ourContext=c;
    }

    // selection arguments; null values are bound as the text "null"
    private static String[] args(String... values){
        String[] result=new String[values.length];
        for (int i=0; i<values.length; i++)
            result[i]=String.valueOf(values[i]);
        return result;
    }

    //open the database if exists, otherwise create it according to DbHelper
    public synchronized DatabaseImp open()throws SQLException
    {
        // getWritableDatabase creates the file and calls onCreate on first use, or onUpgrade when
        // the stored version is lower. It throws if the file cannot be opened for writing.
        // Synchronized with close and syncDevice so that a sync does not run while the handle is
        // being swapped.
        ourHelper=new DbHelper(ourContext);
        ourDatabase=ourHelper.getWritableDatabase();
        return this;
    }
    public synchronized void close()
        {
            // Closing the helper closes the handle, but ourDatabase still refers to it. Any later
            // query throws IllegalStateException until open() is called again.
            ourHelper.close();
        }

    /**
     * Static, so it holds no reference to the outer instance and sees only the shared constants.
     */
    private static class DbHelper extends SQLiteOpenHelper{
        public DbHelper(Context context) {
            // The null CursorFactory selects the default cursor type, and DATABASE_VERSION drives
            // the choice between onCreate and onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            //rmb to go to superclass's constructor (context, name of the db, CursorFactory--null, version)
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, on an empty file. The client table puts no uniqueness on id or email, so
            // duplicates are possible; this is why the sync methods check clientExist and
            // clientPending before inserting.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_CLIENT + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CLIENTID + " TEXT NOT NULL, "
                    + KEY_CLIENTNAME + " TEXT NOT NULL, "
                    + KEY_CLIENTEMAIL + " TEXT NOT NULL);"
            );
            // Every device column is NOT NULL. If any getter returns null, the insert fails, and
            // SQLiteDatabase.insert reports that by returning -1 rather than throwing.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_DEVICE + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DEVICEID + " TEXT NOT NULL, "
                    + KEY_DEVICENAME + " TEXT NOT NULL, "
                    + KEY_DEVICEKEY + " TEXT NOT NULL, "
                    + KEY_DEVICEAUTO + " TEXT NOT NULL, "
                    + KEY_DEVICE_BATTERY + " TEXT NOT NULL, "
                    + KEY_DEVICE_LOCATION + " TEXT NOT NULL, "
                    + KEY_DEVICE_CATEGORY + " TEXT NOT NULL, "
                    + KEY_DEVICE_VERSION + " TEXT NOT NULL, "
                    + KEY_DOWNLOAD_VERSION + " TEXT NOT NULL, "
                    + KEY_ON_OFF_RSSI_LIMIT + " TEXT NOT NULL);"
            );
            // By convention there is one row per (email, device id) pair, but the schema does not
            // enforce it. mappingExist is what stops duplicates during sync.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_MAPPING + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DEVICEID + " TEXT NOT NULL, "
                    + KEY_CLIENTEMAIL + " TEXT NOT NULL, "
                    + KEY_KEYTYPE + " TEXT NOT NULL, "
                    + KEY_KEYSTATUS + " TEXT NOT NULL, "
                    + KEY_SENTBY + " TEXT NOT NULL);"
            );
            // LONG is not a native SQLite type, but the name gives the column integer affinity.
            // Record id and date written as decimal text are therefore stored as integers. The
            // event type is the only nullable column.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_RECORD + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_RECORDID + " LONG NOT NULL, "
                    + KEY_EVENT + " TEXT NOT NULL, "
                    + KEY_EVENT_TYPE + " TEXT, "
                    + KEY_DEVICEID + " TEXT NOT NULL, "
                    + KEY_DATE + " LONG NOT NULL);"
            );
            // Temporary passwords are tied to a device by its id. updatePasswordTemp replaces all
            // rows of a device as one set.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_PASSWORD + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_PASSWORDID + " TEXT NOT NULL, "
                    + KEY_PASSWORD + " TEXT NOT NULL, "
                    + KEY_DEVICEID + " TEXT NOT NULL, "
                    + KEY_PASSWORD_USED + " TEXT NOT NULL);"
            );

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all five tables whatever oldVersion is, then recreates them empty through
            // onCreate. No row survives a version bump.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CLIENT);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MAPPING);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RECORD);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PASSWORD);
            onCreate(db);
        }
    }
    // mutator --- CRUD
    //CRUD - create, read, update, delete

    @Override
    public long createClient(Client c) throws SQLException{
        // Returns the new row id, or -1 if the insert failed. No check for an existing client with
        // the same id or email is made.
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_CLIENTID, c.getId());
        cv1.put(KEY_CLIENTNAME, c.getName());
        cv1.put(KEY_CLIENTEMAIL, c.getEmail());
        return ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);
    }
    @Override
    public long createDevice(Device d, Client c) throws SQLException{
        // Writes the device row and then an admin, active mapping for c's email with an empty
        // sender. Only the mapping insert's row id is returned; the device insert's result is not
        // checked.
        ContentValues cv1=new ContentValues();

        cv1.put(KEY_DEVICEID, d.getId());
        cv1.put(KEY_DEVICENAME, d.getName());
        cv1.put(KEY_DEVICEKEY, d.getKey());
        // The int is stored as decimal text, for example 0 becomes "0", which getDevice later
        // parses back.
        cv1.put(KEY_DEVICEAUTO, Integer.toString(d.getAuto_connect()));
        cv1.put(KEY_DEVICE_BATTERY, d.getBattery());
        cv1.put(KEY_DEVICE_LOCATION, d.getLocation());
        cv1.put(KEY_DEVICE_CATEGORY, d.getTypecode());
        cv1.put(KEY_DEVICE_VERSION, d.getVersion_device());
        cv1.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
        cv1.put(KEY_ON_OFF_RSSI_LIMIT, d.getOn_off_rssi_limit());

        ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv1);
        ContentValues cv2=new ContentValues();
        cv2.put(KEY_CLIENTEMAIL, c.getEmail());
        cv2.put(KEY_DEVICEID, d.getId());
        // This admin plus active pair is exactly what getActiveDevices(String) selects, so a
        // device created here appears in the owner's device list.
        cv2.put(KEY_KEYTYPE, "admin");
        cv2.put(KEY_KEYSTATUS, "active");
        cv2.put(KEY_SENTBY, "");
        return ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);
    }
    @Override
    public void sendKey(Client c, Mapping mapping) throws SQLException{
        // Inserts a client row for c without checking whether its id or email already exists, so
        // sending to the same email twice leaves two client rows. The mapping then takes its email
        // from c, not from the mapping object.
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_CLIENTID, c.getId());
        cv1.put(KEY_CLIENTNAME, c.getName());
        cv1.put(KEY_CLIENTEMAIL, c.getEmail());
        ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);

        ContentValues cv2=new ContentValues();
        cv2.put(KEY_CLIENTEMAIL, c.getEmail());
        cv2.put(KEY_DEVICEID, mapping.getDevice_id());
        cv2.put(KEY_KEYTYPE, mapping.getType());
        cv2.put(KEY_KEYSTATUS, mapping.getStatus());
        cv2.put(KEY_SENTBY, mapping.getSent_by());

        ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);

    }
    /**
     * Linear scan of the server's in-memory client list by email. null means the email is absent
     * from that list, which is the test the sync methods use before adding a placeholder client.
     */
    String retrieveClientId(ArrayList<Client> clients, String email){
        for (Client c:clients) {
            if (c.getEmail().equals(email))
                return c.getId();
        }
        return null;
    }
    /**
     * Only the mapping held by selfEmail counts. With none, 0 is returned, which getAutoDeviceIds
     * does not treat as enabled.
     */
    public int retrieveDeviceAuto(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
        for (Mapping mapping : mappings) {
            if (mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail))
                return mapping.getAuto_connect();
        }
        return 0;
    }
    /**
     * The device name comes from the user's own mapping, not from the device object. Without a
     * matching mapping a fixed default name is stored.
     */
    public String retrieveDeviceName(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
        for (Mapping mapping : mappings) {
            if (mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail))
                return mapping.getDevice_name();
        }
        return "Slock";
    }
    /**
     * Same lookup as above for the RSSI limit, defaulting to 0 when selfEmail has no mapping for
     * the device.
     */
    public int retrieveRssiLimit(ArrayList<Mapping> mappings, String deviceId, String selfEmail){
        for (Mapping mapping : mappings) {
            if (mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(selfEmail))
                return mapping.getOn_off_rssi_limit();
        }
        return 0;
    }

    @Override
    public void save_ServerToDB(ArrayList<Client> clients, ArrayList<Mapping> mappings, ArrayList<Device> devices, ArrayList<Record> records, String selfEmail) throws SQLException {

        ContentValues cv1;
        //1:
        for (Client c:clients) {
            cv1 = new ContentValues();
            cv1.put(KEY_CLIENTID, c.getId());
            cv1.put(KEY_CLIENTNAME, c.getName());
            cv1.put(KEY_CLIENTEMAIL, c.getEmail());
            ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);
        }

        //2:
        for (Device d:devices) {
            cv1 = new ContentValues();
            cv1.put(KEY_DEVICEID, d.getId());
            // Name, auto-connect and RSSI limit come from selfEmail's mapping for this device,
            // while the other fields come from the device object.
            cv1.put(KEY_DEVICENAME, retrieveDeviceName(mappings, d.getId(), selfEmail));
            cv1.put(KEY_DEVICEKEY, d.getKey());
            cv1.put(KEY_DEVICEAUTO, retrieveDeviceAuto(mappings, d.getId(), selfEmail));
            cv1.put(KEY_DEVICE_BATTERY, d.getBattery());
            cv1.put(KEY_DEVICE_LOCATION, d.getLocation());
            cv1.put(KEY_DEVICE_CATEGORY, d.getTypecode());
            cv1.put(KEY_DEVICE_VERSION, d.getVersion_device());
            cv1.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
            cv1.put(KEY_ON_OFF_RSSI_LIMIT, retrieveRssiLimit(mappings, d.getId(), selfEmail));
            ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv1);
        }

        //3 & 4:
        //put in the mapping email found in mapping, not found in client table
        for (Mapping mapping:mappings) {
            if (retrieveClientId(clients, mapping.getEmail()) == null) {
                String uuid_temp = UUID.randomUUID().toString().replaceAll("-", "");
                cv1 = new ContentValues();
                cv1.put(KEY_CLIENTID, uuid_temp);
                cv1.put(KEY_CLIENTNAME, mapping.getEmail().substring(0, 3) + "...");
                cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());//case: mapping with getEmail() is not in the client table
                ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);

                ContentValues cv2 = new ContentValues();
                cv2.put(KEY_CLIENTEMAIL, mapping.getEmail());
                cv2.put(KEY_DEVICEID, mapping.getDevice_id());
                cv2.put(KEY_KEYTYPE, mapping.getType());
                cv2.put(KEY_KEYSTATUS, mapping.getStatus());
                cv2.put(KEY_SENTBY, mapping.getSent_by());
                ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);
            }
            else{
                // The email already has a client row from the first pass, so only the mapping is
                // written.
                cv1 = new ContentValues();
                cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
                cv1.put(KEY_DEVICEID, mapping.getDevice_id());
                cv1.put(KEY_KEYTYPE, mapping.getType());
                cv1.put(KEY_KEYSTATUS, mapping.getStatus());
                cv1.put(KEY_SENTBY, mapping.getSent_by());
                ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
            }
        }

        //5: link all record to the device local database
        for (Record r:records) {
            cv1 = new ContentValues();
            // The record id goes in as decimal text; the column's integer affinity stores it as a
            // number, which getRecords reads with getLong.
            cv1.put(KEY_RECORDID, Long.toString(r.getId()));
            cv1.put(KEY_EVENT, r.getEvent());
            cv1.put(KEY_EVENT_TYPE, r.getEvent_type());
            // Stored as epoch milliseconds, which is the value getRecords sorts on and
            // updateRecordId matches against.
            cv1.put(KEY_DATE, r.getDate().getTime());
            cv1.put(KEY_DEVICEID, r.getDevice_id());
            ourDatabase.insert(DATABASE_TABLE_RECORD, null, cv1);
        }
    }

    //update all clients, mappings and devices in the local database
    @Override
    public synchronized void syncDevice(ArrayList<Client> clients, ArrayList<Mapping> mappings, ArrayList<Device> devices, String selfEmail) throws SQLException {
        ContentValues cv1;
        for (Client c:clients) {
            // Existence is tested by server id. A placeholder client created earlier from a
            // mapping has a random id, so it fails this test and is caught by the email check
            // below.
            if (!clientExist(c.getId())) {
                Log.e("Test clientExist", "Ok, client not exist");
                // clientPending only checks whether any client row has this email. When one does,
                // updateClient replaces its id and name with the server's, which turns a
                // placeholder into the real record.
                if (clientPending(c.getEmail())) {
                    updateClient(c.getEmail(), c);
                } else {
                    cv1 = new ContentValues();
                    cv1.put(KEY_CLIENTID, c.getId());
                    cv1.put(KEY_CLIENTNAME, c.getName());
                    cv1.put(KEY_CLIENTEMAIL, c.getEmail());
                    ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);
                }
            }
            else
                updateClient(c.getEmail(), c);
        }

        for (Device d:devices) {
            // Devices already stored keep their name, key, battery, location and settings; only
            // the device version is refreshed from the server here.
            if (!deviceExist(d.getId())) {
                cv1 = new ContentValues();
                cv1.put(KEY_DEVICEID, d.getId());
                cv1.put(KEY_DEVICENAME, retrieveDeviceName(mappings, d.getId(), selfEmail));
                cv1.put(KEY_DEVICEKEY, d.getKey());
                cv1.put(KEY_DEVICEAUTO, retrieveDeviceAuto(mappings, d.getId(), selfEmail));
                cv1.put(KEY_DEVICE_BATTERY, d.getBattery());
                cv1.put(KEY_DEVICE_LOCATION, d.getLocation());
                cv1.put(KEY_DEVICE_CATEGORY, d.getTypecode());
                cv1.put(KEY_DEVICE_VERSION, d.getVersion_device());
                cv1.put(KEY_DOWNLOAD_VERSION, d.getVersion_download());
                cv1.put(KEY_ON_OFF_RSSI_LIMIT, retrieveRssiLimit(mappings, d.getId(), selfEmail));
                ourDatabase.insert(DATABASE_TABLE_DEVICE, null, cv1);
            }
            else{
                // The int version is stored as decimal text, for example 3 becomes "3".
                updateDeviceVersion(d.getId(), Integer.toString(d.getVersion_device()));
            }
        }

        for (Mapping mapping:mappings) {
            // A placeholder is added only when the email is missing from both the server client
            // list and the local client table. An email already stored locally, such as a
            // placeholder from an earlier sync, falls through to the duplicate check below.
            if (retrieveClientId(clients, mapping.getEmail()) == null && !clientPending(mapping.getEmail())) {
                //unknown client: add it with a random id and a name taken from the email prefix
                String uuid_temp = UUID.randomUUID().toString().replaceAll("-", "");
                cv1 = new ContentValues();
                cv1.put(KEY_CLIENTID, uuid_temp);
                cv1.put(KEY_CLIENTNAME, mapping.getEmail().substring(0, 3) + "...");
                cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());//case: mapping with getEmail() is not in the client table
                ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);

                ContentValues cv2 = new ContentValues();
                cv2.put(KEY_CLIENTEMAIL, mapping.getEmail());
                cv2.put(KEY_DEVICEID, mapping.getDevice_id());
                cv2.put(KEY_KEYTYPE, mapping.getType());
                cv2.put(KEY_KEYSTATUS, mapping.getStatus());
                cv2.put(KEY_SENTBY, mapping.getSent_by());
                ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);
            }
            else{
                // Inserts a mapping only when the pair is absent. An existing pair keeps its type
                // and sender, and its status is overwritten afterwards by
                // syncLocalMappings_Device.
                if (!mappingExist(mapping.getEmail(), mapping.getDevice_id())) {
                    cv1 = new ContentValues();
                    cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
                    cv1.put(KEY_DEVICEID, mapping.getDevice_id());
                    cv1.put(KEY_KEYTYPE, mapping.getType());
                    cv1.put(KEY_KEYSTATUS, mapping.getStatus());
                    cv1.put(KEY_SENTBY, mapping.getSent_by());
                    ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
                }
            }
        }
        // Must run after the inserts above. Otherwise newly listed pairs would not yet exist
        // locally to receive their status, and devices just inserted could not be checked against
        // the server list.
        syncLocalMappings_Device(mappings, devices, selfEmail);
    }
    @Override
    public void updateDeviceVersion(String deviceId, String deviceVersion) throws SQLException{
        // The device id is written back unchanged along with the version. Every row with this id
        // is updated, and an unknown id changes nothing.
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DEVICE_VERSION, deviceVersion);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void updateDeviceLocation(String deviceId, String deviceLocation) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DEVICE_LOCATION, deviceLocation);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    /**
     * The int is put directly; the column's TEXT affinity stores it as text, which
     * retrieveOnOffLimit parses back.
     */
    public void updateRssiLimit(String deviceId, int rssi_limit) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_ON_OFF_RSSI_LIMIT, rssi_limit);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void updateDownloadVersion(String deviceId, String downloadVersion) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DOWNLOAD_VERSION, downloadVersion);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    /**
     * Two records match when either their ids or their timestamps are equal. Both are compared as
     * decimal strings, which gives the same result as comparing the longs. For example, an
     * incoming id 7 at 1000 ms matches a stored id 9 at 1000 ms.
     */
    public static boolean containRecord(ArrayList <Record> records, Record record){
        for (Record r:records) {
            if (Long.toString(record.getId()).equals(Long.toString(r.getId())) || Long.toString(record.getDate().getTime()).equals(Long.toString(r.getDate().getTime()))){
                return true;
            }
        }
        return false;
    }
    @Override
    public void syncRecord(ArrayList<Record> records) throws SQLException{
        // The local snapshot is taken once, so each incoming record is checked only against rows
        // stored before this call, not against records inserted earlier in the same loop.
        ArrayList<Record> records_current= getRecords();
        for (Record r:records) {

            // A match leads to updateRecord, which selects rows by record id and rewrites only the
            // event text.
            if (!containRecord(records_current, r))
                createRecord(r);
            else
                updateRecord(r);
        }
    }
    @Override
    public void syncKey(ArrayList<Client> clients, ArrayList<Mapping> mappings) throws SQLException {
        ContentValues cv1;
        for (Client c:clients) {
            if (!clientExist(c.getId())) {
                Log.e("Test clientExist", "Ok, client not exist");
                if (clientPending(c.getEmail())) {
                    updateClient(c.getEmail(), c);
                } else {
                    cv1 = new ContentValues();
                    cv1.put(KEY_CLIENTID, c.getId());
                    cv1.put(KEY_CLIENTNAME, c.getName());
                    cv1.put(KEY_CLIENTEMAIL, c.getEmail());
                    ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);
                }
            }
            else
                updateClient(c.getEmail(), c);
        }
        for (Mapping mapping:mappings) {
            // Same rule as in syncDevice: a placeholder client plus mapping only when the email is
            // unknown both to the server list and to the local client table.
            if (retrieveClientId(clients, mapping.getEmail()) == null && !clientPending(mapping.getEmail())) {
                //unknown client: add it with a random id and a name taken from the email prefix
                String uuid_temp = UUID.randomUUID().toString().replaceAll("-", "");
                cv1 = new ContentValues();
                cv1.put(KEY_CLIENTID, uuid_temp);
                cv1.put(KEY_CLIENTNAME, mapping.getEmail().substring(0, 3) + "...");
                cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());//case: mapping with getEmail() is not in the client table
                ourDatabase.insert(DATABASE_TABLE_CLIENT, null, cv1);

                ContentValues cv2 = new ContentValues();
                cv2.put(KEY_CLIENTEMAIL, mapping.getEmail());
                cv2.put(KEY_DEVICEID, mapping.getDevice_id());
                cv2.put(KEY_KEYTYPE, mapping.getType());
                cv2.put(KEY_KEYSTATUS, mapping.getStatus());
                cv2.put(KEY_SENTBY, mapping.getSent_by());
                ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv2);
            }
            else{
                if (!mappingExist(mapping.getEmail(), mapping.getDevice_id())) {
                    cv1 = new ContentValues();
                    cv1.put(KEY_CLIENTEMAIL, mapping.getEmail());
                    cv1.put(KEY_DEVICEID, mapping.getDevice_id());
                    cv1.put(KEY_KEYTYPE, mapping.getType());
                    cv1.put(KEY_KEYSTATUS, mapping.getStatus());
                    cv1.put(KEY_SENTBY, mapping.getSent_by());
                    ourDatabase.insert(DATABASE_TABLE_MAPPING, null, cv1);
                }
            }
        }
        // Runs after the inserts, so every server pair now exists locally and takes the server's
        // status instead of being deleted.
        syncLocalMappings_Key(mappings);
    }

    @Override
    public void deleteClient(String clientEmail, String deviceId) throws SQLException {
        // Removes only the mapping for this pair; the client row and the device row stay.
        ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_CLIENTEMAIL + "=?" + " AND " + KEY_DEVICEID + "=?", args(clientEmail, deviceId));
    }
    @Override
    public void deleteClientWithDevice(String deviceId, String clientEmail)throws SQLException{
        // Deletes every mapping of the device whatever its email, then the device row itself.
        // clientEmail plays no part in either selection.
        ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_DEVICEID + "=?", args(deviceId));
        ourDatabase.delete(DATABASE_TABLE_DEVICE, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void deleteMapping(String deviceId, String clientEmail) throws SQLException{
        // Same deletion as deleteClient with the parameters in the other order. The argument order
        // here must match the order of the two placeholders.
        ourDatabase.delete(DATABASE_TABLE_MAPPING, KEY_DEVICEID+ "=?" + " AND " + KEY_CLIENTEMAIL + "=?", args(deviceId, clientEmail));
    }

    @Override
    public void clearRecord() throws SQLException{
        // Empties all five tables but keeps the schema. SQLite keeps AUTOINCREMENT counters, so
        // new row ids continue from the previous highest.
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_CLIENT);
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_DEVICE);
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_MAPPING);
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_RECORD);
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_PASSWORD);
    }

    //Method Queries
    // accessors --- CRUD

    @Override
    public Client getClient(String deviceId, String clientEmail) throws SQLException{
        // Fills a Client from the first client row with this email and the first mapping row for
        // the pair. The type comes from a third query through retrieveKeyType, which falls back to
        // "anytime".
        Client c = new Client();
        String[] temp_c={KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
        Cursor cursor_c=ourDatabase.query(DATABASE_TABLE_CLIENT, temp_c, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);

        int index_name=cursor_c.getColumnIndex(KEY_CLIENTNAME);
        int index_id=cursor_c.getColumnIndex(KEY_CLIENTID);

        String[] temp_m={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor_m=ourDatabase.query(DATABASE_TABLE_MAPPING, temp_m, KEY_CLIENTEMAIL+"=?" + " AND " + KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);
        int index_status=cursor_m.getColumnIndex(KEY_KEYSTATUS);
        if( cursor_c != null)
        {
            c.setEmail(clientEmail);
            cursor_c.moveToFirst();
            cursor_m.moveToFirst();
            c.setName(cursor_c.getString(index_name));
            c.setId(cursor_c.getString(index_id));
            c.setStatus(cursor_m.getString(index_status));
            c.setType(retrieveKeyType(clientEmail, deviceId));
            cursor_c.close();
            cursor_m.close();
        }
        else
        {
            cursor_c.close();
            cursor_m.close();
            c=null;
        }
        return c;
    }
    @Override
    public ArrayList<Client> allClients(String clientEmail) throws SQLException{
        // For each device where clientEmail holds an active admin key, collects the other clients
        // with a pending or active key on it. contains relies on Client.equals to decide whether a
        // client seen on two devices is added once or twice.
        LinkedList<Device> devices= this.getActiveDevices(clientEmail);
        ArrayList<Client> all_clients=new ArrayList<Client>();
        for (Device d:devices) {
            ArrayList<Client> clients=getClients(clientEmail, d.getId());
            for (Client c:clients) {
                if (!all_clients.contains(c))
                    all_clients.add(c);
            }
        }
        return all_clients;
    }
    @Override
    public ArrayList<Client> getClients(String clientEmail, String deviceId) throws SQLException{

        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        // Reads the whole mapping table and filters in Java. A first pass adds pending keys and a
        // second adds active ones, so pending clients come first. clientEmail itself is left out,
        // and each match costs the extra queries made by getClient.
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        ArrayList<Client> clients=new ArrayList<Client>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientemail=cursor.getColumnIndex(KEY_CLIENTEMAIL);
        int index_key_status=cursor.getColumnIndex(KEY_KEYSTATUS);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_deviceId).equals(deviceId) && !cursor.getString(index_clientemail).equals(clientEmail) && cursor.getString(index_key_status).equals("pending"))
                clients.add(getClient(deviceId, cursor.getString(index_clientemail)));
        }
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_deviceId).equals(deviceId) && !cursor.getString(index_clientemail).equals(clientEmail) && cursor.getString(index_key_status).equals("active"))
                clients.add(getClient(deviceId, cursor.getString(index_clientemail)));
        }
        cursor.close();
        return clients;
    }
    @Override
    public int getKeyNumStatus(String clietEmail,String deviceId, String status) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_DEVICEID + "=?" + " AND "
                + KEY_CLIENTEMAIL + "!=?" + " AND " + KEY_KEYSTATUS + "=?", args(deviceId, clietEmail, status), null, null, null);
        int num= cursor.getCount();
        cursor.close();
        return num;
    }

    @Override
    public int getDeviceNumStatus(String clietEmail, String status) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL + "=?" + " AND " + KEY_KEYSTATUS + "=?", args(clietEmail, status), null, null, null);
        int num= cursor.getCount();
        cursor.close();
        return num;
    }
    //update the status of local mappings found on the server, delete the others

    @Override
    public void syncLocalMappings_Key(ArrayList<Mapping> mappings) throws SQLException{

        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String deviceId=cursor.getString(index_deviceId);
            String clientEmail=cursor.getString(index_clientEmail);
            boolean exist=false;
            for (Mapping mapping:mappings) {
                // The pair must match on both device id and email. A server mapping for the same
                // device under another email does not keep this row.
                if (mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(clientEmail)) {
                    exist=true;
                    updateMappingStatus(deviceId, clientEmail, mapping.getStatus());
                }
            }

            if (!exist)
                deleteMapping(deviceId, clientEmail);

        }
        cursor.close();
    }
    @Override
    public void syncLocalMappings_Device(ArrayList<Mapping> mappings, ArrayList<Device> devices, String username) throws SQLException{

        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor_m=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        int index_deviceId=cursor_m.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor_m.getColumnIndex(KEY_CLIENTEMAIL);


        for (cursor_m.moveToFirst(); !cursor_m.isAfterLast(); cursor_m.moveToNext()) {
            String deviceId=cursor_m.getString(index_deviceId);
            String clientEmail=cursor_m.getString(index_clientEmail);
            boolean exist=false;
            for (Mapping mapping:mappings) {
                if (mapping.getDevice_id().equals(deviceId) && mapping.getEmail().equals(clientEmail)) {
                    exist=true;
                    updateMappingStatus(deviceId, clientEmail, mapping.getStatus());
                }
            }

            if (!exist)
                deleteMapping(deviceId, clientEmail);

        }
        cursor_m.close();

        String[] temp1={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor_d=ourDatabase.query(DATABASE_TABLE_DEVICE, temp1, null, null, null, null, null);
        // Reuses the variable for the device cursor's column, which is a different index from the
        // mapping cursor's.
        index_deviceId=cursor_d.getColumnIndex(KEY_DEVICEID);


        for (cursor_d.moveToFirst(); !cursor_d.isAfterLast(); cursor_d.moveToNext()) {
            String deviceId=cursor_d.getString(index_deviceId);
            boolean exist=false;
            for (Device device:devices) {
                if (device.getId().equals(deviceId)) {
                    exist=true;
                }
            }
            if (!exist)
                deleteClientWithDevice(deviceId,username);

        }
        cursor_d.close();
    }
    @Override
    public Device getDevice(String email, String deviceId) throws SQLException{
        Device d = new Device();

        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId), null, null, null);

        int index_name=cursor.getColumnIndex(KEY_DEVICENAME);
        int index_key=cursor.getColumnIndex(KEY_DEVICEKEY);
        int index_auto_connect=cursor.getColumnIndex(KEY_DEVICEAUTO);
        int index_device_battery=cursor.getColumnIndex(KEY_DEVICE_BATTERY);
        int index_device_location=cursor.getColumnIndex(KEY_DEVICE_LOCATION);
        int index_device_category=cursor.getColumnIndex(KEY_DEVICE_CATEGORY);
        int index_device_version=cursor.getColumnIndex(KEY_DEVICE_VERSION);
        int index_device_sync=cursor.getColumnIndex(KEY_DOWNLOAD_VERSION);
        int index_on_off_limit=cursor.getColumnIndex(KEY_ON_OFF_RSSI_LIMIT);

        if( cursor != null)
        {
            d.setId(deviceId);
            cursor.moveToFirst();
            d.setName(cursor.getString(index_name));
            d.setKey(cursor.getString(index_key));
            // The text was written from an int by createDevice or the sync paths, for example "1"
            // is parsed to 1.
            d.setAuto_connect(Integer.parseInt(cursor.getString(index_auto_connect)));
            d.setBattery(cursor.getString(index_device_battery));
            d.setLocation(cursor.getString(index_device_location));
            d.setTypecode(cursor.getString(index_device_category));
            d.setVersion_device(Integer.parseInt(cursor.getString(index_device_version)));
            d.setVersion_download(Integer.parseInt(cursor.getString(index_device_sync)));
            d.setOn_off_rssi_limit(Integer.parseInt(cursor.getString(index_on_off_limit)));
            d.setType(retrieveKeyType(email, deviceId));
            cursor.close();
        }
        else
        {
            cursor.close();
            d=null;
        }
        return d;
    }
    @Override
    public boolean deviceExist(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp, KEY_DEVICEID+"=?", args(deviceId), null, null, null);

        boolean exist= cursor.getCount()!=0;
        cursor.close();
        return exist;
    }
    @Override
    public boolean clientExist(String clientId) throws SQLException{
        String[] temp={KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTID+"=?", args(clientId), null, null, null);

        boolean exist= cursor.getCount()!=0;
        cursor.close();
        return exist;
    }

    @Override
    public boolean clientBounded(String clientEmail, String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL +"=?" + " AND " + KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);
        boolean exist=cursor.getCount()!=0;
        cursor.close();
        return exist;
    }
    @Override
    public boolean mappingExist(String clientEmail, String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_DEVICEID+"=?" + " AND " + KEY_CLIENTEMAIL + "=?", args(deviceId, clientEmail), null, null, null);
        boolean exist=cursor.getCount()!=0;
        cursor.close();
        return exist;
    }
    @Override
    public boolean clientPending(String clientEmail) throws SQLException{
        String[] temp={KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);
        boolean exist= cursor.getCount()!=0;
        cursor.close();
        return exist;

    }
    @Override
    public String device_auto_connect(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        int index_auto_connect=cursor.getColumnIndex(KEY_DEVICEAUTO);
        String auto;

        if( cursor != null)
        {
            cursor.moveToFirst();
            auto=cursor.getString(index_auto_connect);
            cursor.close();
        }
        else
        {
            cursor.close();
            auto="0";

        }
        return auto;
    }
    @Override
    public String retrieveDeviceName(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return null;
        }
        int index_device_name=cursor.getColumnIndex(KEY_DEVICENAME);
        Log.e("Test DB", "index_device_name: "+index_device_name);
        String name;

        if( cursor != null)
        {
            cursor.moveToFirst();
            name=cursor.getString(index_device_name);
            cursor.close();
        }
        else
        {
            cursor.close();
            name="Slock";

        }
        return name;
    }
    /**
     * Returns 0 when the device is unknown; otherwise parses the stored text, for example "-70"
     * becomes -70.
     */
    public int retrieveOnOffLimit(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        int limit=0;
        if (cursor.getCount()==0){
            cursor.close();
            return limit;
        }

        int limit_column=cursor.getColumnIndex(KEY_ON_OFF_RSSI_LIMIT);
        Log.e("Test DB", "index_on_off_limit: "+limit_column);

        if( cursor != null)
        {
            cursor.moveToFirst();
            limit=Integer.parseInt(cursor.getString(limit_column));
            cursor.close();
        }
        else
            cursor.close();

        return limit;
    }
    @Override
    public String getDeviceBattery(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return "--";
        }
        int index_device_battery=cursor.getColumnIndex(KEY_DEVICE_BATTERY);
        Log.e("Test DB", "index_device_battery: "+index_device_battery);
        String battery;

        if( cursor != null)
        {
            cursor.moveToFirst();
            battery=cursor.getString(index_device_battery);
            cursor.close();
        }
        else
        {
            cursor.close();
            battery="--";

        }
        return battery;
    }
    @Override
    public String getDeviceLocation(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return "";
        }
        int index_device_location=cursor.getColumnIndex(KEY_DEVICE_LOCATION);
        Log.e("Test DB", "index_device_location: "+index_device_location);
        String location;

        if( cursor != null)
        {
            cursor.moveToFirst();
            location=cursor.getString(index_device_location);
            cursor.close();
        }
        else
        {
            cursor.close();
            location="";

        }
        return location;
    }
    /**
     * An unknown device yields an empty string, the same fallback as the location lookup.
     */
    public String getDeviceCategory(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return "";
        }
        int index_device_category=cursor.getColumnIndex(KEY_DEVICE_CATEGORY);
        Log.e("Test DB", "index_device_category: "+index_device_category);
        String category;

        if( cursor != null)
        {
            cursor.moveToFirst();
            category=cursor.getString(index_device_category);
            cursor.close();
        }
        else
        {
            cursor.close();
            category="";

        }
        return category;
    }

    @Override
    public String getDeviceVersion(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return "--";
        }
        int index_device_version=cursor.getColumnIndex(KEY_DEVICE_VERSION);
        Log.e("Test DB", "index_device_version: "+index_device_version);
        String version;

        if( cursor != null)
        {
            cursor.moveToFirst();
            version=cursor.getString(index_device_version);
            cursor.close();
        }
        else
        {
            cursor.close();
            version="0";

        }
        return version;
    }

    @Override
    public String getDownloadVersion(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        if (cursor.getCount()==0){
            cursor.close();
            return "--";
        }
        int index_download_version=cursor.getColumnIndex(KEY_DOWNLOAD_VERSION);
        Log.e("Test DB", "index_download_version: "+index_download_version);
        String version;

        if( cursor != null)
        {
            cursor.moveToFirst();
            version=cursor.getString(index_download_version);
            cursor.close();
        }
        else
        {
            cursor.close();
            version="0";

        }
        return version;
    }



    @Override
    public String retrieveClientId(String clientEmail) throws SQLException{
        String[] temp={KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);
        int index_client_id=cursor.getColumnIndex(KEY_CLIENTID);
        Log.e("Test DB", "index_client_id: "+index_client_id);
        String id;

        if( (cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            id=cursor.getString(index_client_id);
            cursor.close();
        }
        else
        {
            cursor.close();
            id=null;

        }
        return id;
    }
    @Override
    public String retrieveClientName(String clientEmail) throws SQLException{
        String[] temp={KEY_CLIENTID, KEY_CLIENTNAME, KEY_CLIENTEMAIL};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_CLIENT, temp, KEY_CLIENTEMAIL+"=?", args(clientEmail), null, null, null);
        int index_client_name=cursor.getColumnIndex(KEY_CLIENTNAME);
        Log.e("Test DB", "index_client_name: "+index_client_name);
        String name;

        if( cursor != null)
        {
            cursor.moveToFirst();
            name=cursor.getString(index_client_name);
            cursor.close();
        }
        else
        {
            cursor.close();
            name=clientEmail;

        }
        return name;

    }
    @Override
    public String retrieveKey(String deviceId) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_DEVICENAME, KEY_DEVICEKEY, KEY_DEVICEAUTO, KEY_DEVICE_BATTERY, KEY_DEVICE_LOCATION, KEY_DEVICE_CATEGORY, KEY_DEVICE_VERSION, KEY_DOWNLOAD_VERSION, KEY_ON_OFF_RSSI_LIMIT};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_DEVICE, temp,  KEY_DEVICEID+"=?", args(deviceId), null, null, null);
        int index_key=cursor.getColumnIndex(KEY_DEVICEKEY);
        Log.e("Test DB", "index_key: "+index_key);
        String key;
        if( (cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            key=cursor.getString(index_key);
            cursor.close();
        }
        else
        {
            cursor.close();
            key="";
        }
        return key;
    }
    @Override
    public String retrieveKeyType(String clientEmail, String deviceId) throws SQLException{

        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=?" + " AND " + KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);
        int index_keytype=cursor.getColumnIndex(KEY_KEYTYPE);
        String type;
        if ((cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            type=cursor.getString(index_keytype);
            cursor.close();
        }

        else {
            cursor.close();
            type="anytime";
        }
        return type;
    }
    @Override
    public String retrieveKeyStatus(String deviceId, String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=?" + " AND " + KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

        int index_keystatus=cursor.getColumnIndex(KEY_KEYSTATUS);
        String status;
        if( (cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            status=cursor.getString(index_keystatus);
            cursor.close();
        }

        else {
            cursor.close();
            status="active";
        }
        return status;
    }

    @Override
    public String retrievePasswordUsed(String passwordId) throws SQLException{
        String[] temp={KEY_PASSWORDID, KEY_PASSWORD, KEY_DEVICEID, KEY_PASSWORD_USED};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_PASSWORD, temp, KEY_PASSWORDID+"=?", args(passwordId), null, null, null);

        int index_used=cursor.getColumnIndex(KEY_PASSWORD_USED);
        String used;
        if( (cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            used=cursor.getString(index_used);
            cursor.close();
        }

        else {
            cursor.close();
            used="1";
        }
        return used;
    }

    @Override
    public String retrieveKeySender(String deviceId, String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=?" + " AND " + KEY_DEVICEID+"=?", args(clientEmail, deviceId), null, null, null);

        int index_key_sender=cursor.getColumnIndex(KEY_SENTBY);
        String sender;
        if( (cursor != null) && (cursor.getCount() != 0))
        {
            cursor.moveToFirst();
            sender=cursor.getString(index_key_sender);
            cursor.close();
        }

        else {
            cursor.close();
            sender="";
        }
        return sender;
    }

    @Override
    public void setDeviceAuto(String deviceId, String auto) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DEVICEAUTO, auto);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void setDeviceName(String deviceId, String deviceName) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DEVICENAME, deviceName);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void setDeviceBattery(String deviceId, String deviceBattery) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_DEVICEID, deviceId);
        cv1.put(KEY_DEVICE_BATTERY, deviceBattery);
        ourDatabase.update(DATABASE_TABLE_DEVICE, cv1, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public void setClientNickname(String clientId, String nickname) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_CLIENTNAME, nickname);
        ourDatabase.update(DATABASE_TABLE_CLIENT, cv1, KEY_CLIENTID + "=?", args(clientId));
    }
    @Override
    public void updateClientName (Client c) throws SQLException {
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_CLIENTID, c.getId());
        cv1.put(KEY_CLIENTNAME, c.getName());
        ourDatabase.update(DATABASE_TABLE_CLIENT, cv1, KEY_CLIENTID+"=?", args(c.getId()));
    }

    @Override
    public void updatePasswordUsed(String passwordId, int used) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_PASSWORDID, passwordId);
        cv1.put(KEY_PASSWORD_USED, Integer.toString(used));
        ourDatabase.update(DATABASE_TABLE_PASSWORD, cv1, KEY_PASSWORDID + "=?", args(passwordId));
    }

    @Override
    public void updateMappingStatus(String deviceId, String clientEmail, String status){
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_KEYSTATUS, status);
        ourDatabase.update(DATABASE_TABLE_MAPPING, cv1, KEY_DEVICEID+"=? AND " + KEY_CLIENTEMAIL + "=?", args(deviceId, clientEmail));
    }
    @Override
    public void updateClient (String currentEmail, Client c) throws SQLException {
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_CLIENTNAME, c.getName());
        cv1.put(KEY_CLIENTID, c.getId());
        ourDatabase.update(DATABASE_TABLE_CLIENT, cv1, KEY_CLIENTEMAIL+"=?", args(currentEmail));
    }
    /**
     * Finds rows by their millisecond timestamp, written into the selection as a quoted literal
     * rather than a placeholder. Every record with that exact time gets the new id and event.
     */
    public void updateRecordId(Record record, long record_id, String event){
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_RECORDID, record_id);
        cv1.put(KEY_EVENT, event);
        ourDatabase.update(DATABASE_TABLE_RECORD, cv1, KEY_DATE+"='"+record.getDate().getTime()+"'", null);
    }
    /**
     * Finds rows by record id and rewrites only the event text. Event type, date and device stay
     * unchanged.
     */
    public void updateRecord(Record record){
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_EVENT, record.getEvent());
        ourDatabase.update(DATABASE_TABLE_RECORD, cv1, KEY_RECORDID+"='"+record.getId()+"'", null);
    }
    @Override
    public void receiveKey(String clientEmail, String deviceId, String deviceName) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_KEYSTATUS, "active");
        ourDatabase.update(DATABASE_TABLE_MAPPING, cv1, KEY_CLIENTEMAIL+"=?"+" AND "+KEY_DEVICEID+"=?", args(clientEmail, deviceId));

        ContentValues cv2=new ContentValues();
        cv2.put(KEY_DEVICENAME, deviceName);

        ourDatabase.update(DATABASE_TABLE_DEVICE, cv2, KEY_DEVICEID + "=?", args(deviceId));
    }
    @Override
    public LinkedList<Device> getDevices(String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        LinkedList<Device> devices=new LinkedList<Device>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);
        int index_key_status=cursor.getColumnIndex(KEY_KEYSTATUS);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_clientEmail).equals(clientEmail) && cursor.getString(index_key_status).equals("pending"))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_clientEmail).equals(clientEmail) && cursor.getString(index_key_status).equals("active"))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        cursor.close();
        return devices;
    }

    @Override
    public LinkedList<Device> getActiveDevices(String username, String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        LinkedList<Device> devices=new LinkedList<Device>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);
        int index_key_status=cursor.getColumnIndex(KEY_KEYSTATUS);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (retrieveKeyStatus(cursor.getString(index_deviceId), username).equals("active") && cursor.getString(index_clientEmail).equals(clientEmail) && cursor.getString(index_key_status).equals("pending"))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (retrieveKeyStatus(cursor.getString(index_deviceId), username).equals("active") && cursor.getString(index_clientEmail).equals(clientEmail) && cursor.getString(index_key_status).equals("active"))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        cursor.close();
        return devices;
    }
    @Override
    public LinkedList<Device> getActiveDevices(String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_KEYSTATUS+"='active'" + " AND " + KEY_KEYTYPE+"='admin'", null, null, null, null);
        LinkedList<Device> devices=new LinkedList<Device>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_clientEmail).equals(clientEmail))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        cursor.close();
        return devices;
    }
    /**
     * Devices on which clientEmail holds a pending key, in the order the query returns them.
     */
    public LinkedList<Device> getPendingDevices(String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_KEYSTATUS+"='pending'", null, null, null, null);
        LinkedList<Device> devices=new LinkedList<Device>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_clientEmail).equals(clientEmail))
                devices.add(getDevice(clientEmail, cursor.getString(index_deviceId)));
        }
        cursor.close();
        return devices;
    }

    @Override
    public LinkedList<String> getActiveIds(String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, KEY_CLIENTEMAIL+"=?" + " AND " + KEY_KEYSTATUS+"='active'", args(clientEmail), null, null, null);
        LinkedList<String> ids=new LinkedList<String>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);


        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            ids.add(cursor.getString(index_deviceId));
        }
        cursor.close();
        return ids;
    }
    @Override
    public LinkedList<String> getAutoDeviceIds(String clientEmail) throws SQLException{
        String[] temp={KEY_DEVICEID, KEY_CLIENTEMAIL, KEY_KEYTYPE, KEY_KEYSTATUS, KEY_SENTBY};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_MAPPING, temp, null, null, null, null, null);
        LinkedList<String> device_ids=new LinkedList<String>();

        int index_deviceId=cursor.getColumnIndex(KEY_DEVICEID);
        int index_clientEmail=cursor.getColumnIndex(KEY_CLIENTEMAIL);

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (cursor.getString(index_clientEmail).equals(clientEmail)){
                Device d=getDevice(clientEmail, cursor.getString(index_deviceId));
                if (d.getAuto_connect()==1){

                    device_ids.add(d.getId());
                }
            }
        }
        cursor.close();
        return device_ids;
    }

    @Override
    public void createRecord(Record r) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_RECORDID, Long.toString(r.getId()));
        cv1.put(KEY_EVENT, r.getEvent());
        Log.i("DatabaseImp", "event type: "+r.getEvent_type());
        cv1.put(KEY_EVENT_TYPE, r.getEvent_type());
        cv1.put(KEY_DATE, r.getDate().getTime());
        cv1.put(KEY_DEVICEID, r.getDevice_id());
        ourDatabase.insert(DATABASE_TABLE_RECORD, null, cv1);
    }

    @Override
    public void createTempPassword(Password_Temp password) throws SQLException{
        ContentValues cv1=new ContentValues();
        cv1.put(KEY_PASSWORDID, password.getId());
        cv1.put(KEY_PASSWORD, password.getPassword());
        cv1.put(KEY_DEVICEID, password.getDevice_id());
        cv1.put(KEY_PASSWORD_USED,Integer.toString(password.getUsed()));
        ourDatabase.insert(DATABASE_TABLE_PASSWORD, null, cv1);
    }

    @Override
    public ArrayList<Record> getRecords() throws SQLException{
        String[] temp={KEY_RECORDID, KEY_EVENT, KEY_EVENT_TYPE, KEY_DATE, KEY_DEVICEID};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_RECORD, temp, null, null, null, null, KEY_DATE+" ASC");
        ArrayList<Record> records=new ArrayList<Record>();

        int index_id=cursor.getColumnIndex(KEY_RECORDID);
        int index_event=cursor.getColumnIndex(KEY_EVENT);
        int index_event_type=cursor.getColumnIndex(KEY_EVENT_TYPE);
        int index_date=cursor.getColumnIndex(KEY_DATE);
        int index_deviceid=cursor.getColumnIndex(KEY_DEVICEID);
        Long m;
        for(cursor.moveToLast(); !cursor.isBeforeFirst();cursor.moveToPrevious() )
        {
            Long id=cursor.getLong(index_id);
            m=cursor.getLong(index_date);
            Record r=new Record(id,cursor.getString(index_event), cursor.getString(index_deviceid), new Date(m));

            r.setEvent_type(cursor.getString(index_event_type));

            records.add(r);
        }
        cursor.close();
        return records;
    }
    @Override
    public void updatePasswordTemp(String deviceId, ArrayList<Password_Temp> password_temp_list) throws SQLException{
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_PASSWORD + " where " + KEY_DEVICEID + " = ?", args(deviceId));
        for (Password_Temp password : password_temp_list) {
            createTempPassword(password);
        }
    }

    @Override
    public void clearPasswordTemp(String deviceId) throws SQLException{
        ourDatabase.execSQL("delete from "+ DATABASE_TABLE_PASSWORD + " where " + KEY_DEVICEID + " = ?", args(deviceId));
    }
    @Override
    public LinkedList<Record> getRecords(String deviceId) throws SQLException{
        String[] temp={KEY_RECORDID, KEY_EVENT, KEY_EVENT_TYPE, KEY_DATE, KEY_DEVICEID};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_RECORD, temp, null, null, null, null, KEY_DATE+" ASC");
        LinkedList<Record> records=new LinkedList<Record>();

        int index_id=cursor.getColumnIndex(KEY_RECORDID);
        int index_event=cursor.getColumnIndex(KEY_EVENT);
        int index_event_type=cursor.getColumnIndex(KEY_EVENT_TYPE);
        int index_date=cursor.getColumnIndex(KEY_DATE);
        int index_deviceid=cursor.getColumnIndex(KEY_DEVICEID);
        Long m;
        for(cursor.moveToLast(); !cursor.isBeforeFirst();cursor.moveToPrevious() )
        {
            m=cursor.getLong(index_date);
            if (cursor.getString(index_deviceid).equals(deviceId)){
                Record r=new Record(cursor.getLong(index_id),cursor.getString(index_event), cursor.getString(index_deviceid), new Date(m));
                r.setEvent_type(cursor.getString(index_event_type));
                records.add(r);
            }

        }
        cursor.close();
        return records;
    }
    @Override
    public LinkedList<Password_Temp> getPasswordsTemp(String deviceId) throws SQLException{
        String[] temp={KEY_PASSWORDID, KEY_PASSWORD, KEY_DEVICEID, KEY_PASSWORD_USED};
        Cursor cursor=ourDatabase.query(DATABASE_TABLE_PASSWORD, temp, null, null, null, null, null);
        LinkedList<Password_Temp> password_list=new LinkedList<Password_Temp>();

        int index_passwordid=cursor.getColumnIndex(KEY_PASSWORDID);
        int index_password=cursor.getColumnIndex(KEY_PASSWORD);
        int index_deviceid=cursor.getColumnIndex(KEY_DEVICEID);
        int index_password_used=cursor.getColumnIndex(KEY_PASSWORD_USED);
        for(cursor.moveToLast(); !cursor.isBeforeFirst();cursor.moveToPrevious() )
        {
            if (cursor.getString(index_deviceid).equals(deviceId)){
                Password_Temp new_password = new Password_Temp(cursor.getString(index_passwordid),cursor.getString(index_password),cursor.getString(index_deviceid),Integer.parseInt(cursor.getString(index_password_used)));
                password_list.add(new_password);
            }

        }
        cursor.close();
        return password_list;
    }
}
