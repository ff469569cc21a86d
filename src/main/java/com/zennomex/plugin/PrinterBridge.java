/*
 * Exposes Bluetooth printer control to JavaScript through execute: searching for printers,
 * reporting adapter state, connecting by device name, disconnecting, and sending drawing or print
 * commands. Each execute call resolves an IPrinter from the request's type and then routes the
 * action. A search passes permission, location and adapter checks before starting discovery.
 * Discovery fills a name-keyed device map, which a later connect looks up. The adapter is obtained
 * only during a search, so a search must come before connect, disconnect or send. The latest
 * callback, printer and action are kept in fields that the receivers and the background connect
 * task share.
 */
package com.zennomex.plugin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.utils.StringUtils;
import com.zennomex.printer.IPrinter;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterBridge extends HippiusPlugin {
    private static final String TAG = "PrinterBridge";
    /**
     * The FUNCTION_ names are top-level actions passed to execute; searchPrinter, although
     * declared among the ACTION_ names, is also a top-level action.
     */
    private static final String FUNCTION_BLUE_STATUS = "getBlueStatus";
    private static final String FUNCTION_CONNECT_PRINTER = "connectPrinter";
    private static final String FUNCTION_DISCONNECT_PRINTER = "disconnectPrinter";
    private static final String FUNCTION_SEND_COMMAND = "sendCommand";
    private static final String FUNCTION_SEND_COMMAND_PRINT = "sendCommandPrint";

    /**
     * Except for searchPrinter, the ACTION_ names are values of the action field inside each entry
     * of a sendCommand command array.
     */
    private static final String ACTION_SETUP_PAGE = "setupPage";
    private static final String ACTION_DRAW_LINE = "drawLine";
    private static final String ACTION_DRAW_TEXT = "drawText";
    private static final String ACTION_DRAW_BARCODE = "drawBarCode";
    private static final String ACTION_DRAW_QRCODE = "drawQrCode";
    private static final String ACTION_DRAW_GRAPHIC = "drawGraphic";
    private static final String ACTION_DO_PRINT = "print";
    private static final String ACTION_PRINT_UNIVERSAL = "printUniversal";
    private static final String ACTION_SEARCH_PRINTER = "searchPrinter";
    // 定位权限请求
    private static final int ACCESS_LOCATION = 0x1000;
    // GPS开启请求
    private static final int REQUEST_CODE_FOR_LOCATION = 0x1001;
    /**
     * Obtained lazily in initBleSearch and never reset, so it stays null until the first search
     * reaches that point. execute relies on that null check to refuse connect, disconnect and
     * send.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on every execute call, so both receivers and the pooled connect task report through
     * whichever context was stored last, not through the call that started them.
     */
    private CallbackContext mCallbackContext;
    private JSONObject mArgs;
    private String mAction;
    /**
     * Printer for the latest request's type. The discovery receiver's disconnect handling and
     * onDestroyView act on this instance.
     */
    private IPrinter iPrinter;

    /**
     * One core thread and at most two threads, with an idle extra thread kept for one second. A
     * second thread starts only after 100 connect tasks are queued. Under the default rejection
     * policy, a submission beyond 102 pending tasks throws RejectedExecutionException.
     */
    final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 2, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(100));
    /**
     * Caches one printer per class name, so repeated requests of the same type reuse the same
     * object. A failed load is cached as null as well.
     */
    private HashMap<String, IPrinter> printerMap = new HashMap<>();
    /**
     * Devices seen in the current discovery, keyed by name. The map is cleared at each search
     * start and set to null in onDestroyView. When two devices share a name, only the later one is
     * kept.
     */
    private HashMap<String, BluetoothDevice> deviceMap;
    /**
     * Bonded devices keyed by name, refreshed from the adapter by getBondDevices. connectDevice
     * treats a name missing here as not yet paired.
     */
    private HashMap<String, BluetoothDevice> bondDevices;
    /**
     * Discovery receiver registered by startSearchBluetoothDevice. Of the actions in its filter,
     * only ACTION_FOUND, ACTION_DISCOVERY_FINISHED and ACTION_CONNECTION_STATE_CHANGED are
     * handled; the rest arrive and are ignored.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现设备
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are neither reported nor stored, because connect looks devices
                // up only by name. Each named device triggers its own onSuccess, so one search
                // yields a series of FOUND messages followed by one FINISHED message.
                if (!StringUtils.isEmpty(device.getName())) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", "FOUND");
                        jsonObject.put("deviceName", device.getName());
                        jsonObject.put("address", device.getAddress());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mCallbackContext.onSuccess(jsonObject.toString());
                    deviceMap.put(device.getName(), device);
                    Log.e(TAG, "name = " + device.getName() + " address" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //搜索结束
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "FINISHED");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallbackContext.onSuccess(jsonObject.toString());
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Defaults to -1 when the extra is absent, which falls through to the default
                // branch and does nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTING:
                        Log.e(TAG, "BluetoothProfile.STATE_CONNECTING");
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.e(TAG, "BluetoothProfile.STATE_CONNECTED");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTING");
                        break;
                    // A profile disconnect also tears down the current printer's connection. The
                    // other states are only logged.
                    case BluetoothProfile.STATE_DISCONNECTED:
                        //蓝牙断开
                        iPrinter.disconnectPrinter();
                        Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTED");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Name of the JavaScript function that receives status pushes. getBlueStatus(JSONObject) sets
     * it and falls back to updateBlueStatus.
     */
    private String getStatusMethodName;
    /**
     * Pushes adapter and link changes to JavaScript via toJS as status and description. Codes 1 to
     * 4 mean turning on, on, turning off and off; 5 means a device link connected and 6 means one
     * disconnected. For example, switching Bluetooth off sends status 3 and then status 4.
     */
    private BroadcastReceiver mBlueStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("PrinterBridge", "mBlueStatusReceiver ");
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to 0, which matches none of the cases below, so an event without
                    // the extra sends nothing.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            //蓝牙正在打开
                            mCallbackContext.toJS(getStatusMethodName, getBlueStatus(1, "蓝牙正在打开"));
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //蓝牙已经打开
                            mCallbackContext.toJS(getStatusMethodName, getBlueStatus(2, "蓝牙已经打开"));

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            //蓝牙正在关闭
                            mCallbackContext.toJS(getStatusMethodName, getBlueStatus(3, "蓝牙正在关闭"));

                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //蓝牙已经关闭
                            mCallbackContext.toJS(getStatusMethodName, getBlueStatus(4, "蓝牙已经关闭"));
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    mCallbackContext.toJS(getStatusMethodName, getBlueStatus(5, "蓝牙设备已连接"));

                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    mCallbackContext.toJS(getStatusMethodName, getBlueStatus(6, "蓝牙设备已断开"));
                    break;
            }
        }
    };

    /**
     * Maps the request type to a printer class name. Only zp is known and gives ZPrinter. Null or
     * any other type gives an empty name, whose class lookup then fails, and execute reports an
     * error.
     */
    private String getClassName(String type) {
        if (type == null) {
            return "";
        }
        String className = "";
        switch (type) {
            case "zp":
                className = "ZPrinter";
                break;
        }
        return className;
    }

    /**
     * Checks printerMap first and reflects only on a miss. For zp, the first call loads
     * com.zennomex.printer.ZPrinter and later calls return that same object. On a load failure the
     * exception is swallowed and null is stored, so that name keeps yielding null without a retry.
     */
    private IPrinter getPrinterInstance(String className) {
        IPrinter printerInstance = printerMap.get(className);
        if (printerInstance == null) {
            try {
                // Printer implementations are loaded by name from com.zennomex.printer and need a
                // public no-argument constructor.
                printerInstance = (IPrinter) Class.forName("com.zennomex.printer." + className).newInstance();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.getMessage();
            }
            printerMap.put(className, printerInstance);
        }
        return printerInstance;
    }

    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {
        // These fields are overwritten first, so a receiver or task started by an earlier call now
        // reports to this call's callback.
        mCallbackContext = callbackContext;
        mArgs = args;
        mAction = action;
        String type = args.optString("type", "");
        String printerName = getClassName(type);
        // type is read for every action, including searchPrinter and getBlueStatus, so those also
        // fail when type names no known printer.
        iPrinter = getPrinterInstance(printerName);
        if (iPrinter == null) {
            Toast.makeText(getActivity(), "该类型没有对应的类" + printerName, Toast.LENGTH_SHORT).show();
            mCallbackContext.onError("该类型没有对应的类");
            return null;
        }
        // Hands the printer the current callback and activity before any action runs, so the
        // printer's own results reach this call.
        iPrinter.setData(mCallbackContext, getActivity());

        if (ACTION_SEARCH_PRINTER.equals(action)) {
            checkPermission();
        } else if (FUNCTION_BLUE_STATUS.equals(mAction)) {
            getBlueStatus(mArgs);
        } else {
            // The adapter is set only inside initBleSearch. Connect, disconnect and send therefore
            // need a searchPrinter call first in this plugin instance.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                // The same error is returned when a search ran but Bluetooth is off, or was
                // switched off afterwards.
                mCallbackContext.onError("请先打开蓝牙或搜索蓝牙设备");
                return null;
            }
            // Failures from connect, disconnect and send become one onError carrying the exception
            // message. An action matching no branch produces no callback at all.
            try {
                if (FUNCTION_CONNECT_PRINTER.equals(mAction)) {
                    connectPrinter(mArgs);
                } else if (FUNCTION_DISCONNECT_PRINTER.equals(mAction)) {
                    iPrinter.disconnectPrinter();
                } else if (FUNCTION_SEND_COMMAND.equals(mAction)) {
                    sendCommand(mArgs);
                } else if (FUNCTION_SEND_COMMAND_PRINT.equals(mAction)) {
                    sendCommandPrint(mArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCallbackContext.onError("异常：" + e.getMessage());
            }
        }
        return null;
    }

    // region 蓝牙打印机连接
    public void connectPrinter(JSONObject args) {
        final String deviceName = args.optString("deviceName", "");
        if (!StringUtils.isEmpty(deviceName)) {
            // Drops any existing link on the calling thread before the new attempt is queued, so
            // the old connection is gone before the queued connect starts.
            iPrinter.disconnectPrinter();
            // The connect runs on the pool thread. Its outcome arrives later through
            // mCallbackContext, not as a result of this call.
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connectDevice(deviceName);
                }
            });
        } else {
            mCallbackContext.onError("deviceName不能为空");
        }
    }

    private void connectDevice(String deviceName) {
        // Null when no search has run, the name was empty, or the device was not seen in the last
        // discovery. All three cases give the same ERROR message asking for a search.
        BluetoothDevice device = getDeviceByName(deviceName);
        if (device == null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "ERROR");
                jsonObject.put("message", "请先搜索设备");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.onError(jsonObject.toString());
            return;
        }
        // While bondDevices is still null, pairing is skipped and the device is connected
        // directly. Otherwise, a name absent from the bonded list starts pairing first.
        if (bondDevices != null && bondDevices.get(deviceName) == null) {
            // createBond is invoked through reflection, and the bonded list is reread right after.
            // Any exception here, whether from that call or from the connect, disconnects the
            // printer and reports an ERROR with pairing instructions.
            try {
                //noinspection JavaReflectionMemberAccess
                BluetoothDevice.class.getMethod("createBond").invoke(device);
                getBondDevices();
                iPrinter.connectPrinter(device.getAddress());
            } catch (Exception e) {
                iPrinter.disconnectPrinter();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", "ERROR");
                    jsonObject.put("message", "请进行蓝牙配对:" + "Pin" + " 0000" + ",若配对失败再次尝试或者进入手机设置蓝牙进行打印机的配对");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                mCallbackContext.onError(jsonObject.toString());
                e.printStackTrace();
            }
        } else {
            // Already paired, or bonding info not yet loaded: connect straight to the address
            // recorded during discovery.
            String address = device.getAddress();
            iPrinter.connectPrinter(address);
        }
    }

    private BluetoothDevice getDeviceByName(String printerName) {
        // Empty names are rejected before the map is touched. A null deviceMap means discovery
        // never started in this plugin instance.
        if (StringUtils.isEmpty(printerName) || "".equals(printerName)) {
            return null;
        }
        if (deviceMap != null) {
            return deviceMap.get(printerName);
        } else {
            return null;
        }
    }
    // endregion

    private void sendCommand(JSONObject args) throws Exception {
        String type = args.optString("type", "");
        if ("zp".equals(type)) {
            zpCommand(args);
        }
    }

    private void sendCommandPrint(JSONObject args) throws Exception {
        String type = args.optString("type", "");
        if ("zp".equals(type)) {
            // The whole argument object goes to the printer unchanged, leaving the printer to read
            // its own fields.
            iPrinter.sendCommandPrint(args);
        }
    }

    /**
     * Runs the entries in array order, one printer call per entry. For example, entries setupPage,
     * drawText and print call setupPage, then drawText, then print. An entry with an unknown or
     * missing action is skipped, and a missing params is passed on as null.
     */
    private void zpCommand(JSONObject args) {
        JSONArray commandArray = args.optJSONArray("command");
        if (commandArray != null && commandArray.length() > 0) {
            int commandCount = commandArray.length();
            for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
                // A non-object entry gives null here and the next line throws. execute's catch
                // reports that as an error, and the remaining entries do not run.
                JSONObject commandObj = commandArray.optJSONObject(commandIndex);
                String action = commandObj.optString("action", "");
                JSONObject params = commandObj.optJSONObject("params");
                switch (action) {
                    case ACTION_SETUP_PAGE:
                        iPrinter.setupPage(params);
                        break;
                    case ACTION_DRAW_LINE:
                        iPrinter.drawLine(params);
                        break;
                    case ACTION_DRAW_TEXT:
                        iPrinter.drawText(params);
                        break;
                    case ACTION_DRAW_BARCODE:
                        iPrinter.drawBarCode(params);
                        break;
                    case ACTION_DRAW_QRCODE:
                        iPrinter.drawQrCode(params);
                        break;
                    case ACTION_DRAW_GRAPHIC:
                        iPrinter.drawGraphic(params);
                        break;
                    case ACTION_DO_PRINT:
                        iPrinter.print();
                        break;
                    case ACTION_PRINT_UNIVERSAL:
                        iPrinter.printUniversal(params);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // region 定位信息及蓝牙权限申请
    private void checkPermission() {
        // Both coarse and fine location are required. The search continues here only when both are
        // held; otherwise it resumes in onRequestPermissionsResult.
        if (!hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION);
        } else {
            initBleSearch();
        }
    }

    @Override
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the base class. If the user denies, the search ends with
        // an error and is not retried.
        if (requestCode == ACCESS_LOCATION) {
            if (hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                initBleSearch();
            } else {
                mCallbackContext.onError("未开启定位权限，请进入设置-为本应用开启定位权限");
            }
        }
    }

    private void initBleSearch() {
        // The error is reported at once, before the user returns from settings. On return,
        // onActivityResult reruns this check only if location is now on.
        if (!isGPSOpen()) {
            // Location must be on for discovery to proceed. The settings screen is opened and the
            // error is sent right away, without waiting for the user.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivityForResult(intent, REQUEST_CODE_FOR_LOCATION);
            mCallbackContext.onError("未开启手机定位服务(位置信息)，请开启定位服务(位置信息)");
            return;
        }
        // Devices lacking the Bluetooth LE feature are refused with an error before any adapter is
        // fetched.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mCallbackContext.onError("您的手机不支持蓝牙功能");
            return;
        }
        // Fetched once and reused by later searches and by execute's enabled check.
        if (mBluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter != null) {
            // When Bluetooth is off, the user is asked to enable it and the method returns without
            // a callback. Nothing resumes the search afterwards, so JavaScript must call
            // searchPrinter again.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } else {
                getBondDevices();
                startSearchBluetoothDevice();
            }
        }
    }

    private void getBondDevices() {
        // Reached with a null adapter only when called before initBleSearch has obtained one.
        if (mBluetoothAdapter == null) {
            mCallbackContext.onError("请开启手机蓝牙");
            return;
        }
        if (bondDevices == null) {
            //noinspection CollectionWithoutInitialCapacity
            bondDevices = new HashMap<>();
        }
        // Rebuilt from scratch each time, so devices no longer paired drop out. Devices without a
        // name are skipped because lookups are by name.
        bondDevices.clear();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (!StringUtils.isEmpty(device.getName())) {
                bondDevices.put(device.getName(), device);
            }
        }
    }

    private void startSearchBluetoothDevice() {
        // Cleared so that a later connect can pick only devices seen in this scan.
        if (deviceMap == null) {
            deviceMap = new HashMap<>();
        }
        deviceMap.clear();
        IntentFilter filter = new IntentFilter();
        // 每搜索到一个设备就会发送一个该广播
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // 当蓝牙设备状态改变时发送
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // 当本地蓝牙设备的扫描模式改变时发送
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        // 当本地蓝牙设备状态改变时发送
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 当蓝牙设备搜索结束时发送
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // The receiver is registered at every search and unregistered only in onDestroyView.
        getActivity().registerReceiver(receiver, filter);
        // Discovery is asynchronous; results come back through the receiver's FOUND and FINISHED
        // handling.
        mBluetoothAdapter.startDiscovery();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from location settings is handled, and only once location is on. If the
        // user returns without enabling it, nothing more is sent, because initBleSearch already
        // reported the error.
        if (requestCode == REQUEST_CODE_FOR_LOCATION && isGPSOpen()) {
            initBleSearch();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 手机的GPS是否开启
     */
    protected boolean isGPSOpen() {
        // Either provider is enough: the result is true when GPS or network location is enabled.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }
    // endregion

    // region 蓝牙状态
    public void getBlueStatus(JSONObject args) {
        // Falls back to updateBlueStatus when the field is missing or empty. The name is shared,
        // so a later call changes the target for every status push.
        getStatusMethodName = args.optString("getStatusMethodName");
        if (StringUtils.isEmpty(getStatusMethodName)) {
            getStatusMethodName = "updateBlueStatus";
        }
        // No status is returned now; only later adapter or link changes reach JavaScript through
        // mBlueStatusReceiver.
        registerBlueBroadcast();
    }

    /**
     * Builds the pushed payload; status 2 with its description gives a two-field JSON string with
     * keys status and description.
     */
    private String getBlueStatus(int status, String description) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
            jsonObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void registerBlueBroadcast() {
        IntentFilter filter = new IntentFilter();
        //监听蓝牙打开关闭事件
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        getActivity().registerReceiver(mBlueStatusReceiver, filter);
    }

    private void unRegisterBlueBroadcast() {
        // Wrapped because unregistering a receiver that was never registered throws
        // IllegalArgumentException, which happens when getBlueStatus was never called.
        try {
            getActivity().unregisterReceiver(mBlueStatusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion


    @Override
    protected void onDestroyView() {
        // Tears down in order: the status receiver, the device map, the printer link, the connect
        // pool and then the discovery receiver. Unregistering the discovery receiver can also
        // throw if no search ever ran.
        unRegisterBlueBroadcast();
        super.onDestroyView();
        deviceMap = null;
        if (iPrinter != null) {
            iPrinter.disconnectPrinter();
        }
        // shutdown lets an already queued connect still run but accepts no new tasks.
        threadPoolExecutor.shutdown();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
