/*
 * Runs an over-the-air firmware update of one Bluetooth LE device from this screen. onCreate binds
 * BluetoothLeService and starts an LE scan. The scan callback connects to the device whose name
 * equals the passed-in device id. mGattUpdateReceiver then takes each broadcast in turn: service
 * discovery, an optional token read, encrypt and write handshake, reading the target's image
 * header by notification, and loading the image file from app storage. Pressing start writes the
 * file's image header to the identify characteristic, and a Timer then sends one 16-byte block per
 * PKT_INTERVAL to the block characteristic. The timer thread and the UI thread share mProgInfo,
 * mFileBuffer and mProgramming.
 */
package com.example.firmware;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ble.BleDefinedUUIDs;
import com.example.db.DatabaseImp;
import com.example.setting.DeviceMainActivity;
import com.example.tasks.UpdateDeviceVersioinTask;
import com.example.util.BaseActivity;
import com.evvoro.main.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ti.android.ble.common.BluetoothLeService;
import ti.android.ble.common.GattInfo;
import ti.android.util.Conversion;
import ti.android.util.CustomToast;

/**
 * The class-level annotation covers the String.format calls below, which format with the default
 * locale.
 */
@SuppressLint("DefaultLocale")
public class FwUpdateActivity extends BaseActivity{

    public static final String EXTRA_MESSAGE = "ti.android.ble.sensortag.MESSAGE"; 

    public  static final String EXTRAS_ACTIVITY_FROM = "ACTIVITY_FROM";
    public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ID = "BLE_DEVICE_ID";
    /**
     * Both come from the launching intent; mDeviceId is matched against advertised device names
     * and is also the key for every database lookup.
     */
    private String mDeviceName, mDeviceId;

    /**
     * Static and assigned in onCreate; onConnect reads connection state through it.
     */
    private static BluetoothManager mBluetoothManager;
    private BluetoothLeService mLeService;
    /**
     * Static so getPd can expose it; in this class it is only dismissed, in onDestroy.
     */
    static ProgressDialog pd;
    public static ProgressDialog getPd() {
        return pd;
    }

    private List<BluetoothGattService> mServiceList = null;
    /**
     * Set by displayServices; while true, repeated connect broadcasts do not rerun discovery.
     */
    private boolean mServicesRdy = false;
    /**
     * Hex text of the last scan record, two uppercase digits per byte, rebuilt on every scan
     * result.
     */
    private String mAsciiValue = "";
    private boolean mBleSupported = true;   
    private boolean mScanning = false;
    private IntentFilter mIntentFilter;
    
   
    private BluetoothGattService mOadService = null;
    private BluetoothGattService connectionService = null;
    private BluetoothGattCharacteristic mCharIdentify = null;
    private BluetoothGattCharacteristic mCharBlock = null;
    private BluetoothGattCharacteristic mCharSwitchon = null;
    /**
     * The OAD service's characteristics; checkOad accepts the service only when there are exactly
     * two, taking the first as identify and the second as block.
     */
    private List<BluetoothGattCharacteristic> mCharListOad ;
    private List<BluetoothGattCharacteristic>  mCharListConnection;

    private BluetoothAdapter mBtAdapter = null;
    private BluetoothGatt mBtGatt = null;
    /**
     * Timer period in milliseconds: one block is attempted per period, and each tick adds this
     * much to the elapsed time.
     */
    private static final int  PKT_INTERVAL = 50;                

    
    /**
     * 0x40000 = 262144 bytes, the most loadFile reads from an image file.
     */
    private static final int  FILE_BUFFER_SIZE = 0x40000;   
    /**
     * Image lengths in headers count 4-byte flash words, so bytes = len * 4.
     */
    private static final int  HAL_FLASH_WORD_SIZE = 4; 
    /**
     * Data bytes per block, i.e. 4 flash words per block.
     */
    private static final int  OAD_BLOCK_SIZE = 16;     
    /**
     * Each block write is a 2-byte little-endian block index followed by 16 data bytes, 18 bytes
     * in all.
     */
    private static final int  OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    private static final int  OAD_IMG_HDR_SIZE = 8;   
    /**
     * Passed to waitIdle after each setup write in getTargetImageInfo.
     */
    private static final int  GATT_WRITE_TIMEOUT = 100;  
    
    
    /**
     * Filled once by loadFile; onBlockTimer copies each block from offset mProgInfo.iBytes.
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
  
    
    /**
     * Header parsed from the image file at bytes 4 to 11.
     */
    private ImgHdr mFileImgHdr = new ImgHdr();
    /**
     * Header reported by the device in the identify notification; loadFile enables programming
     * only when its imgType differs from the file's.
     */
    private ImgHdr mTargImgHdr = new ImgHdr();
    

    private Button mBtnStart;

    private TextView mLog;
    private TextView mFileImage;
    private TextView mTargImage;
    private TextView mProgressInfo;
    private ProgressBar mProgressBar;
    
    private Timer mTimer = null;
    /**
     * Counters shared between the timer thread, which advances them, and the UI thread, which
     * displays them.
     */
    private ProgInfo mProgInfo = new ProgInfo();
    private TimerTask mTimerTask = null;
    private boolean mServiceOk = false;
    /**
     * Set by startProgramming and cleared by onBlockTimer at the end or when the GATT connection
     * is gone; onStart and onBackPressed both read it.
     */
    private boolean mProgramming = false;
    /**
     * Estimated transfer time in whole seconds, computed in loadFile.
     */
    private int mEstDuration = 0;

    private static String TAG = "FwUpdateActivity";
    private String FW_FILE;
    private String device_version;

    /**
     * True when the file and target image types differ; it decides whether the start button is
     * enabled.
     */
    boolean ready;
    

    public FwUpdateActivity() {
        Log.d(TAG, "construct");
        mOadService = null;
        connectionService = null;
        mCharListOad = null;
    }


	/**
	 * startService keeps the service running beyond this binding; setup then continues in
	 * mServiceConnection.onServiceConnected. If the bind is refused, the screen closes.
	 */
	private void startBluetoothLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        startService(bindIntent);
        boolean f = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (f) {
            Log.d(TAG, "BluetoothLeService - success");
        } else {
        CustomToast.middleBottom(this, "Bind to BluetoothLeService failed");
            finish();
        }
    }

      /**
       * Toggles the GATT link: a connected device is disconnected and a disconnected one is
       * connected, while one that is connecting or disconnecting is only logged. The outcome
       * arrives later as an ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED broadcast.
       */
      void onConnect(BluetoothDevice device) {
        
        int connState = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
        
        switch(connState) {
        case BluetoothGatt.STATE_CONNECTED:
        	mLeService.disconnect(device.getAddress()); //if connected, then disconnect
            break;
        case BluetoothGatt.STATE_DISCONNECTED:
            
        	boolean ok = mLeService.connect(device.getAddress());
            if (!ok) {
                Log.e("onConnect", "Connect failed");
            }
            break;
        default:
            Log.e("onConnect", "Device busy (connecting/disconnecting)");
            break;
        }
    }
      /**
       * Returns whether a scan is running; a false result from startLeScan leaves mScanning false,
       * which startScan reports.
       */
      private boolean scanLeDevice(boolean enable) {
        if (enable) {
            mScanning = mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

        return mScanning;
    }

    /**
     * Called from onCreate and again once the service binds; it does nothing but log when BLE
     * support was ruled out in onCreate.
     */
    private void startScan() {
        if (mBleSupported) {
            
            scanLeDevice(true);

            if (!mScanning) {        
                Log.e("startScan", "Device discovery start failed");
            }
        } else {
            Log.e("startScan", "BLE not supported on this device");
        }
    }

    /**
     * View-argument handler that returns to DeviceMainActivity, passing the device name and id
     * back only when a name was received.
     */
    public void onBackPressed(View view){

        Intent intent = new Intent(FwUpdateActivity.this, DeviceMainActivity.class);
        if(mDeviceName != null) {
            intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
            intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
        }
        startActivity(intent);
        finish();
    }

    
    /**
     * Order matters: views are looked up and the intent filter is built before the service is
     * bound, because binding and scanning lead to callbacks that use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fwupdate);

        ActionBar actionBar = getActionBar();
        actionBar.hide();
        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceId = intent.getStringExtra(EXTRAS_DEVICE_ID);
        final ImageView backBtn = (ImageView)findViewById(android.R.id.home);
        if (backBtn != null)
            backBtn.setPadding(10,0,20,10);

        setTitle(R.string.title_oad);



        mProgressInfo = (TextView)findViewById(R.id.tw_info);
        mTargImage = (TextView)findViewById(R.id.tw_target);
        mFileImage = (TextView)findViewById(R.id.tw_file);
        mLog = (TextView)findViewById(R.id.tw_log);
        
        mProgressBar = (ProgressBar)findViewById(R.id.pb_progress);
        mBtnStart = (Button)findViewById(R.id.btn_start);
        // Stays disabled until loadFile finds a file image whose type differs from the target's.
        mBtnStart.setEnabled(false);
        initIntentFilter();

        // Clears mBleSupported so that startScan only logs instead of scanning.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "蓝牙未开启或不支持", Toast.LENGTH_LONG).show();
            mBleSupported = false;
        }   

        mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();

        if (mBtAdapter == null) {
            Toast.makeText(this, "蓝牙未开启或不支持", Toast.LENGTH_LONG).show();
            mBleSupported = false;
        }   

    	
    	mServiceList = new ArrayList<BluetoothGattService>();
    	startBluetoothLeService();
    	startScan();

        mServiceList = new ArrayList<BluetoothGattService>();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Acquired here and released first thing in onDestroy, so the lock spans the whole life of
        // the screen.
        mWakeLock = pm.newWakeLock (PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();
    }

    protected PowerManager.WakeLock mWakeLock;
    
    /**
     * Cancels the timer before the service is closed, so no further block writes are attempted on
     * a closed service.
     */
    @Override @SuppressLint("Wakelock")
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mWakeLock.release();
        super.onDestroy();
        
        if (mTimerTask != null)
            mTimerTask.cancel();
        
        if (mTimer != null)
            mTimer.cancel();
        mTimer = null;

        // The scan stop, service close, receiver unregister and unbind run only while the service
        // is still bound, and mLeService is nulled so this happens once.
        if (mLeService != null) {
            scanLeDevice(false);
            mLeService.close();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mLeService = null;
        }
        if(pd != null){
            pd.dismiss();
        }

    }

    /**
     * Because super is not called, the system back key never leaves this screen; the View-argument
     * handler and the cancel button are the ways out.
     */
    @Override   
    public void onBackPressed() {
          Log.d(TAG, "onBackPressed");
          
        if (mProgramming)
        Toast.makeText(this, R.string.prog_ogoing, Toast.LENGTH_LONG).show();
        
    };

    @Override
    protected void onResume() {

        Log.d(TAG, "onResume");
        super.onResume();
        // Keeps the screen on while the screen is in front, alongside the wake lock taken in
        // onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The receiver is registered here and unregistered in onDestroy.
        registerReceiver(mGattUpdateReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
  

    /**
     * Completes the bind started in startBluetoothLeService; nothing that needs mLeService can run
     * before onServiceConnected.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawService) {
            mLeService = ((BluetoothLeService.LocalBinder) rawService).getService();
            if (!mLeService.initialize()) {
                Log.e(TAG, "Unable to initialize BluetoothLeService");
                finish();
            } else {

                // Scans only when the service has no connected device; otherwise it just logs.
                int n = mLeService.numConnectedDevices();
                if (n > 0 ) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            
                            Log.e("ServiceConnection", "Multiple connections!");

                        }
                    });
                } else {

                    startScan();
                    Log.i(TAG, "BluetoothLeService connected");

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mLeService = null;
            Log.i(TAG, "BluetoothLeService disconnected");
            
        }
    };


    /**
     * Scan results arrive off the UI thread, so each result is handled in a Runnable posted to the
     * UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(scanRecord==null || scanRecord.length<=0){
                        mAsciiValue = "";
                    }else{
                        // Each byte becomes two hex digits, so record bytes 0x02 0x01 0x06 0x17
                        // give "02010617".
                        final StringBuilder stringBuilder = new StringBuilder(scanRecord.length);
                        for(byte byteChar : scanRecord)
                            stringBuilder.append(String.format("%02X", byteChar));
                        mAsciiValue = stringBuilder.toString();
                    }
                   Log.e("FwUpdateActivity: Advertising data test", mAsciiValue);
            
                    String onoff_command = "";
                    // Index 7 of the hex text is the low digit of the fourth record byte; for
                    // "02010617..." onoff_command is "7". Texts shorter than 18 digits leave it
                    // empty, so no connect follows.
                    if(mAsciiValue.length()>=18) {
                        onoff_command = mAsciiValue.substring(7, 8);
                        Log.i(TAG, "onoff_command: "+onoff_command);
                    }
                    // Connects only when the advertised name equals mDeviceId and starts with
                    // "Slock", and the digit is "7" or "5"; both branches call onConnect.
                    if(mDeviceId.equals(device.getName()) && device.getName()!=null && device.getName().substring(0,5).equals("Slock") && (onoff_command.equals("7"))){
                        if(device != null){
                         onConnect(device);
                        }
                    }
                    else if(mDeviceId.equals(device.getName()) && device.getName()!=null && device.getName().substring(0,5).equals("Slock") && (onoff_command.equals("5"))){
                        Log.i("LeScanCallback", "Device is " + device.getName());
                        if(device != null){
                         onConnect(device);
                        }
                    }
                }
                });
        }
    };

 
    /**
     * Moves the update forward one step per broadcast from BluetoothLeService: connect, discover
     * services, read the token, confirm the write, receive the identify notification.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "action: " + action);

            
            // Adapter switched on rebinds the service; adapter switched off closes the screen.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (mBtAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    startBluetoothLeService();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Toast.makeText(context, "BLE SensorTag app", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Log.w(TAG, "Action STATE CHANGED not processed ");
                    break;
                }
                
            } else if ("ti.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
                int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Do next:
                    // Obtain reference to BluetoothGatt object as soon as it is required
                    // Discovery of services
                	Log.e("BroadcastReceiver", "Connection succeed. Status: "+status);
                    // Takes the service's static BluetoothGatt; discovery runs only if services
                    // are not already cached, otherwise the cached list is used straight away.
                    mBtGatt = BluetoothLeService.getBtGatt();
                    if (!mServicesRdy && mBtGatt != null) {      
                      
                        if (mLeService.getNumServices() == 0)
                            discoverServices();
                        else
                            displayServices();
                    }
                } else {
                    Log.e("BroadcastReceiver", "Connect failed. Status: "+ status);
                }

            } else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
                int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                	
                	Log.e("BroadcastReceiver", "Disconnect failed. Status: "+ status);
                }
                
                // The service is closed on every disconnect, whatever the status.
                mLeService.close();
            }
          
            // Once services are known, the device category stored for mDeviceId chooses between
            // the token handshake (auth) and going straight to checkOad.
            if ("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                Log.i("BroadcastReceiver","ACTION_GATT_SERVICES_DISCOVERED !!");
                if (status == BluetoothGatt.GATT_SUCCESS )
                {

                    displayServices();
                    
                    DatabaseImp db = new DatabaseImp(getApplicationContext());
                    db.open();
                    String typecode = db.getDeviceCategory(mDeviceId);
                    db.close();

                    // Category "0201" goes through auth, and checkOad then runs only after the
                    // ONOFF_COMMAND write is confirmed.
                    if(typecode.equals("0201")){ //slock
                        auth();
                    }else{
                        checkOad();
                    }

                } else {
                    Toast.makeText(FwUpdateActivity.this.getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
                }
            } else if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
                // Notification
                byte[] value = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
             	String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                // An identify notification carries the target header: version from value[1] and
                // value[0], length from value[3] and value[2]. The low bit of the version picks
                // the type, so version 7 gives 'B' and 6 gives 'A'.
                if (uuidStr.equals(mCharIdentify.getUuid().toString())) {
                    
                    
                    mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x0001) == 1) ? 'B' : 'A';
                    mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
                    displayImageInfo(mTargImage, mTargImgHdr);
                    
                    DatabaseImp db = new DatabaseImp(getApplicationContext());
                    db.open();
                    String typecode = db.getDeviceCategory(mDeviceId);
                    db.close();
                    // The image path is the app files directory plus the category, e.g. "<files
                    // dir>/0201.bin".
                    FW_FILE = getFilesDir().getAbsolutePath()+"/"+ typecode +".bin";
                    Log.i(TAG, "FW_FILE: "+FW_FILE);

                    loadFile(FW_FILE,false);
                }

          
            } else if ("ti.android.ble.common.ACTION_DATA_WRITE".equals(action)) {
                
                // A missing status extra is treated as success here, while the connect and
                // discovery branches default to GATT_FAILURE.
                int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if (status != BluetoothGatt.GATT_SUCCESS) {    
                    Log.e(TAG, "Write failed: " + status);
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }else{

                    String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                   // Only a confirmed write to ONOFF_COMMAND moves on to checkOad; other
                   // successful writes, such as the identify and block writes, are ignored here.
                   if(uuidStr.equals(BleDefinedUUIDs.Characteristic.ONOFF_COMMAND.toString())){
                        Log.i(TAG, "write successfully");
                        checkOad();


                    }
                }
            } else if ("ti.android.ble.common.ACTION_DATA_READ".equals(action)) {
                
               int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if (status != BluetoothGatt.GATT_SUCCESS) {    
                    Log.e(TAG, "Read failed: " + status);
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }else{

                    byte[] token = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
                    String uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
                    // The device's token is encrypted with the AES key stored for mDeviceId,
                    // prefixed with the byte 0x02 and written to the ONOFF_COMMAND characteristic.
                    // A 16-byte token gives a 17-byte payload.
                    if(uuidStr.equals(BleDefinedUUIDs.Characteristic.TOKEN.toString())){
                        Log.i(TAG, "Token str: "+new String(token));
                        byte[] tempTokenByte = null;

                        DatabaseImp db = new DatabaseImp(getApplicationContext());
                        db.open();
                        String mEncryptionKey = db.retrieveKey(mDeviceId);
                        db.close();
                         try{
                            String code_unlock = "02";
                            byte[] prefix = parseHexStringToBytes(code_unlock);
                            // With AES/ECB/NoPadding the token length must be a multiple of 16, or
                            // doFinal throws and the catch below runs.
                            byte[] en = encrypt(token, mEncryptionKey);
                            String encryptedHex = "";
                            if(en==null || en.length<=0){
                                encryptedHex = "";
                            }else{
                                final StringBuilder stringBuilder = new StringBuilder(en.length);
                                for(byte byteChar : en)
                                    stringBuilder.append(String.format("%02X", byteChar));
                                encryptedHex = stringBuilder.toString();
                            }

                            Log.e("encrypt", "Encrypt result: "+encryptedHex);
                            tempTokenByte = new byte[prefix.length + en.length];
                            System.arraycopy(prefix, 0, tempTokenByte, 0, prefix.length);
                            System.arraycopy(en, 0, tempTokenByte, prefix.length, en.length);
                        } catch (Exception e) {
                        e.printStackTrace();
                    }
                        // The result of this write comes back as ACTION_DATA_WRITE for
                        // ONOFF_COMMAND.
                        boolean ok =  mLeService.writeCharacteristic(mCharSwitchon,tempTokenByte);
                        Log.i(TAG, "write ok: "+ok);
                    }
                }
            }else {
                Log.w(TAG, "Unknown action: " + action);
            }
        }
    };

    /**
     * Only starts discovery; the result comes back as ACTION_GATT_SERVICES_DISCOVERED. The list is
     * cleared only when the start succeeds.
     */
    private void discoverServices() {
        if (mBtGatt.discoverServices()) {
            Log.i(TAG, "START SERVICE DISCOVERY");
        	mServiceList.clear();
            Log.i("discoverServices","Service discovery started");
            
        } else {
            Log.e("discoverServices", "Service discovery start failed");
            
        }
    }

    /**
     * Copies the service's GATT services into mServiceList and marks them ready; an exception
     * leaves mServicesRdy false, so a later connect broadcast tries again.
     */
    private void displayServices() {    
        mServicesRdy = true;
        try {
            mServiceList  = mLeService.getSupportedGattServices();
        } catch (Exception e) {
            e.printStackTrace();
            mServicesRdy = false;
        }
      
        if(mServicesRdy) {
            Log.i("displayServices", "Service discovery complete"); 
 
        } else {
        	Log.e("displayServices","Failed to read services");
           }
    }  
    /**
     * Turns each pair of hex digits into one byte: "0A1F" gives {0x0A, 0x1F}, and "FF" gives -1
     * because byteValue keeps the low 8 bits. An odd final digit is ignored, and a non-hex pair
     * makes Long.decode throw NumberFormatException.
     */
    public static byte[] parseHexStringToBytes(final String hex) {
	    byte[] bytes = new byte[hex.length() / 2]; // every two letters in the string are one byte finally
	
	    for(int i = 0; i < bytes.length; ++i) {
	        bytes[i] = Long.decode("0x" + hex.substring(i * 2, i * 2 + 2)).byteValue();
	    }
	
	    return bytes;
    }

    /**
     * The hex key must decode to 16, 24 or 32 bytes (32, 48 or 64 hex digits), or init throws. ECB
     * encrypts each 16-byte block on its own, and the output length equals the input length.
     */
    public static byte[] encrypt(byte[] token, String encryptionKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec key = new SecretKeySpec(parseHexStringToBytes(encryptionKey), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(token);
    }
    /**
     * Finds the service with UUID Slock, starts an asynchronous read of its TOKEN characteristic
     * and keeps ONOFF_COMMAND in mCharSwitchon for the reply write that follows in the
     * ACTION_DATA_READ branch.
     */
    private void auth() {     
    	connectionService = null;  
        for (int i = 0; i < mServiceList.size() && mOadService == null; i++) {
            BluetoothGattService srv = mServiceList.get(i);
            
            if (srv.getUuid().equals(BleDefinedUUIDs.Service.Slock)) {
                connectionService = srv;
                mCharListConnection = connectionService.getCharacteristics();
                for(BluetoothGattCharacteristic ch : mCharListConnection) {
                    if (ch.getUuid().equals(BleDefinedUUIDs.Characteristic.TOKEN))
                    {
                        Log.i(TAG,"auth read token");
                        mLeService.readCharacteristic(ch);
                    }
                    if (ch.getUuid().equals(BleDefinedUUIDs.Characteristic.ONOFF_COMMAND))
                    {
                        mCharSwitchon = ch;
                    }
                }
                
            } 
        }
        
    }
    /**
     * Finds the OAD service, stores its two characteristics in list order and asks the target for
     * its image header. Nothing happens when the service is absent, and a wrong characteristic
     * count shows a toast.
     */
    private void checkOad() {

    	//list all characteristics and get the one for OAD
        mOadService = null;   
        for (int i = 0; i < mServiceList.size() && mOadService == null; i++) {
            BluetoothGattService srv = mServiceList.get(i);
            // service found, then read the characteristics of it
            if (srv.getUuid().equals(GattInfo.OAD_SERVICE_UUID)) {
                mOadService = srv;
                mCharListOad = mOadService.getCharacteristics();
                mServiceOk = mCharListOad.size() == 2;
                if (mServiceOk) {
                    // We got the service. Save references to the OAD characteristics.
                    mCharIdentify = mCharListOad.get(0);
                    mCharBlock = mCharListOad.get(1);
                }
                if (mServiceOk) {        	
                   getTargetImageInfo();
                } else {
                    Toast.makeText(this, "OAD service initialisation failed", Toast.LENGTH_LONG).show();
                }
            }
        }
        
    }
    

    /**
     * Lists the six service broadcasts the receiver handles; onResume registers with this filter.
     */
    private void initIntentFilter() {   	
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ti.android.ble.common.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("ti.android.ble.common.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
        mIntentFilter.addAction("ti.android.ble.common.ACTION_DATA_WRITE");
        mIntentFilter.addAction("ti.android.ble.common.ACTION_DATA_READ");
        mIntentFilter.addAction("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
    }
    
    
    
    /**
     * The same button starts or cancels. Cancelling leaves for DeviceMainActivity, and the timer
     * is stopped when onDestroy runs.
     */
    public void onStart(View v) {
    	
    	   	if (mProgramming) { //cancel programming        	
    	    Intent intent = new Intent(FwUpdateActivity.this, DeviceMainActivity.class);
            if(mDeviceName != null) {
                intent.putExtra(EXTRAS_DEVICE_NAME, mDeviceName);
                intent.putExtra(EXTRAS_DEVICE_ID, mDeviceId);
            }
            startActivity(intent);
            finish();
    	       	
        } else { //start programming      	
        	startProgramming();   
        }
    }
    
   
    
    /**
     * Sends the prepare-image command and then starts the block timer; it relies on loadFile
     * having filled mFileImgHdr and mFileBuffer, and on checkOad having set mCharIdentify and
     * mCharBlock.
     */
    private void startProgramming() {
    	mLog.append("Programming started\n");
    	mProgramming = true;
    	updateGui();      	
        // A 12-byte buffer: version low and high, length low and high, then the 4 uid bytes at 4
        // to 7; bytes 8 to 11 stay zero.
        byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];

        // Write the prepare image command
        buf[0] = Conversion.loUint16(mFileImgHdr.ver);
        buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
        buf[2] = Conversion.loUint16(mFileImgHdr.len);
        buf[3] = Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);    
        mCharIdentify.setValue(buf);
        if(mLeService==null){
            Log.d("FwUpdate","mLeService is null!!!");
        }else{

            // The header goes to the identify characteristic before any block is sent, since the
            // timer is only started afterwards.
            mLeService.writeCharacteristic(mCharIdentify);
        }
        
        
        // Create and start timer to schedule the block transmission
        mProgInfo.reset();
        mTimer = null;
        // reset recomputes nBlocks from the file header; the task runs at once and then every 50
        // ms at a fixed rate.
        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
    }
    
    /**
     * Runs on the UI thread, posted by onBlockTimer; it cancels the timer and resets the view,
     * then tells completion from cancellation by whether every block was sent.
     */
    private void stopProgramming() {
        mTimer.cancel();   
        mTimer.purge();
        mTimerTask.cancel();
        mTimerTask = null;
        mProgramming = false;      
        mProgressInfo.setText("");
        mProgressBar.setProgress(0);
        updateGui();

        // On completion the loaded file's version is saved for the device and reported in the
        // background.
        if (mProgInfo.iBlocks == mProgInfo.nBlocks)
        {
            mLog.setText("Programming complete!\n");

            DatabaseImp db = new DatabaseImp(getApplicationContext());
            db.open();

            String username = "";
            String password = "";

            // Login details for UpdateDeviceVersioinTask come from the "mypref" preferences;
            // missing entries become empty strings.
            SharedPreferences sharedPref = getSharedPreferences("mypref",MODE_PRIVATE);
            username = sharedPref.getString("username", "");
            password = sharedPref.getString("password", "");


            // device_version holds the file image's version here, because loadFile shows the file
            // header after the target's and displayImageInfo overwrites the field each time.
            db.updateDownloadVersion(mDeviceId,device_version);
            db.close();
            // Versions above 3 are reported as even numbers: 7 becomes 6 and 8 stays 8, while 3
            // stays 3.
            if (Integer.parseInt(device_version) > 3){
                if(Integer.parseInt(device_version) % 2 != 0)
                    device_version = Integer.toString(Integer.parseInt(device_version)-1);
            }

            try {
                // Runs on a plain thread so the report does not block the UI thread; errors while
                // creating or starting it are only logged.
                UpdateDeviceVersioinTask task = new UpdateDeviceVersioinTask(this, username, password, mDeviceId, mDeviceName, device_version);
                Thread t = new Thread(task);
                t.start();
            } catch(Exception e){
                Log.e("FwUpdateActivity",e.toString());
            }
        }


        else
            mLog.append("Programming cancelled\n");

    }
    
    /**
     * Switches the button label between cancel and start; the progress bar is reset when not
     * programming.
     */
    private void updateGui() {
    	
        if (mProgramming) {        	
        		mBtnStart.setText(R.string.cancel);
        } else {
        	mProgressBar.setProgress(0);       	
        		mBtnStart.setText(R.string.start_prog);		
        }
    }
    
    
  /**
   * Reads up to 256 KiB of the image into mFileBuffer, parses the header, shows it and enables
   * start only when the image types differ. It returns false in every case, so callers cannot tell
   * success from failure.
   */
  private boolean loadFile(String filepath, boolean isAsset) {
      
  
        InputStream stream;
        
        try {
            if (isAsset) {
                stream = getAssets().open(filepath);
            } else {
                File f = new File(filepath);
                stream = new FileInputStream(f);
            }
            stream.read(mFileBuffer, 0, mFileBuffer.length);       
            stream.close();
        } catch (IOException e) {
            Log.i("FwUpdateActivity", "File open failed: " + filepath + "\n");
            return false;
        }
        // Get file header info
        
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        // File header layout: version at bytes 4 to 5, length in words at 6 to 7, uid at 8 to 11.
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x0001) == 1) ? 'B' : 'A';
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
        displayImageInfo(mFileImage, mFileImgHdr);
        Log.i("FwUpdateActivity","mFileImgHdr.imgType : "+mFileImgHdr.imgType);
        Log.i("FwUpdateActivity","mTargImgHdr.imgType : "+mTargImgHdr.imgType);
        // The file and the target must report different image types; the same type disables start
        // and shows a warning toast.
        ready = mFileImgHdr.imgType != mTargImgHdr.imgType;
        if(!ready){
            Toast.makeText(getApplicationContext(),"升级固件类型冲突",Toast.LENGTH_LONG).show();
        }
        
        int resid = ready ? R.style.dataStyle1 : R.style.dataStyle2;
        mFileImage.setTextAppearance(this,resid);
        mBtnStart.setEnabled(ready);
        if(ready) {
            mBtnStart.setBackgroundResource(R.drawable.round_shape_btn);
        }
        // len words × 4 bytes ÷ 16 bytes per block gives the block count, × 50 ms ÷ 1000 gives
        // seconds; len 4096 gives 4096·50·4/16/1000 = 51 s.
        mEstDuration = (mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE) / OAD_BLOCK_SIZE / 1000;
        displayStats();
        mLog.setText("Image " + mFileImgHdr.imgType + " selected.\n");
        mLog.append(ready ? "Ready to program device!\n" : "Incompatible image, select alternative!\n");      
        updateGui();
        return false;
    }
    
    /**
     * Shows type, version and byte size, and as a side effect stores the version in
     * device_version.
     */
    @SuppressLint("DefaultLocale")
    private void displayImageInfo(TextView v, ImgHdr h) {
    	// Shifting right drops the type bit: ver 7 shows as version 3, type 'B'.
    	int imgVer = h.ver >> 1;
        device_version = Integer.toString(imgVer);

    	// Converts words to bytes: len 4096 shows Size 16384.
    	int imgSize = h.len * HAL_FLASH_WORD_SIZE;
        String s = String.format("Type: %c Ver.: %d Size: %d", h.imgType, imgVer, imgSize);
        v.setText(Html.fromHtml(s));
    }
    
    /**
     * Whole seconds and integer rate: 5000 ms and 1600 bytes give 5 s at 320 bytes/s. It shows 0
     * while under one second, which avoids dividing by zero.
     */
    private void displayStats() {
        int sec = mProgInfo.iTimeElapsed / 1000;
        int byteRate = sec > 0 ? mProgInfo.iBytes / sec : 0;   
        String txt = String.format("用时: %d / %d 秒", sec, mEstDuration);
        txt += String.format("    已上传: %d (%d/秒)", mProgInfo.iBytes, byteRate);
        mProgressInfo.setText(txt);
      
    }

    /**
     * Fields follow the header layout read in loadFile and in the identify notification; uid is
     * filled only from the file.
     */
    private class ImgHdr {
        Character imgType;
        short len;
        short ver;
        byte[] uid = new byte[4];
    }

    /**
     * Enables identify notifications and then writes 0 and then 1 to identify, waiting for the
     * service to go idle after each. The reply arrives as an ACTION_DATA_NOTIFY and is handled by
     * mGattUpdateReceiver.
     */
    private void getTargetImageInfo() {
    	boolean ok =  enableNotification(mCharIdentify, true);
        if (ok) {
            ok = writeCharacteristic(mCharIdentify, (byte) 0);
        }
        if (ok) {
            ok = writeCharacteristic(mCharIdentify, (byte) 1);
        }
         
        if (!ok)
            Toast.makeText(this, "Failed to get target info", Toast.LENGTH_LONG).show();
       
    }
    
    /**
     * True only if the write was accepted and the service went idle within GATT_WRITE_TIMEOUT.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte v) {   
        boolean ok = mLeService.writeCharacteristic(c, v);
        if (ok) {
            ok = mLeService.waitIdle(GATT_WRITE_TIMEOUT) && ok;
        }
        return ok;
    }
    
    
    /**
     * Same pattern as writeCharacteristic: enable or disable, then wait for idle.
     */
    private boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) {
    	boolean ok =  mLeService.setCharacteristicNotification(c, enable);
    	if (ok) {
            ok = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }
        return ok;
    }
    
 
    /**
     * Runs on the Timer thread. Views change only through runOnUiThread, apart from the progress
     * bar update in onBlockTimer.
     */
    private class ProgTimerTask extends TimerTask {
        public void run() {
        	
        	// mTick starts at 50, so stats refresh on the first tick and then every 50 ticks, i.e.
        	// every 2.5 s.
        	mProgInfo.mTick++;
        	
            if (mProgramming) {
                
        		onBlockTimer();
        		
               	if (mProgInfo.mTick % 50 == 0)
               		runOnUiThread(new Runnable() {
    					public void run() {
    						displayStats();
    					}
    				});
            }
        }
    	
    }
    
  
    /**
     * Sends at most one block per tick. A write that is not accepted leaves the counters
     * unchanged, so the same block is retried on the next tick until the GATT object is gone.
     */
    private void onBlockTimer() {
        
        if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
            mProgramming = true;
            // Prepare block
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            // For block 3 the prefix is 0x03 0x00 and the data are mFileBuffer[48..63].
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
            System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
            // Send block
            mCharBlock.setValue(mOadBuffer);
            boolean success = mLeService.writeCharacteristic(mCharBlock);
            if (success) {
                // Update stats
                mProgInfo.iBlocks++;
                mProgInfo.iBytes += OAD_BLOCK_SIZE;
                // Percent done: 128 of 256 blocks gives 50.
                mProgressBar.setProgress(mProgInfo.iBlocks * 100 / mProgInfo.nBlocks);      
            } else {

                Log.d("FwUpdateActivity","WriteCharacteristic failed!!");
                if(BluetoothLeService.getBtGatt()==null){
                    mProgramming=false;
                }

            }

        } else {
           
        	// All blocks sent; this ends programming and leads to the completion branch of
        	// stopProgramming.
        	mProgramming = false;
            
        }
        
        // Elapsed time grows by the nominal interval per tick rather than by measured clock time.
        mProgInfo.iTimeElapsed += PKT_INTERVAL;

        // Stopping is posted to the UI thread because stopProgramming changes views and cancels
        // the timer.
        if (!mProgramming) {
        	runOnUiThread(new Runnable() {
				public void run() {
		        	displayStats();
					stopProgramming();
				}
			});
        }
    }
    
    /**
     * Progress counters; the timer thread changes them and displayStats reads them on the UI
     * thread.
     */
    private class ProgInfo {
        int iBytes = 0;            // Number of bytes programmed
        short iBlocks = 0;         // Number of blocks programmed
        short nBlocks = 0;         // Total number of blocks
        int iTimeElapsed = 0;      // Time elapsed in milliseconds
        /**
         * Starting at PKT_INTERVAL (50) makes the first tick a multiple of 50, so stats are shown
         * at once.
         */
        int mTick = PKT_INTERVAL;

        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = PKT_INTERVAL;
            // Each block holds 16 / 4 = 4 words, so len 4096 gives 1024 blocks.
            nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }

}
