/*
 * Takes named Bluetooth actions from a JavaScript bridge and answers through a callback context.
 * Each execute call stores the action, its arguments and its callback in fields, then checks that
 * an adapter exists. It then requires runtime permissions and an enabled location service before
 * bluetoothAction dispatches on the action name. Classic operations (turning the adapter on and
 * off, discovery, found, bonded and connected devices) are handled here, with two broadcast
 * receivers pushing later results back. BLE actions go to the BLEBluetooth helper only when the
 * device has the BLE feature. Permission and settings answers return asynchronously through
 * onRequestPermissionsResult and onActivityResult, which report through the stored callback, and
 * onDestroyView unregisters both receivers.
 */
package com.zennomex.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.utils.StringUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.bluetooth.BLEBluetooth;
import com.zennomex.plugin.ble.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothBridge extends HippiusPlugin {

    /**
     * Callback of the latest execute call. Every later asynchronous reply (permission result,
     * activity result, broadcast) goes to this one, so a new call redirects replies still pending
     * from an earlier one.
     */
    private CallbackContext mCallbackContext;
    /**
     * Fetched once in isBluetoothSupport and then reused. It stays null only when the device has
     * no adapter, and in that case execute stops before anything else uses it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Action of the latest call. bluetoothAction reads it only after the permission and location
     * checks, which may come after an asynchronous permission round trip.
     */
    private String mAction;
    /**
     * Arguments of the latest call. They are passed unchanged to the BLE helper for connect,
     * characteristic and value actions.
     */
    private JSONObject mArgs;
    private static final String TAG = "BluetoothBridge";

    /*
     * 监听JS使用的ACTION
     */

    /**
     * 打开蓝牙接口
     */
    private final String ACTION_OPEN_BLUETOOTH_ADAPTER = "openBluetoothAdapter";
    /**
     * 关闭蓝牙接口
     */
    private final String ACTION_CLOSE_BLUETOOTH_ADAPTER = "closeBluetoothAdapter";
    /**
     * 获取本机蓝牙适配器状态
     */
    private final String ACTION_GET_BLUETOOTH_ADAPTER_STATE = "getBluetoothAdapterState";
    /**
     * 开始搜寻附近的蓝牙外围设备
     */
    private final String ACTION_START_BLUETOOTH_DEVICES_DISCOVERY = "startBluetoothDevicesDiscovery";
    /**
     * 停止搜寻附近的蓝牙外围设备
     */
    private final String ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY = "stopBluetoothDevicesDiscovery";
    /**
     * 获取搜索中已发现的蓝牙设备
     */
    private final String ACTION_GET_BLUETOOTH_DEVICES = "getBluetoothDevices";
    /**
     * 获取已经和本机处于连接状态的设备
     */
    private final String ACTION_GET_CONNECTED_BLUETOOTH_DEVICES = "getConnectedBluetoothDevices";
    /**
     * 搜索蓝牙低功耗设备
     */
    private final String ACTION_SCAN_LE_DEVICES = "scanLeDevices";
    /**
     * 连接蓝牙低功耗设备
     */
    private final String ACTION_CREATE_BLE_CONNECTION = "createBLEConnection";
    /**
     * 断开与低功耗蓝牙设备的连接
     */
    private final String ACTION_CLOSE_BLE_CONNECTION = "closeBLEConnection";
    /**
     * 获取蓝牙低功耗设备所有服务
     */
    private final String ACTION_GET_BLE_DEVICE_SERVICES = "getBLEDeviceServices";
    /**
     * 监听低功耗蓝牙连接状态
     */
    private final String ACTION_ON_BLE_CONNECTION_STATE_CHANGE = "onBLEConnectionStateChange";
    /**
     * 停止监听低功耗蓝牙连接状态
     */
    private final String ACTION_ON_BLE_CONNECTION_STOP_CHANGE = "onBLEConnectionstopChange";
    /**
     * 获取蓝牙低功耗设备某个服务中所有特征 (characteristic)
     */
    private final String ACTION_GET_BLE_DEVICE_CHARACTERISTICS = "getBLEDeviceCharacteristics";
    /**
     * 读取低功耗蓝牙设备的特征值的二进制数据值
     */
    private final String ACTION_READ_BLE_CHARACTERISTIC_VALUE = "readBLECharacteristicValue";
    /**
     * 向低功耗蓝牙设备特征值中写入二进制数据
     */
    private final String ACTION_WRITE_BLE_CHARACTERISTIC_VALUE = "writeBLECharacteristicValue";
    /**
     * 监听低功耗蓝牙设备的特征值变化
     */
    private final String ACTION_ON_BLE_CHARACTERISTIC_VALUE_CHANGE = "onBLECharacteristicValueChange";

    /**
     * 蓝牙以及位置的权限请求
     */
    private final int REQUEST_BLUETOOTH_PERMISSIONS = 0x10;

    /**
     * 请求打开蓝牙的结果
     */
    private final int REQUEST_BLUETOOTH_ENABLE = 0x11;

    /**
     * 打开定位服务的结果
     */
    private final int REQUEST_LOCATION_ENABLE = 0x12;


    /**
     * 这里记录蓝牙是否处于扫描状态
     */
    private boolean discovering = false;

    /**
     * Set again on every execute from the FEATURE_BLUETOOTH_LE system feature. When it is false,
     * each BLE wrapper below only logs and sends no callback to JS.
     */
    private boolean isSupportBLE = false;

    /**
     * 搜索到的蓝牙设备，以设备地址为key
     */
    private Map<String, JSONObject> deviceMap;

    /**
     * Always returns null, so results reach JS only through the callback context. The fields are
     * stored first because isBluetoothSupport reports its error through mCallbackContext and the
     * asynchronous paths read mAction later.
     */
    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {

        mArgs = args;
        mCallbackContext = callbackContext;
        mAction = action;

        // The missing-adapter error has already been sent at this point, so nothing else runs.
        if (!isBluetoothSupport()) {
            return null;
        }
        // Work continues at once if permissions are granted, or later from
        // onRequestPermissionsResult after the user answers.
        checkPermission();
        return null;
    }

    /**
     * 权限控制（仅安卓有动态权限）
     */
    private void checkPermission() {

        // All four must be granted. The same list is requested below and checked again in
        // onRequestPermissionsResult, so the three places must be changed together.
        if (hasPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_ADMIN)) {
            initBleSearch();
        } else {
            // The answer arrives in onRequestPermissionsResult under
            // REQUEST_BLUETOOTH_PERMISSIONS, which resumes at initBleSearch when everything is
            // granted.
            requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_ADMIN},
                    REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled; it is off only
     * when both are. Used before every action and again when the settings screen returns.
     */
    private boolean isGPSOpen() {
        LocationManager manager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsProvider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkProvider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsProvider || isNetWorkProvider;
    }

    /**
     * Every action, including opening and closing the adapter, is gated on location being on.
     */
    private void initBleSearch() {

        if (isGPSOpen()) {
            bluetoothAction();
        } else {
            // With location off, the pending action is not run. The user is sent to location
            // settings, and onActivityResult later reports only whether location is now on; it
            // does not run mAction, so JS has to call again.
            Toast.makeText(getActivity(), "请到设置中开启手机位置信息(定位服务)", Toast.LENGTH_SHORT).show();
            //跳转 开启GPS
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivityForResult(intent, REQUEST_LOCATION_ENABLE);
        }
    }

    /**
     * 判断设备是否支持蓝牙以及低功耗蓝牙
     *
     * @return 是否支持蓝牙
     */
    private boolean isBluetoothSupport() {

        // The system lookup happens only on the first call; later calls reuse the cached adapter.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // A null default adapter means the device has no Bluetooth. The error is reported and
        // execute returns.
        if (mBluetoothAdapter == null) {
            //设备不支持蓝牙
            mCallbackContext.onError(Utils.getString(R.string.bluetooth_not_support));
            return false;
        }

        //如果支持低功耗蓝牙
        if (getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            isSupportBLE = true;
            Log.i(TAG, "isBluetoothSupport: 设备支持低功耗蓝牙");
        } else {
            isSupportBLE = false;
            Log.i(TAG, "isBluetoothSupport: 设备不支持低功耗蓝牙");
        }

        // Returns true even without BLE; only a missing adapter stops execute. Classic actions
        // still work, and BLE actions just log.
        return true;
    }

    /**
     * 蓝牙功能实现方法
     */
    private void bluetoothAction() {

        // Open and close are tested before the enabled check, so they run on a disabled adapter.
        // openBluetoothAdapter needs that to be able to turn the adapter on.
        if (ACTION_OPEN_BLUETOOTH_ADAPTER.equals(mAction)) {

            //openBluetoothAdapter 打开蓝牙
            openBluetoothAdapter();

        } else if (ACTION_CLOSE_BLUETOOTH_ADAPTER.equals(mAction)) {

            //closeBluetoothAdapter 关闭蓝牙
            closeBluetoothAdapter();

        } else {

            // Every other action needs Bluetooth on. Otherwise JS gets onError, the user sees a
            // toast, and nothing runs.
            if (!mBluetoothAdapter.isEnabled()) {
                //提示去打开蓝牙
                Log.i(TAG, "bluetoothAction: 请先打开蓝牙");
                mCallbackContext.onError(Utils.getString(R.string.bluetooth_open_request));
                Toast.makeText(getActivity(), "请先打开蓝牙", Toast.LENGTH_SHORT).show();
                return;
            }

            // An action name that matches no case falls through silently, and JS receives no
            // callback at all.
            switch (mAction) {
                case ACTION_GET_BLUETOOTH_ADAPTER_STATE:
                    //getBluetoothAdapterState 获取本机蓝牙适配器状态
                    getBluetoothAdapterState();
                    break;
                case ACTION_START_BLUETOOTH_DEVICES_DISCOVERY:
                    //startBluetoothDevicesDiscovery 开始搜寻附近的蓝牙外围设备。
                    startBluetoothDevicesDiscovery();
                    break;
                case ACTION_STOP_BLUETOOTH_DEVICES_DISCOVERY:
                    //stopBluetoothDevicesDiscovery 停止搜寻附近的蓝牙外围设备。
                    stopBluetoothDevicesDiscovery();
                    break;
                case ACTION_GET_BLUETOOTH_DEVICES:
                    //getBluetoothDevices 获取搜索中已发现的蓝牙设备
                    getBluetoothDevices();
                    break;
                case ACTION_GET_CONNECTED_BLUETOOTH_DEVICES:
                    //getConnectedBluetoothDevices 获取已经和本机处于连接状态的设备
                    getConnectedBluetoothDevices();
                    break;
                case ACTION_SCAN_LE_DEVICES:
                    scanLeDevices();
                    break;
                case ACTION_CREATE_BLE_CONNECTION:
                    // The JS arguments are forwarded unchanged; this wrapper does not read them.
                    createBLEConnection(mArgs);
                    break;
                case ACTION_CLOSE_BLE_CONNECTION:
                    closeBLEConnection();
                    break;
                case ACTION_GET_BLE_DEVICE_SERVICES:
                    getBLEDeviceServices();
                    break;

                case ACTION_ON_BLE_CONNECTION_STATE_CHANGE:
                    onBLEConnectionStateChange();
                    break;
                case ACTION_ON_BLE_CONNECTION_STOP_CHANGE:
                    // This stop action calls the helper's scan-broadcast unregistration, not an
                    // undo of whatever onBLEConnectionStateChange set up.
                    onBLEConnectionStopChange();
                    break;
                case ACTION_GET_BLE_DEVICE_CHARACTERISTICS:
                    getBLEDeviceCharacteristics(mArgs);
                    break;
                case ACTION_READ_BLE_CHARACTERISTIC_VALUE:
                    readBLECharacteristicValue(mArgs);
                    break;
                case ACTION_WRITE_BLE_CHARACTERISTIC_VALUE:
                    writeBLECharacteristicValue(mArgs);
                    break;
                case ACTION_ON_BLE_CHARACTERISTIC_VALUE_CHANGE:
                    onBLECharacteristicValueChange(mArgs);
                    break;
            }
        }
    }

    /**
     * scanLeDevices 搜索蓝牙低功耗设备
     */
    private void scanLeDevices() {

        // Of all the BLE wrappers, only this one hands the callback context to BLEBluetooth,
        // together with the adapter, so the helper can report scan results.
        if (isSupportBLE) {

            if (hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                BLEBluetooth.scanLeDevices(true, mBluetoothAdapter, mCallbackContext);
            } else {
                // Requested with code 100, which onRequestPermissionsResult does not handle.
                // Granting it there does not start the scan; JS has to call scanLeDevices again.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        } else {
            // Without BLE the call logs and returns with no callback. Every BLE wrapper below does
            // the same.
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * createBLEConnection 连接低功耗蓝牙设备
     *
     * @param object 连接参数
     */
    private void createBLEConnection(JSONObject object) {

        if (isSupportBLE) {
            // Gets the activity, the adapter and the raw JS arguments, but no callback context.
            BLEBluetooth.createBLEConnection(getActivity(), mBluetoothAdapter, object);
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * closeBLEConnection 断开与低功耗蓝牙设备的连接
     */
    private void closeBLEConnection() {

        if (isSupportBLE) {

            BLEBluetooth.closeBLEConnection();
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * onBLEConnectionStateChange 监听低功耗蓝牙连接状态
     */
    private void onBLEConnectionStateChange() {

        if (isSupportBLE) {
            BLEBluetooth.onBLEConnectionStateChange(getActivity());
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * onBLEConnectionstopChange 注销扫描广播，停止监听低功耗蓝牙连接状态
     */
    private void onBLEConnectionStopChange() {
        if (isSupportBLE) {
            // Unregisters the helper's scan broadcast.
            BLEBluetooth.unRegisterScanBroadcast();
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * getBLEDeviceServices 获取蓝牙低功耗设备所有服务(service)
     */
    private void getBLEDeviceServices() {

        if (isSupportBLE) {
            BLEBluetooth.getBLEDeviceServices();
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * getBLEDeviceCharacteristics 获取蓝牙低功耗设备某个服务中所有特征 (characteristic)
     */
    private void getBLEDeviceCharacteristics(JSONObject object) {

        if (isSupportBLE) {
            // The JS arguments object is passed through as is, here and in the read, write and
            // value-change wrappers below.
            BLEBluetooth.getBLEDeviceCharacteristics(object);
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * readBLECharacteristicValue 读取低功耗蓝牙设备的特征值的二进制数据值。
     */
    private void readBLECharacteristicValue(JSONObject object) {

        if (isSupportBLE) {
            BLEBluetooth.readBLECharacteristicValue(object);
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * writeBLECharacteristicValue 向低功耗蓝牙设备特征值中写入二进制数据。
     */
    private void writeBLECharacteristicValue(JSONObject object) {

        if (isSupportBLE) {
            BLEBluetooth.writeBLECharacteristicValue(object);
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * onBLECharacteristicValueChange 监听低功耗蓝牙设备的特征值变化。
     */
    private void onBLECharacteristicValueChange(JSONObject object) {

        if (isSupportBLE) {
            BLEBluetooth.onBLECharacteristicValueChange(object);
        } else {
            Log.i(TAG, "bluetoothAction: 设备不支持低功耗蓝牙");
        }
    }

    /**
     * openBluetoothAdapter 请求打开蓝牙
     */
    private void openBluetoothAdapter() {

        // Shows the system dialog that asks to enable Bluetooth. The user's answer arrives in
        // onActivityResult under REQUEST_BLUETOOTH_ENABLE. An adapter that is already on is
        // reported as an error, not a success.
        if (!mBluetoothAdapter.isEnabled()) {

            //请求打开蓝牙
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_BLUETOOTH_ENABLE);

        } else {
            //蓝牙已经打开
            mCallbackContext.onError(Utils.getString(R.string.bluetooth_already_open));
        }
    }

    /**
     * closeBluetoothAdapter 关闭蓝牙模块。调用该方法将断开所有已建立的连接并释放系统资源。
     */
    private void closeBluetoothAdapter() {

        // disable() returning true means the shutdown has started, not that it has finished.
        // Success is reported on that return value alone.
        if (mBluetoothAdapter.isEnabled()) {
            boolean disable = mBluetoothAdapter.disable();
            if (disable) {
                mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_close_success));
            } else {
                mCallbackContext.onError(Utils.getString(R.string.bluetooth_close_failed));
            }

        } else {
            // An adapter that is already off is reported through onError.
            mCallbackContext.onError(Utils.getString(R.string.bluetooth_already_close));
        }
    }

    /**
     * getBluetoothAdapterState 获取本机蓝牙适配器状态
     */
    private void getBluetoothAdapterState() {
        // Sends no state right away. It registers a receiver, so JS gets a success message each
        // time the adapter state changes or an ACL link to a remote device goes up or down. If
        // nothing changes, no callback ever comes.
        registerGetBluetoothStateBroadcast();
    }

    /**
     * 蓝牙状态的广播
     */
    final BroadcastReceiver getBluetoothStateBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without an action is ignored.
            String action = intent.getAction();
            if (null == action) {
                return;
            }
            switch (action) {

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The fallback 0 matches none of the four adapter states, so a missing extra
                    // sends nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        // All four transitions, off and turning off included, go to onSuccess. JS
                        // can tell them apart only by the message text.
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙开启
                            mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_has_opened));
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            //正在打开蓝牙...
                            mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_is_opening));
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //蓝牙关闭
                            mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_has_closed));
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            //正在关闭蓝牙...
                            mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_is_closing));
                            break;
                        default:
                            break;
                    }
                    break;

                // ACL events fire for any remote device, and the message does not say which one.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    //表示已连接到某个设备
                    mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_has_connected));
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    //表示断开了与某个设备的连接
                    mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_has_disconnected));
                    break;
            }
        }
    };

    /**
     * 注册蓝牙状态的广播
     */
    private void registerGetBluetoothStateBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // This receiver stays registered until onDestroyView.
        getActivity().registerReceiver(getBluetoothStateBroadcast, filter);
    }

    /**
     * 获取蓝牙状态的信息字段
     */
    private String getBluetoothState(String msg) {

        // Builds a JSON string with the given msg, the discovering flag, and available set from
        // isEnabled. On a JSONException the trace is printed and whatever was already put is
        // returned.
        JSONObject bluetoothState = new JSONObject();
        try {
            bluetoothState.put("msg", msg);
            bluetoothState.put("discovering", discovering);
            if (mBluetoothAdapter.isEnabled()) {
                bluetoothState.put("available", true);
            } else {
                bluetoothState.put("available", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bluetoothState.toString();
    }

    /**
     * startBluetoothDevicesDiscovery 开始搜寻附近的蓝牙外围设备。
     * 此操作比较耗费系统资源，请在搜索并连接到设备后调用 stop 方法停止搜索。
     */
    private void startBluetoothDevicesDiscovery() {

        //未在搜索时才开始搜索
        if (!mBluetoothAdapter.isDiscovering()) {
            // Discovery starts only if it is not already running, so a scan in progress is not
            // restarted. The result of startDiscovery is not checked.
            mBluetoothAdapter.startDiscovery();
        }
        // The map is created on first use and cleared on every start, so getBluetoothDevices
        // returns only the devices found since the latest start.
        if (null == deviceMap) {
            deviceMap = new HashMap<>();
        }
        deviceMap.clear();

        // No callback is sent for the start itself. Each found device is pushed to JS through toJS
        // as onBluetoothDeviceFound.
        registerBluetoothBroadcast();
    }

    /**
     * Records found devices and keeps discovering in step with the system's discovery started and
     * finished broadcasts.
     */
    private BroadcastReceiver searchBluetoothBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 获取蓝牙设备
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // An ACTION_FOUND broadcast without a device extra is dropped.
                if (null == device) {
                    return;
                }
                // 获取蓝牙设备的信号强度即rssi
                Bundle extras = intent.getExtras();
                // Bundle.getShort returns 0 when the RSSI extra is absent. A reading of -60 is
                // stored as "rssi": -60.
                short rssi = extras.getShort(BluetoothDevice.EXTRA_RSSI);

                JSONObject object = getDevice(device);
                try {
                    object.put("rssi", rssi);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //使用Map集合的特性（后来者会覆盖相同key的集合）过滤蓝牙设备
                deviceMap.put(device.getAddress(), object);
                // A device found twice, say at -70 and then at -55, keeps only the later map entry
                // with -55 because entries are keyed by address. JS still gets both events.
                mCallbackContext.toJS("onBluetoothDeviceFound", object.toString());

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //蓝牙搜索开始
                discovering = true;

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //蓝牙搜索结束
                discovering = false;

            }
        }
    };

    /**
     * 注册蓝牙搜寻广播
     */
    private void registerBluetoothBroadcast() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on every start of discovery and unregistered only in onDestroyView.
        getActivity().registerReceiver(searchBluetoothBroadcast, filter);
    }

    /**
     * 获取搜索到的蓝牙设备信息
     *
     * @param device 蓝牙设备
     * @return 蓝牙设备的信息
     */
    private JSONObject getDevice(BluetoothDevice device) {

        // JSONObject.put with a null value removes the key, so a device with no name has no "name"
        // field at all.
        JSONObject deviceObject = new JSONObject();
        try {
            deviceObject.put("name", device.getName());
            deviceObject.put("address", device.getAddress());
            // type and bondState are stored as the raw integer constants of BluetoothDevice.
            deviceObject.put("type", device.getType());
            deviceObject.put("bondState", device.getBondState());
            JSONArray uuids = null;
            if (device.getUuids() != null) {
                uuids = new JSONArray();
                for (ParcelUuid uuid : device.getUuids()) {
                    uuids.put(uuid.toString());
                }
            }
            // uuids stays null when the device has no cached UUIDs. Putting null leaves the
            // "uuids" key out, so JS sees no key rather than an empty array.
            deviceObject.put("uuids", uuids);

            Log.i(TAG, "getDevice: name      " + device.getName() + "     address    " + device.getAddress());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceObject;
    }

    /**
     * stopBluetoothDevicesDiscovery 停止搜寻附近的蓝牙外围设备。
     */
    private void stopBluetoothDevicesDiscovery() {
        //判断蓝牙是否还在搜索中，如果已经停止了直接返回失败，如果还在搜索那么停止搜索并返回成功
        if (mBluetoothAdapter.isDiscovering()) {
            // discovering is reset here directly instead of waiting for the discovery-finished
            // broadcast to reset it.
            mBluetoothAdapter.cancelDiscovery();
            mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_stop_search_success));
            discovering = false;
        } else {
            // Stopping when no discovery is running is reported as an error.
            mCallbackContext.onError(Utils.getString(R.string.bluetooth_already_stop_search));
        }
    }

    /**
     * getBluetoothDevices 获取搜索中已发现的蓝牙设备。
     */
    private void getBluetoothDevices() {

        // A null map means discovery was never started, and an empty one means nothing has been
        // found yet. Both are reported through onError.
        if (null == deviceMap || deviceMap.isEmpty()) {
            mCallbackContext.onError(Utils.getString(R.string.bluetooth_not_obtain));
        } else {

            List<String> deviceList = new ArrayList<>();

            for (String s : deviceMap.keySet()) {
                // Only non-null objects are put into the map. Each device is added as a JSON
                // string, so "devices" is an array of strings such as ["{\"address\":...}"], not
                // nested objects. HashMap gives no fixed order.
                String deviceString = Objects.requireNonNull(deviceMap.get(s)).toString();

                if (StringUtils.isEmpty(deviceString)) {
                    continue;
                }
                deviceList.add(deviceString);
            }

            JSONObject devicesObject = new JSONObject();
            try {
                devicesObject.put("devices", new JSONArray(deviceList));
                devicesObject.put("errMsg", "ok");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.onSuccess(devicesObject.toString());

        }
    }

    /**
     * getConnectedBluetoothDevices 获取已经和本机处于连接状态的设备。
     */
    private void getConnectedBluetoothDevices() {

        // A null result (no bonded devices) and an empty list (bonded, but none connected) both
        // become onError.
        List<String> connectedDevice = getConnectedDevice();

        if (null == connectedDevice || connectedDevice.size() == 0) {

            mCallbackContext.onError(Utils.getString(R.string.bluetooth_dont_have_connected));
        } else {

            JSONObject devicesObject = new JSONObject();

            try {
                devicesObject.put("devices", new JSONArray(connectedDevice));
                devicesObject.put("errMsg", "ok");
                // onSuccess sits inside the try, so a JSONException means no callback is sent.
                mCallbackContext.onSuccess(devicesObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取已配对且处于连接状态的蓝牙设备
     *
     * @return 已连接的device列表，没有已配对设备时为null
     */
    private List<String> getConnectedDevice() {

        // Only bonded devices are checked, so a connected device that is not paired is never
        // listed.
        Set<BluetoothDevice> bluetoothDevices = mBluetoothAdapter.getBondedDevices();

        if (null == bluetoothDevices || bluetoothDevices.size() == 0) {
            return null;
        } else {

            List<String> connectDevices = new ArrayList<>();

            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                try {
                    // isConnected 是隐藏接口，只能通过反射调用
                    Method method = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    method.setAccessible(true);
                    boolean isConnected = (boolean) method.invoke(bluetoothDevice, (Object[]) null);

                    Log.i(TAG, "getConnectedDevice: isConnected = " + isConnected +
                            "   bluetoothDevice = " + bluetoothDevice.getName() + " = "
                            + bluetoothDevice.getAddress()
                    );

                    if (isConnected) {
                        // Entries are JSON strings in the same format that getBluetoothDevices
                        // uses.
                        connectDevices.add(String.valueOf(getDevice(bluetoothDevice)));
                    }

                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            // Can be empty when bonded devices exist but none is connected.
            return connectDevices;
        }
    }

    @Override
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes, including 100 from scanLeDevices, get no handling here.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {

            // Checks all four again after the user responds. If any is still missing, JS gets
            // onError.
            if (hasPermissions(Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN)) {
                initBleSearch();
            } else {
                mCallbackContext.onError("没有蓝牙或定位权限");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from the system enable dialog means the user agreed to turn Bluetooth on.
        if (requestCode == REQUEST_BLUETOOTH_ENABLE) {

            //请求打开蓝牙的回调
            if (resultCode == Activity.RESULT_OK) {
                //成功
                mCallbackContext.onSuccess(Utils.getString(R.string.bluetooth_open_success));
            } else {
                //失败
                mCallbackContext.onError(Utils.getString(R.string.bluetooth_open_failed));
            }

        } else if (requestCode == REQUEST_LOCATION_ENABLE) {

            //请求打开GPS的回调
            if (isGPSOpen()) {
                // The outcome is found by querying the location providers again; resultCode is not
                // used.
                mCallbackContext.onSuccess(Utils.getString(R.string.gps_open_success));
            } else {
                mCallbackContext.onError(Utils.getString(R.string.gps_open_failed));
            }
        }
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();

        // 广播可能从未注册过，注销时会抛出 IllegalArgumentException
        try {
            // Each unregister has its own try, so a failure on the first does not skip the second.
            getActivity().unregisterReceiver(searchBluetoothBroadcast);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(getBluetoothStateBroadcast);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
