/*
 * Lists the signed-in user's lock devices and runs a one-tap Bluetooth LE unlock. Tapping the
 * unlock image starts an animation and a scan. uiDeviceFound connects to an advertising device
 * whose name is among the user's active keys. The BleWrapper callbacks then move the shared status
 * field from Readtoken to Battery to Switchon: they read a token, read and store the battery
 * value, and write an AES-encrypted token to the on/off characteristic. A successful write alerts
 * the user, pushes or stores an unlock record, and disconnects. GATT steps and view changes are
 * posted to the main looper.
 */
package com.example.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.ble.BleDefinedUUIDs.Characteristic;
import com.example.ble.BleNamesResolver;
import com.example.ble.BleWrapper;
import com.example.ble.BleWrapperUiCallbacks;
import com.example.ble.PairingActivity;
import com.example.db.DatabaseImp;
import com.example.manage.ManagePendingKeyActivity;
import com.example.manage.SimpleDeviceAdapter;
import com.example.model.Device;
import com.example.model.Record;
import com.example.setting.DeviceMainActivity;
import com.example.tasks.PushRecordTask;
import com.example.tasks.SyncDeviceTask;
import com.example.util.ConnectionStatus;
import com.example.util.DefaultExceptionHandler;
import com.example.util.Networking;
import com.example.util.Translater;
import com.evvoro.main.CheckAccountActivity;
import com.evvoro.main.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The fragment implements BleWrapperUiCallbacks, so the BleWrapper built in onCreate reports scan
 * results, services, characteristic values and write outcomes back to it.
 */
@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class FragmentDeviceManage extends Fragment implements
        BleWrapperUiCallbacks {

    private ListView listView;
    // Holds the device list rows in display order; onResume reassigns it, and the item click
    // listener indexes it by row position.
    LinkedList<Device> devices;
    // Holds the device names the user has active keys for. Scan results are matched against it by
    // BluetoothDevice.getName(), and uiDeviceFound reloads it from the database on every result.
    private LinkedList<String> active_devices;
    // Holds the last token read from the lock. It is static, so it outlives this instance, and
    // encrypt uses it as the plaintext of the unlock command.
    private static byte[] token = null;
    // Tracks the step of the unlock exchange: Readtoken after a matching advertisement, Battery
    // after the token arrives, Switchon after the battery value is stored. Each GATT callback acts
    // only on the characteristic that fits the current step.
    private ConnectionStatus status;
    // Holds the uppercase hex of the last scan record or battery value; both paths overwrite it.
    private String mAsciiValue = "";
    // Name of the device being unlocked; it is the database key for that device's AES key and
    // battery value.
    private static String mDeviceId;
    // Four hex characters cut from the advertisement; only "10FF" starts a connection.
    private String onoff_command;
    private BleWrapper mBleWrapper;
    private Activity activity;
    // Set once the Bluetooth-unavailable alert has been posted, so onCreate posts it at most once
    // until an unlock tap clears it.
    private boolean notification_bt;
    // Threshold for the battery value parsed from hex; any lower value raises a low-battery
    // notification.
    private static final int BATTERY_LIMIT = 350;

    // True from the unlock tap until the scan timeout fires; onDestroy checks it to stop a running
    // scan.
    private boolean scanning = false;
    // Eight seconds in milliseconds; addScanningTimeout stops the scan after this delay.
    private static final long SCANNING_TIMEOUT = 8 * 1000;

    // Created with the fragment and bound to the thread that built it; it runs the scan timeouts.
    private Handler mHandler = new Handler();
    // Built in onResume. A message with what == 1 starts the unlock animation and a ten-second
    // reset of the button.
    public Handler handler;

    ImageView imageView_unlock;
    ImageView imageViewAdd;
    // Set to 1 while the unlock button is idle and 0 from a tap until the reset; the touch
    // listener swaps in the pressed image only when it is 1.
    public int unlock_idle = 1;

    // Read afresh, in the order of the list rows (the sync rebuilds the rows from the same query).
    public LinkedList<Device> getDevices() {
        // Opens a fresh database connection for each call and closes it before returning the list.
        DatabaseImp db = new DatabaseImp(activity);
        db.open();
        // The list belongs to the username saved in the mypref preferences, the same key every
        // query in this class uses.
        LinkedList<Device> devices = db.getDevices(activity.getSharedPreferences("mypref",
                Context.MODE_PRIVATE).getString("username", ""));
        db.close();
        return devices;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the whole fragment: onCreate, every BLE callback and each database helper use
        // this activity as their Context, so they rely on onAttach having run first.
        this.activity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_devices_view, null);
        imageView_unlock = (ImageView) view.findViewById(R.id.imageView_unlock);
        // A click starts the unlock sequence; the touch listener below only swaps the pressed
        // image and returns false, so this click still fires.
        imageView_unlock.setOnClickListener(new ImageOnClickListener(imageView_unlock));
        SharedPreferences sharedPref = activity.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        imageView_unlock.setOnTouchListener(new ImageOnTouchListener(imageView_unlock));
        imageViewAdd = (ImageView) view.findViewById(R.id.imageView1);
        // Stays hidden until onResume finds no devices and shows it as an add button.
        imageViewAdd.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        DatabaseImp db = new DatabaseImp(activity);
        db.open();
        String client_email = sharedPref.getString("username", "");
        Log.e("Test Client Email", "Client Email: " + client_email);
        db.getDevices(client_email);
        db.close();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BleWrapper is created once per fragment instance, with this fragment as its callback
        // target.
        if (mBleWrapper == null) {
            /*
             * initialize BleWrapper object and pass this fragment as UI-callback
             * class (the class must implement BleWrapperUiCallbacks interface)
             */
            mBleWrapper = new BleWrapper(this.activity.getBaseContext(),
                    this);

        }
        // Active key ids are loaded before the Bluetooth check because the alert below is raised
        // only when the user holds at least one active key.
        DatabaseImp db = new DatabaseImp(activity);
        db.open();

        SharedPreferences sharedPref = activity.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        String client_email = sharedPref.getString("username", "");
        active_devices = db.getActiveIds(client_email);
        db.close();
        // check if the device supports BLE
        if (!mBleWrapper.initialize()) {
            if (!notification_bt) {
                if (active_devices.size() > 0) {
                    // alert the user according to the current ringer mode
                    AudioManager audio = (AudioManager) activity
                            .getSystemService(Context.AUDIO_SERVICE);
                    // Silent mode gives no sound or vibration, vibrate mode gives a 500 ms
                    // vibration, and normal mode plays the default notification sound. A failure
                    // to play the ringtone is only printed.
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            Log.i("MyApp", "Silent mode");
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            Log.i("MyApp", "Vibrate mode");
                            Vibrator v = (Vibrator) activity
                                    .getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            Log.i("MyApp", "Normal mode");
                            try {
                                Uri notification = RingtoneManager
                                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(
                                        activity.getApplicationContext(),
                                        notification);
                                r.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    Intent intent = new Intent(activity.getBaseContext(),
                            CheckAccountActivity.class);

                    // The notification body and its action button both open CheckAccountActivity.
                    PendingIntent pIntent = PendingIntent
                            .getActivity(activity.getBaseContext(), 0, intent, 0);

                    Notification n = new Notification.Builder(
                            activity.getBaseContext())
                            .setContentTitle("智锁提示")
                            .setContentText("蓝牙不可用")
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .addAction(R.drawable.ic_stat_name,
                                    "进入应用", pIntent)
                            .setStyle(
                                    new Notification.BigTextStyle().bigText("自动开锁失效"))
                            .setContentIntent(pIntent).build();

                    NotificationManager notificationManager = (NotificationManager) activity
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // Id 0 is shared with the low-battery notification, so whichever is posted
                    // later replaces the other.
                    notificationManager.notify(0, n);

                    notification_bt = true;
                }
            }

        }
        String username = sharedPref.getString("username", "");
        String password = sharedPref.getString("password", "");
        // Installs a process-wide handler for uncaught exceptions, passing it the saved username
        // and password.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
                activity.getApplicationContext(), username, password));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so keys added or accepted elsewhere appear when the
        // user returns.
        DatabaseImp db = new DatabaseImp(activity);
        db.open();
        SharedPreferences sharedPref = activity.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        String client_email = sharedPref.getString("username", "");

        // The result is kept in the field so row clicks can map a position back to its Device;
        // rows are added in the same order.
        devices = db.getDevices(client_email);
        String[] from = new String[devices.size()];
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < from.length; i++) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("name", devices.get(i).getName());
            // An active key shows its translated type; any other status shows a fixed pending
            // label instead.
            String status = db.retrieveKeyStatus(devices.get(i).getId(), client_email);
            if (status.equals("active")) {
                data.put("type", new Translater().translate(devices.get(i).getType()));
            } else {
                data.put("type", "等待接收");
            }
            data.put("address", devices.get(i).getId());
            dataList.add(data);
        }
        db.close();


        // 实例化自定义的适配器
        SimpleDeviceAdapter adapter = new SimpleDeviceAdapter(activity, dataList,
                // 需要显示的data
                R.layout.custom_row_view,
                // 指定实现布局文件
                new String[]{"name", "type", "address"}, new int[]{
                R.id.tv_device_name, R.id.tv_device_type, R.id.tv_device_id});


        // With no devices, the unlock button is hidden and a 400 by 400 add image is shown;
        // clicking it opens PairingActivity and passes this activity's class name as the caller.
        if (dataList.size() == 0) {
            ViewGroup.LayoutParams para;
            para = imageViewAdd.getLayoutParams();
            para.height = 400;
            para.width = 400;
            imageViewAdd.setLayoutParams(para);
            imageViewAdd.setVisibility(View.VISIBLE);
            imageView_unlock.setVisibility(View.INVISIBLE);
            imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(activity,
                            PairingActivity.class);
                    intent.putExtra("ACTIVITY_FROM", activity.getLocalClassName());
                    startActivity(intent);
                }
            });

        } else {
            imageViewAdd.setVisibility(View.GONE);
            imageView_unlock.setVisibility(View.VISIBLE);
        }
        // The adapter maps the name, type and address keys onto the three text views of each row.
        listView.setAdapter(adapter);

        // Only anytime and admin keys react to a tap. An active key opens DeviceMainActivity; any
        // other status opens ManagePendingKeyActivity with the key's sender. Both branches finish
        // the host activity. Other types only close the database.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                    long arg3) {
                Device device = devices.get(arg2);
                String client_email = activity.getSharedPreferences("mypref",
                        Context.MODE_PRIVATE).getString("username", "");
                DatabaseImp db = new DatabaseImp(activity);
                db.open();
                String status = null;
                if (device.getType().equals("anytime")
                        || device.getType().equals("admin")) {

                    status = db.retrieveKeyStatus(device.getId(), client_email);
                    if (status.equals("active")) {

                        Intent intent = new Intent(view.getContext(),
                                DeviceMainActivity.class);
                        intent.putExtra("BLE_DEVICE_NAME", device.getName());
                        intent.putExtra("BLE_DEVICE_ID", device.getId());
                        // The database is closed on each branch before starting the next activity,
                        // because the host activity is finished right after.
                        db.close();
                        startActivity(intent);

                        activity.finish();
                    } else {

                        Intent intent = new Intent(view.getContext(),
                                ManagePendingKeyActivity.class);
                        intent.putExtra("BLE_DEVICE_NAME", device.getName());
                        intent.putExtra("BLE_DEVICE_ID", device.getId());
                        intent.putExtra("BLE_DEVICE_TYPE", device.getType());
                        intent.putExtra("BLE_DEVICE_FROM",
                                db.retrieveKeySender(device.getId(), client_email));
                        db.close();
                        startActivity(intent);

                        activity.finish();
                    }

                } else {
                    db.close();
                }
            }
        });


        // This handler is created on the main thread, so messages sent from the click listener can
        // change the views directly.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // The unlock tap sends what == 1: the animated background and the tip animation
                // run until the timer below resets the button.
                if (msg.what == 1) {
                    imageView_unlock.setBackgroundResource(R.drawable.manulunlockanimation);

                    Animation operatingAnim = AnimationUtils
                            .loadAnimation(activity, R.anim.tip);
                    LinearInterpolator lin = new LinearInterpolator();
                    operatingAnim.setInterpolator(lin);
                    if (operatingAnim != null) {
                        imageView_unlock.startAnimation(operatingAnim);
                    }
                    Handler hd;
                    // hd is created inside handleMessage, which runs on the main looper. The reset
                    // therefore runs on the main thread, even though the Timer fires on its own
                    // thread.
                    hd = new Handler() {
                        public void handleMessage(Message msg) {
                            imageView_unlock.setBackgroundResource(R.drawable.manul_unlock_button_enable);
                            imageView_unlock.setClickable(true);
                            imageView_unlock.clearAnimation();
                            unlock_idle = 1;
                        }

                    };

                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            hd.sendMessage(message);
                        }
                    };
                    // The button resets ten seconds after the tap whether or not the unlock
                    // succeeded; uiSuccessfulWrite may reset it sooner.
                    timer.schedule(task, 10 * 1000);
                }
                super.handleMessage(msg);
            }

        };

        // Sync runs on a background thread, and only when the device is online; the task receives
        // the list view so it can refresh the rows.
        if (new Networking(activity).isNetworkOnline()) {

            String username = sharedPref.getString("username", "");
            String password = sharedPref.getString("password", "");

            try {
                SyncDeviceTask task = new SyncDeviceTask(activity,
                        username, password, listView);
                new Thread(task).start();
            } catch (Exception e) {
                Log.e("FragmentDeviceManage", e.toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // check the scanning and stop
        if (scanning) {
            mBleWrapper.stopScanning();
        }
        // check the connection and disconnect
        if (mBleWrapper.isConnected()) {
            mBleWrapper.diconnect();
            mBleWrapper.close();
        }
    }

    // Turns each pair of hex characters into one byte via Long.decode("0x" + pair). For example,
    // "01" gives {1}, and "A0" gives 160, which casts to byte -96. An odd trailing character is
    // dropped because length / 2 rounds down.
    public static byte[] parseHexStringToBytes(final String hex) {
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++) {
            bts[i] = (byte) (Long.decode("0x" + hex.substring(2 * i, 2 * i + 2)).longValue());
        }
        return bts;
    }

    // Encrypts the token with AES in ECB mode without padding. The token length must be a multiple
    // of 16 bytes and the hex key must decode to 16, 24 or 32 bytes, or Cipher throws. A 16-byte
    // token yields 16 bytes of ciphertext.
    public static byte[] encrypt(byte[] token, String encryptionKey) throws Exception {

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec key = new SecretKeySpec(parseHexStringToBytes(encryptionKey), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(token);
    }

    // Handles the unlock tap. It marks the button busy and unclickable, starts the animation
    // through handler, arms the eight-second timeout, then starts the scan. It also clears
    // notification_bt so a later Bluetooth failure can alert again.
    class ImageOnClickListener implements View.OnClickListener {
        ImageView imageView_unlock;

        public ImageOnClickListener(ImageView imageView_unlock) {
            this.imageView_unlock = imageView_unlock;
        }

        @Override
        public void onClick(View arg0) {
            unlock_idle = 0;
            imageView_unlock.setClickable(false);

            Message message = new Message();
            message.what = 1;
            // handler is assigned in onResume, which runs before the view can receive taps.
            handler.sendMessage(message);


            // start scanning
            addScanningTimeout();
            mBleWrapper.startScanning();
            scanning = true;
            notification_bt = false;
        }
    }

    // Shows the pressed image on any touch while the button is idle; returning false passes the
    // event on to the click listener.
    class ImageOnTouchListener implements View.OnTouchListener {
        ImageView imageView_unlock;

        public ImageOnTouchListener(ImageView imageView_unlock) {
            this.imageView_unlock = imageView_unlock;
        }

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            if (unlock_idle == 1) {
                imageView_unlock.setBackgroundResource(R.drawable.manul_unlock_status_done);
            }
            return false;
        }
    }

    // Each tap posts its own timeout on mHandler and none are removed, so every posted timeout
    // later stops scanning and clears the flag.
    private void addScanningTimeout() {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                mBleWrapper.stopScanning();
                scanning = false;
            }
        };
        mHandler.postDelayed(timeout, SCANNING_TIMEOUT);
    }

    // Called for each scan result. The active-key list is reloaded every time, and a device counts
    // only if its advertised name is in that list.
    @Override
    public void uiDeviceFound(final BluetoothDevice device, int rssi,
                              byte[] scanRecord) {
        for (int i = 0; i < active_devices.size(); i++) {
            Log.d("Check device id", "Id:" + active_devices.get(i));
        }
        Log.d("uiDeviceFound", "Device name: " + device.getName());
        SharedPreferences sharedPref = activity.getSharedPreferences("mypref",
                Context.MODE_PRIVATE);
        String client_email = sharedPref.getString("username", "");
        DatabaseImp db = new DatabaseImp(activity);
        db.open();

        active_devices = db.getActiveIds(client_email);
        if (active_devices.contains(device.getName())) {
            if (scanRecord != null && scanRecord.length > 0) {
                StringBuilder stringBuilder = new StringBuilder(
                        scanRecord.length);
                for (byte byteChar : scanRecord)
                    stringBuilder.append(String.format("%02X", byteChar));
                mAsciiValue = stringBuilder.toString();
            } else {
                mAsciiValue = "";
            }
            Log.e("Connection Service:  Advertising data test", mAsciiValue);
            // Characters 14 to 17 of the hex string are bytes 7 and 8 of the record. A record
            // shorter than nine bytes yields an empty command, which never matches.
            onoff_command = mAsciiValue.length() >= 18 ? mAsciiValue.substring(14, 18) : "";
            Log.d("Advertising data", "String value: " + onoff_command);
            Log.d("ConnectionService", "current rssi limit: " + db.retrieveOnOffLimit(device.getName()));
            // Only this value starts the exchange: the status becomes Readtoken, and the name is
            // saved for key lookups before connecting.
            if (onoff_command.equals("10FF")) {
                status = ConnectionStatus.Readtoken;

                mDeviceId = device.getName();

                // Connecting and stopping the scan are posted to the main looper, the same thread
                // that runs the later callbacks' GATT work.
                Handler uiThreader = new Handler(Looper.getMainLooper());
                uiThreader.post(new Runnable() {
                    @Override
                    public void run() {
                        mBleWrapper.connect(device.getAddress());
                        mBleWrapper.stopScanning();
                    }
                });
            }
        }
        db.close();
    }

    @Override
    public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    @Override
    public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
    }

    // Requests characteristics only for services that BleNamesResolver names "Slock", and only in
    // the Readtoken step. The loop walks BleWrapper's cached service list rather than the services
    // argument.
    @Override
    public void uiAvailableServices(BluetoothGatt gatt,
                                    BluetoothDevice device, List<BluetoothGattService> services) {
        Handler uiThreader = new Handler(Looper.getMainLooper());
        uiThreader.post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothGattService> slist = mBleWrapper
                        .getCachedServices(); // get the cached list of services
                BluetoothGattService service;
                String service_name;
                for (int i = 0; i < slist.size(); ++i) {
                    service = slist.get(i);
                    // The UUID is lowercased before lookup, so the resolver always receives
                    // lowercase text.
                    String uuid = (service.getUuid().toString()).toLowerCase(Locale.getDefault());

                    service_name = BleNamesResolver.resolveServiceName(uuid);
                    Log.e("Service UUID---", service.getUuid().toString());
                    if ((status == ConnectionStatus.Readtoken) && service_name.equals("Slock")) {
                        mBleWrapper.getCharacteristicsForService(service);
                    }
                }
            }
        });
    }

    // Dispatches on the step: Readtoken reads TOKEN, Switchon writes the unlock command to
    // ONOFF_COMMAND, and Battery reads BATTERY. Each step requests this list again, so the same
    // service is walked once per step.
    @Override
    public void uiCharacteristicForService(BluetoothGatt gatt,
                                           BluetoothDevice device, final BluetoothGattService service,
                                           final List<BluetoothGattCharacteristic> chars) {

        Handler uiThreader = new Handler(Looper.getMainLooper());
        uiThreader.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic ch;
                for (int i = 0; i < chars.size(); ++i) {
                    ch = chars.get(i);
                    Log.e("Characteristic UUID:", ch.getUuid().toString());
                    if ((status == ConnectionStatus.Readtoken) && ch.getUuid().equals(Characteristic.TOKEN)) {
                        mBleWrapper.requestCharacteristicValue(ch);
                    }
                    if (status == ConnectionStatus.Switchon && ch.getUuid().equals(Characteristic.ONOFF_COMMAND)) {
                        byte[] data_w = null;
                        DatabaseImp db = new DatabaseImp(activity.getApplicationContext());
                        db.open();
                        // The AES key is looked up by the device name saved when the advertisement
                        // matched.
                        String key = db.retrieveKey(mDeviceId);
                        db.close();
                        try {
                            // The command is the byte 0x01 followed by the encrypted token; for
                            // example, a 16-byte token gives 1 + 16 = 17 bytes.
                            byte num[] = parseHexStringToBytes("01");
                            byte en[] = encrypt(token, key);
                            String hex = "";
                            if (en != null && en.length > 0) {
                                StringBuilder stringBuilder = new StringBuilder(en.length);
                                for (byte byteChar : en)
                                    stringBuilder.append(String.format("%02X", byteChar));
                                hex = stringBuilder.toString();
                            }
                            Log.e("encrypt", "Encrypt result: " + hex);
                            byte data[] = new byte[num.length + en.length];
                            System.arraycopy(num, 0, data, 0, num.length);
                            System.arraycopy(en, 0, data, num.length, en.length);
                            data_w = data;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mBleWrapper.writeDataToCharacteristic(ch, data_w);
                    }
                    if (status == ConnectionStatus.Battery && ch.getUuid().equals(Characteristic.BATTERY)) {
                        mBleWrapper.requestCharacteristicValue(ch);
                    }
                }
            }

        });
    }

    @Override
    public void uiCharacteristicsDetails(BluetoothGatt gatt,
                                         BluetoothDevice device, BluetoothGattService service,
                                         BluetoothGattCharacteristic characteristic) {
    }

    // Advances the step machine. Reading the token stores the raw bytes and moves to Battery.
    // Reading the battery stores the value, may notify, and moves to Switchon. Each branch then
    // asks for the service's characteristics again, so uiCharacteristicForService performs the
    // next step.
    @Override
    public void uiNewValueForCharacteristic(BluetoothGatt gatt,
                                            BluetoothDevice device,
                                            final BluetoothGattService service, final BluetoothGattCharacteristic ch,
                                            String strValue, int intValue, final byte[] rawValue,
                                            String timestamp) {
        Handler uiThreader = new Handler(Looper.getMainLooper());
        uiThreader.post(new Runnable() {
            @Override
            public void run() {
                if ((status == ConnectionStatus.Readtoken) && ch.getUuid().equals(Characteristic.TOKEN)) {
                    token = rawValue;
                    String hex = "";
                    if (rawValue != null && rawValue.length > 0) {
                        StringBuilder stringBuilder = new StringBuilder(rawValue.length);
                        for (byte byteChar : rawValue)
                            stringBuilder.append(String.format("%02X", byteChar));
                        hex = stringBuilder.toString();
                    }
                    Log.e("Test Token", "Token: " + hex);
                    // The battery branch below cannot also fire in this callback, because it needs
                    // the BATTERY characteristic.
                    status = ConnectionStatus.Battery;
                    mBleWrapper.getCharacteristicsForService(service);
                }
                if (status == ConnectionStatus.Battery && ch.getUuid().equals(Characteristic.BATTERY)) {
                    if (rawValue != null && rawValue.length > 0) {
                        StringBuilder stringBuilder = new StringBuilder(rawValue.length);
                        for (byte byteChar : rawValue)
                            stringBuilder.append(String.format("%02X", byteChar));
                        mAsciiValue = stringBuilder.toString();
                    } else {
                        mAsciiValue = "";
                    }
                    Log.i("Battery characteristic value: ", "Value: " + mAsciiValue);
                    // The hex string is read as one big-endian number: bytes 01 2C give "012C",
                    // which is 300. That is below BATTERY_LIMIT, so it raises the alert.
                    Log.i("Battery Level", "Value: " + Integer.parseInt(mAsciiValue, 16));
                    DatabaseImp db = new DatabaseImp(activity.getBaseContext());
                    db.open();
                    db.setDeviceBattery(mDeviceId, Integer.toString(Integer.parseInt(mAsciiValue, 16)));
                    db.close();
                    if (Integer.parseInt(mAsciiValue, 16) < BATTERY_LIMIT) {
                        // push battery level notification
                        SharedPreferences sharedPref = activity
                                .getSharedPreferences("mypref",
                                        Context.MODE_PRIVATE);
                        // Sound or vibration for low battery is skipped when the vibration
                        // preference is "1"; the notification is posted either way.
                        String current = sharedPref.getString("vibration", "");
                        if (!current.equals("1")) {

                            AudioManager am = (AudioManager) activity
                                    .getSystemService(Context.AUDIO_SERVICE);
                            switch (am.getRingerMode()) {
                                case AudioManager.RINGER_MODE_SILENT:
                                    Log.i("MyApp", "Silent mode");
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    Log.i("MyApp", "Vibrate mode");
                                    Vibrator v = (Vibrator) activity
                                            .getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(500);
                                    break;
                                case AudioManager.RINGER_MODE_NORMAL:
                                    Log.i("MyApp", "Normal mode");
                                    try {
                                        Uri notification = RingtoneManager
                                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        Ringtone r = RingtoneManager
                                                .getRingtone(
                                                        activity.getApplicationContext(),
                                                        notification);
                                        r.play();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                        Intent intent = new Intent(activity.getBaseContext(),
                                CheckAccountActivity.class);

                        PendingIntent pIntent = PendingIntent.getActivity(
                                activity.getBaseContext(), 0,
                                intent, 0);

                        Notification n = new Notification.Builder(
                                activity.getBaseContext())
                                .setContentTitle("智锁提示")
                                .setContentText("智能设备电量低")
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .addAction(R.drawable.ic_stat_name, "进入应用",
                                        pIntent)
                                .setStyle(
                                        new Notification.BigTextStyle()
                                                .bigText("智能设备电量低"))
                                .setContentIntent(pIntent).build();

                        NotificationManager notificationManager = (NotificationManager) activity
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(0, n);

                    }
                    // The exchange moves to Switchon even when a low-battery notification was
                    // raised.
                    status = ConnectionStatus.Switchon;
                    mBleWrapper.getCharacteristicsForService(service);
                }
            }
        });
    }

    @Override
    public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device,
                                  BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic) {
    }

    // Finishes the unlock after the on/off command is written: an optional alert, an unlock
    // record, a disconnect and a button reset.
    @Override
    public void uiSuccessfulWrite(BluetoothGatt gatt, final BluetoothDevice device,
                                  BluetoothGattService service, final BluetoothGattCharacteristic ch,
                                  String description) {
        Handler uiThreader = new Handler(Looper.getMainLooper());
        uiThreader.post(new Runnable() {
            @Override
            public void run() {
                if (status == ConnectionStatus.Switchon && ch.getUuid().equals(Characteristic.ONOFF_COMMAND)) {
                    SharedPreferences sharedPref = activity.getSharedPreferences("mypref",
                            Context.MODE_PRIVATE);
                    String current = sharedPref.getString("vibration", "");
                    // In this path the alert plays only when the vibration preference is "1", and
                    // it still follows the ringer mode.
                    if (current.equals("1")) {
                        // vibration preference is enabled

                        AudioManager am = (AudioManager) activity
                                .getSystemService(Context.AUDIO_SERVICE);
                        switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_SILENT:
                                Log.i("MyApp", "Silent mode");

                                break;
                            case AudioManager.RINGER_MODE_VIBRATE:
                                Log.i("MyApp", "Vibrate mode");
                                Vibrator v = (Vibrator) activity
                                        .getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);

                                break;
                            case AudioManager.RINGER_MODE_NORMAL:
                                Log.i("MyApp", "Normal mode");
                                try {
                                    Uri notification = RingtoneManager
                                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(
                                            activity.getApplicationContext(),
                                            notification);
                                    r.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }

                    // When online, the record is pushed on a background thread. When offline, it
                    // is saved locally with event type 1, and update_location is set to "true" in
                    // preferences.
                    if (new Networking(activity.getApplicationContext()).isNetworkOnline()) {
                        String username = sharedPref.getString("username", "");
                        String password = sharedPref.getString("password", "");
                        String nickname = sharedPref.getString("nickname", "");
                        DatabaseImp db = new DatabaseImp(activity.getBaseContext());
                        db.open();
                        try {
                            // The record text joins the saved nickname, a fixed phrase and the
                            // device name read from the database.
                            PushRecordTask task = new PushRecordTask(username, password, device.getName(), nickname + "尝试开锁" + db.retrieveDeviceName(device.getName()) + "成功", "1");
                            new Thread(task).start();

                        } catch (Exception e) {
                            Log.e("ConnectionService", e.toString());
                        }
                        db.close();
                    } else {
                        String nickname = sharedPref.getString("nickname", "");
                        Log.i("ConnectionService", "isNetworkOnline is false");
                        DatabaseImp db = new DatabaseImp(activity.getBaseContext());
                        db.open();
                        Record r = new Record(Long.valueOf(0), nickname + "尝试开锁" + db.retrieveDeviceName(device.getName()) + "成功", device.getName(), new Date());
                        r.setEvent_type("1");
                        db.createRecord(r);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("update_location", "true");
                        editor.commit();
                        db.close();
                    }
                    // Disconnecting here ends the exchange. status stays Switchon until the next
                    // matching advertisement sets Readtoken again.
                    mBleWrapper.diconnect();
                    mBleWrapper.close();

                    imageView_unlock.setBackgroundResource(R.drawable.manul_unlock_button_enable);
                    imageView_unlock.setClickable(true);
                    imageView_unlock.clearAnimation();
                    unlock_idle = 1;
                }
            }
        });
    }

    // A failed write only disconnects; the button keeps waiting for the ten-second timer to reset
    // it.
    @Override
    public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device,
                              BluetoothGattService service,
                              BluetoothGattCharacteristic ch, String description) {
        mBleWrapper.diconnect();
        mBleWrapper.close();
    }

    @Override
    public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device,
                                   int rssi) {
    }


}
