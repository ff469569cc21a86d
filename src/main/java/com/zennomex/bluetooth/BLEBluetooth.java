/*
 * Runs Bluetooth LE work for a JavaScript bridge: scanning for named devices, connecting by
 * address, listing services and characteristics, and reading, writing or subscribing to one
 * characteristic. Results go back through the stored CallbackContext. Every member except
 * onDestroy is static, so the GATT connection, the scanned device list, the service snapshot and
 * the last service used are shared by all callers. Calls depend on order. scanLeDevices stores the
 * callback and fills bleDevices before createBLEConnection can match an address.
 * getBLEDeviceServices fills services before getBLEDeviceCharacteristics can search them. Device
 * notifications travel from onCharacteristicChanged as a Base64 broadcast to notifyBroadcast,
 * which relays them to the callback.
 */
package com.zennomex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.StringUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.plugin.ble.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onDestroy uses an instance; every other member is static and is called without creating
 * this Activity.
 */
public class BLEBluetooth extends Activity {

    private final static String TAG = "BLEBluetooth";

    /**
     * Stored by onBLEConnectionStateChange; both registering and unregistering the state receiver
     * go through its application context, and unRegisterScanBroadcast reports an error while it is
     * null.
     */
    private static Activity activity;

    /**
     * Set by createBLEConnection and nulled by closeBLEConnection; getBLEDeviceServices,
     * readBLECharacteristicValue and writeBLECharacteristicValue expect it to be set.
     */
    private static BluetoothGatt mBluetoothGatt;

    /**
     * The most recent named device newly added during a scan, which need not be the device that
     * was connected.
     */
    private static BluetoothDevice lastScannedDevice;

    // 搜索扫描设备的Handler
    private static Handler handler = new Handler();

    //扫描的设备存放集合
    private static List<BluetoothDevice> bleDevices = new ArrayList<>();

    /**
     * Replaced on every scanLeDevices call; every later report, including those from GATT
     * callbacks and broadcast receivers, goes to whichever context was stored last.
     */
    private static CallbackContext mCallbackContext;

    /**
     * Read by onCharacteristicWrite to fill "serviceId" in its JSON.
     */
    private static BluetoothGattService lastService;

    /**
     * Snapshot taken by getBLEDeviceServices; it stays null until that method has run.
     */
    private static List<BluetoothGattService> services;

    /**
     * Action of the internal broadcast that carries notified values from onCharacteristicChanged
     * to notifyBroadcast.
     */
    public static String notifyAction = "com.xzy.ble.action.notify";

    /**
     * Taken from the connect request; optString yields an empty string for a missing key, and
     * onServicesDiscovered then registers nothing.
     */
    private static String ServiceUUID;

    private static String CharacteristicsUUID;

    /**
     * Becomes true as soon as connectGatt is requested, not when the link is up, and false again
     * in closeBLEConnection.
     */
    private static Boolean connected = false;

    /**
     * Keeps notifyBroadcast from being registered twice; nothing in this class sets it back to
     * false.
     */
    private static Boolean hasRegisterNotify = false;

    /**
     * Standard Client Characteristic Configuration descriptor UUID, looked up on the
     * characteristic in onBLECharacteristicValueChange.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 搜索扫描设备
     */
    public static void scanLeDevices(boolean enable, final BluetoothAdapter mBluetoothAdapter, CallbackContext callbackContext) {
        // The context is stored before the enable check, so a stop request also becomes the target
        // for later reports.
        mCallbackContext = callbackContext;
        // 是否扫描操作
        if (enable) {
            // Clearing the list also resets the duplicate check in onLeScan, so devices already
            // found are reported again in the new scan.
            bleDevices.clear();
            // 启动扫描，10秒后停止扫描
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // Each enabling call posts its own stop 10000 ms later and drops a stop posted by an
            // earlier call, so a restarted scan runs its full 10 s.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> mBluetoothAdapter.stopLeScan(mLeScanCallback), 10000);
        } else {
            // 停止扫描
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    // 设备搜索回调方法
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Devices without a name are ignored. BluetoothDevice equality compares addresses, so each
        // address gets one success report per scan, and it carries the device name.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 添加低功耗蓝牙设备
            if (!StringUtils.isEmpty(device.getName())) {
                if (!bleDevices.contains(device)) {
                    lastScannedDevice = device;
                    bleDevices.add(device);
                    Log.i(TAG, "onLeScan: 扫描到如下低功耗蓝牙设备：name = " + device.getName() + ", address = " + device.getAddress() + ", rssi = " + rssi);
                    mCallbackContext.onSuccess(Utils.getString(R.string.scanLe_Devices_Succ) + "  " + device.getName());
                }
            }
        }
    };


    /**
     * 连接设备
     */
    public static void createBLEConnection(Context context, BluetoothAdapter mBluetoothAdapter, JSONObject msg) {
        // With a null message or no "getAddress" value, an error is reported and the stored UUIDs
        // keep their earlier values.
        if (msg == null || msg.isNull("getAddress")) {
            mCallbackContext.onError(Utils.getString(R.string.ssid_password_not_be_null));
            return;
        }else {
            ServiceUUID = msg.optString("ServiceUUID");
            CharacteristicsUUID = msg.optString("CharacteristicsUUID");
        }
        // 判断扫描的蓝牙中是否有指定的设备
        if (bleDevices.size() > 0) {
            // Scanning is stopped only when at least one device was found; the 10 s stop posted by
            // scanLeDevices stays queued either way.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            for (int i = 0; i < bleDevices.size(); i++) {
                if (msg.optString("getAddress").equals(bleDevices.get(i).getAddress())) {//远程设备的硬件地址
                    // An earlier connection is closed before it is replaced.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    // autoConnect is false, so Android makes one direct connection attempt. Its
                    // outcome arrives later in onConnectionStateChange, while success is reported
                    // here at once.
                    mBluetoothGatt = bleDevices.get(i).connectGatt(context, false, mBluetoothGattCallback);
                    connected = true;
                    mCallbackContext.onSuccess(Utils.getString(R.string.create_BLEConnection_Succ) + "  " + mBluetoothGatt.getDevice().getName());
                    return;
                }
            }
        }
        // No scanned device has the address, or none was scanned: one error names the address.
        mCallbackContext.onError(Utils.getString(R.string.create_BLEConnection_Err) + "  " + msg.optString("getAddress"));
    }

    private static boolean isServiceConnected = false;
    /**
     * One callback object serves every connection made by createBLEConnection, and its methods
     * report through the static mCallbackContext.
     */
    private static BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            //连接成功 BluetoothProfile.STATE_CONNECTED = 2
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange: isConnected = true");
                //连接成功后，寻找设备服务
                if (!isServiceConnected) {
                    try {
                        // 等待500毫秒后再寻找服务
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Discovery runs asynchronously and finishes in onServicesDiscovered.
                    gatt.discoverServices();
                }

            } else {//断开连接
                // Any failure status or non-connected state is only logged; the callback context
                // gets no report.
                Log.i(TAG, "onConnectionStateChange: isConnected = false");
            }
        }

        // Enables only the local notification flag for the UUID pair stored by
        // createBLEConnection. The descriptor write that makes the device send notifications
        // happens in onBLECharacteristicValueChange.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A connection made without both UUIDs registers no characteristic.
                if (StringUtils.isEmpty(ServiceUUID) || StringUtils.isEmpty(CharacteristicsUUID)) {
                    return;
                }
                //寻找并注册UUID指定的特征值
                BluetoothGattService gattService = gatt.getService(UUID.fromString(ServiceUUID));
                // A missing service or characteristic ends discovery handling without any report.
                if (gattService == null) {
                    return;
                }
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(CharacteristicsUUID));
                if (characteristic == null) {
                    return;
                }
                gatt.setCharacteristicNotification(characteristic, true);
                Log.i(TAG, "onServicesDiscovered: " + characteristic);
            } else {
                LogUtils.w(getClass().getSimpleName(), "onServicesDiscovered received: " + status);
            }
        }

        // Bytes are shown as signed decimals by Arrays.toString, so a value {0x01, 0xFE} is
        // reported as "[1, -2]".
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead: /////////////////////////");
            UUID uuid = characteristic.getUuid();
            String valueStr = Arrays.toString(characteristic.getValue());
            Log.i(TAG, "onCharacteristicRead: uuid=" + uuid.toString() + ", valueStr = " + valueStr);
            mCallbackContext.onSuccess(Utils.getString(R.string.read_BLECharacteristic_Succ) + "  " + valueStr);
        }

        // Reports a JSON object with deviceId, serviceId, characteristicId and ArrayBuffer.
        // Android calls it after a real write, and onBLECharacteristicValueChange also calls it
        // directly to report a subscription.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicWrite: //////////////////");
            UUID uuid = characteristic.getUuid();
            String valueStr = Arrays.toString(characteristic.getValue());
            Log.i(TAG, "onCharacteristicWrite: uuid=" + uuid.toString() + ", valueStr = " + valueStr);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceId", mBluetoothGatt.getDevice().getAddress());
                // This holds the service last resolved by readBLECharacteristicValue,
                // writeBLECharacteristicValue or onBLECharacteristicValueChange, not one chosen in
                // this callback.
                jsonObject.put("serviceId", lastService.getUuid());
                jsonObject.put("characteristicId", uuid);
                // ArrayBuffer is the Arrays.toString text, not a binary buffer; writing "hi" gives
                // "[104, 105]".
                jsonObject.put("ArrayBuffer", valueStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If a put failed, the partly filled object is still sent.
            mCallbackContext.onSuccess(String.valueOf(jsonObject));
        }

        // Each notification is Base64 encoded; bytes {0x01, 0x02} become "AQI=". The value goes
        // out as a broadcast rather than straight to the callback.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged: 接收数据成功" + ",value =" + Base64.getEncoder().encodeToString(characteristic.getValue()));
            sendBroadcast(notifyAction, Base64.getEncoder().encodeToString(characteristic.getValue()));
        }
    };

    /**
     * Sends through the application context, so it works without the stored activity.
     */
    private static void sendBroadcast(String action, String value) {
        Intent intent = new Intent(action);
        intent.putExtra("data", value);
        Hippius.getApplicationContext().sendBroadcast(intent);
    }

    static final BroadcastReceiver notifyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the Base64 text unchanged, which makes each device notification one success
            // report.
            mCallbackContext.onSuccess(intent.getStringExtra("data"));
        }
    };


    /**
     * 断开蓝牙连接
     */
    public static void closeBLEConnection() {
        // Success is reported before disconnecting and closing. After this, services is an empty
        // list rather than null, so getBLEDeviceCharacteristics finds no match and reports an
        // error.
        if (mBluetoothGatt != null) {
            mCallbackContext.onSuccess(Utils.getString(R.string.close_BLEConnection_Succ));
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            if (services != null) {
                services.clear();
            }
            mBluetoothGatt = null;
            connected = false;
        } else {
            mCallbackContext.onError(Utils.getString(R.string.close_BLEConnection_Err));
        }
    }

    //获取设备支持服务
    public static void getBLEDeviceServices() {
        // getServices returns what the last discovery found, so the list is empty until
        // onServicesDiscovered has run for this connection.
        services = mBluetoothGatt.getServices();
        List<String> list = new ArrayList<>();
        if (services == null || services.size() == 0) {
            Log.i(TAG, "getBLEDeviceServices: services为空");
            mCallbackContext.onError(Utils.getString(R.string.get_BLEDevice_Services_Err));
        } else {
            for (BluetoothGattService service : services) {
                list.add(String.valueOf(service.getUuid()));
                // Logs the growing list on each pass, so the last log line matches the reported
                // list, for example "[uuidA, uuidB]".
                Log.i(TAG, "getBLEDeviceServices: service = " + list);
            }
            mCallbackContext.onSuccess(Utils.getString(R.string.get_BLEDevice_Services_Succ) + "  " + list);
        }

    }

    /**
     * Registration happens at most once, on the application context, which unregistering then
     * uses. Later calls only replace the stored activity.
     */
    public static void onBLEConnectionStateChange(Activity a) {
        activity = a;
        if (hasRegisterScan) {
            return;
        }
        hasRegisterScan = true;
        IntentFilter intentFilter = new IntentFilter();
        //注册蓝牙状态变化广播
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Because the receiver is registered on the application context, it stays registered after
        // that activity is gone, until unRegisterScanBroadcast runs.
        activity.getApplicationContext().registerReceiver(getBluetoothStateBroadcast, intentFilter);
    }

    /**
     * 注销蓝牙状态变化广播
     */
    public static void unRegisterScanBroadcast() {
        // With no stored activity, the error comes as JSON,
        // {"action":"unRegisterScanBroadcast","status":<error text>}.
        if (activity == null) {
            mCallbackContext.onError(getCommonResult("unRegisterScanBroadcast", Utils.getString(R.string.common_bleblue_error)));
            return;
        }
        // Returns without any report when nothing is registered.
        if (!hasRegisterScan) {
            return;
        }
        // The flag is cleared before unregistering, and any exception from unregisterReceiver is
        // swallowed, so success is reported even then.
        hasRegisterScan = false;
        try {
            activity.getApplicationContext().unregisterReceiver(getBluetoothStateBroadcast);
        } catch (Exception e) {

        }
        mCallbackContext.onSuccess(getCommonResult("unRegisterScanBroadcast", "success"));
    }

    /**
     * For example, getCommonResult("unRegisterScanBroadcast", "success") returns
     * {"action":"unRegisterScanBroadcast","status":"success"}.
     */
    private static String getCommonResult(String action, String result) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", action);
            jsonObject.put("status", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private static String getBluetoothState(String state) {
        JSONObject jsonObject = new JSONObject();
        String addressId = lastScannedDevice.getAddress();
        try {
            jsonObject.put("msg", state);
            jsonObject.put("addressId", addressId);
            if (connected) {
                jsonObject.put("connected", true);
            } else {
                jsonObject.put("connected", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Each broadcast first sends a fixed status text and then, for recognized actions, a second
     * message, so one event gives two callbacks.
     */
    static final BroadcastReceiver getBluetoothStateBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onBLEConnectionStateChange: 监听中");
            mCallbackContext.onSuccess("监听中");
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://本机蓝牙状态改变
                    // A missing extra yields 0, which matches none of the four adapter states, so
                    // only the first message is sent.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON://手机蓝牙打开
                            mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_has_opened));
                            Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙已经打开");
                            break;
                        case BluetoothAdapter.STATE_OFF://手机蓝牙关闭
                            mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_has_closed));
                            Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙已经关闭");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF://手机蓝牙正在关闭
                            mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_is_closing));
                            Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙正在关闭");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON://手机蓝牙正在打开
                            mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_is_opening));
                            Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙正在打开");
                            break;
                    }
                    break;
                // ACL broadcasts cover any remote device, not only the GATT connection made here.
                case BluetoothDevice.ACTION_ACL_CONNECTED://低功耗蓝牙设备已连接
                    mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_has_connected));
                    Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙设备已连接");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED://低功耗蓝牙设备已断开
                    mCallbackContext.onSuccess(Utils.getString(R.string.BLEbluetooth_has_disconnected));
                    Log.i(TAG, "onBLEConnectionStateChange: 低功耗蓝牙设备已断开");
                    break;
            }
        }
    };

    /**
     * Set by onBLEConnectionStateChange and cleared by unRegisterScanBroadcast.
     */
    private static Boolean hasRegisterScan = false;


    //获取蓝牙低功耗设备特征值
    public static void getBLEDeviceCharacteristics(JSONObject msg) {
        // services stays null until getBLEDeviceServices has run. A success naming the
        // characteristic is reported once for each characteristic of the matching service.
        if (msg == null || msg.isNull("ServiceUUID") || services == null) {
            mCallbackContext.onError(Utils.getString(R.string.get_BLEDevice_Characteristics_Err));
            return;
        }
        String uuid = msg.optString("ServiceUUID");
        // A matching service is searched among the list taken by getBLEDeviceServices, not by
        // asking mBluetoothGatt again.
        UUID serviceUUID = UUID.fromString(uuid);
        for (BluetoothGattService bluetoothGattService : services) {
            UUID serviceUuid = bluetoothGattService.getUuid();
            if (serviceUUID.equals(serviceUuid)) {
                List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                // An empty characteristic list ends the search with one error, and no later
                // service with the same UUID is checked.
                if (characteristics == null || characteristics.isEmpty()) {
                    Log.i(TAG, "getBLEDeviceCharacteristics: service的特征值为空");
                    mCallbackContext.onError(Utils.getString(R.string.get_BLEDevice_Characteristics_Err));
                    return;
                } else {
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        UUID characteristicUuid = characteristic.getUuid();
                        mCallbackContext.onSuccess(Utils.getString(R.string.get_BLEDevice_Characteristics_Succ) + "  " + characteristicUuid);
                        Log.i(TAG, "特征值: uuid" + characteristicUuid);
                    }
                    return;
                }
            }
        }
        // Reached when no service in the snapshot has the requested UUID.
        mCallbackContext.onError(Utils.getString(R.string.get_BLEDevice_Characteristics_Err));
    }

    /**
     * Looks up the service and characteristic from the message and starts an asynchronous read;
     * success is reported only when onCharacteristicRead runs.
     */
    public static void readBLECharacteristicValue(JSONObject msg) {
        String uuid = msg.optString("ServiceUUID");
        String characteristicuuid = msg.optString("CharacteristicsUUID");
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(uuid));
        lastService = bluetoothGattService;
        if (lastService == null) {
            mCallbackContext.onError(Utils.getString(R.string.read_BLECharacteristic_Err));
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicuuid));
        if (characteristic == null) {
            mCallbackContext.onError(Utils.getString(R.string.read_BLECharacteristic_Err));
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public static void writeBLECharacteristicValue(JSONObject msg) {
        String uuidService = msg.optString("ServiceUUID");
        String characteristicuuid = msg.optString("CharacteristicsUUID");
        BluetoothGattService bluetoothGattService = mBluetoothGatt.getService(UUID.fromString(uuidService));
        lastService = bluetoothGattService;
        // The service is checked for null before the characteristic is fetched, so one error
        // covers either lookup failing.
        BluetoothGattCharacteristic characteristic = bluetoothGattService == null ? null : bluetoothGattService.getCharacteristic(UUID.fromString(characteristicuuid));
        if (lastService == null || characteristic == null) {
            mCallbackContext.onError(Utils.getString(R.string.write_BLECharacteristic_Err));
            return;
        }
        // The caller's "value" text is sent to the device as its bytes. The device's answer
        // arrives in onCharacteristicWrite, which reports the JSON.
        String value = msg.optString("value");
        // On Android the default charset is UTF-8, so "hi" is sent as {104, 105}.
        characteristic.setValue(value.getBytes());
        // writeCharacteristic returns false when the request cannot be queued, for example while
        // another GATT operation is pending. On success the caller gets this immediate message
        // and, later, the JSON from onCharacteristicWrite.
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            mCallbackContext.onError(Utils.getString(R.string.write_BLECharacteristic_Err));
            return;
        }
        mCallbackContext.onSuccess(Utils.getString(R.string.write_BLECharacteristic_Succ));
    }

    /**
     * Subscribes to notifications for one characteristic. If there is no connection, or the
     * service or characteristic is missing, it only logs and sends no report.
     */
    public static void onBLECharacteristicValueChange(JSONObject msg) {
        String uuidService = msg.optString("ServiceUUID");
        String characteristicuuid = msg.optString("CharacteristicsUUID");
        BluetoothGattService bluetoothGattService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(uuidService));
        if (bluetoothGattService == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicuuid));
        if (characteristic == null) {
            Log.w(TAG, "characteristic not found");
            return;
        }
        lastService = bluetoothGattService;
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        // The device sends notifications only once its client configuration descriptor is enabled.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write completes asynchronously; a characteristic without this
            // descriptor only gets the local flag.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        // The local value becomes ENABLE_NOTIFICATION_VALUE, {1, 0}, so the report built in the
        // next call shows ArrayBuffer "[1, 0]".
        characteristic.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Log.i(TAG, "onBLECharacteristicValueChange: " + characteristic.getUuid());
        if (!hasRegisterNotify) {
            // Registered as not exported, so it receives only broadcasts sent from within this
            // app, such as those from sendBroadcast.
            Hippius.getApplicationContext().registerReceiver(notifyBroadcast, new IntentFilter(notifyAction), Context.RECEIVER_NOT_EXPORTED);
        }
        hasRegisterNotify = true;
        // Reports the subscription at once as a successful write JSON, before the descriptor write
        // has finished.
        mBluetoothGattCallback.onCharacteristicWrite(mBluetoothGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying any instance unregisters the shared state receiver through the stored
        // activity, not through this instance.
        unRegisterScanBroadcast();
    }

}
