/*
 * Tests drive the page's BluetoothBridge through call(...) on the current fragment of a
 * HomeActivity built in setUpDevice, after Bluetooth LE is reported as a system feature, both
 * location providers are on and the default adapter is enabled. Synchronous answers come back as
 * the return value of call, while results of permission requests, activity results, broadcasts, LE
 * scan callbacks and GATT callbacks are read from the page's last script after idle(). The tests
 * cover the permission, location and adapter gate, switching the adapter, state broadcasts,
 * classic discovery, and a full BLE scan, connect, read, write and notify cycle. Steps within a
 * test depend on one another: later calls use state left by earlier ones, such as a started
 * discovery or an open GATT connection.
 */
package com.zennomex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.zennomex.app.HomeActivity;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebViewFragment;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest extends AppTestSupport {
    /**
     * The order matches the four result codes later passed to onRequestPermissionsResult, where -1
     * is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private HomeActivity home;
    private WebViewFragment page;
    /**
     * The same default adapter the bridge sees; tests flip its enabled state through the shadow
     * and then assert the effect on it.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUpDevice() {
        // Set before the activity is built, so any check made while the activity is set up already
        // sees LE support.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        location(true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // setup() takes the activity through create, start and resume, so the fragment and its
        // bridges exist before any call.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = home.getCurrentFragment();
    }

    /**
     * GPS and network are switched together, so turning location off leaves no provider enabled.
     */
    private void location(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private String bluetooth(String action, String args) {
        return call(page, "BluetoothBridge", action, args);
    }

    /**
     * Each call makes a new device object, even for the same address, which the duplicate-scan
     * check below relies on.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void theGateAsksForPermissionsAndLocationAndNeedsTheAdapterOn() {
        bluetooth("getBluetoothDevices", "{}");
        // Permissions are not granted yet, so the first call asks for them with code 0x10 and the
        // result is then delivered by hand.
        assertEquals(0x10, shadowOf(home).getLastRequestedPermission().requestCode);
        // All four permissions come back denied, so the pending call is answered with a failure
        // script.
        home.onRequestPermissionsResult(0x10, PERMISSIONS, new int[]{-1, -1, -1, -1});
        idle();
        assertEquals("没有蓝牙或定位权限", answer(lastScript(page), false));

        // Granting the permissions for real lets the re-check pass; with the adapter off, the gate
        // now stops at the adapter step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        home.onRequestPermissionsResult(0x10, PERMISSIONS, new int[]{0, 0, 0, 0});
        idle();
        assertEquals("请先打开蓝牙", answer(lastScript(page), false));

        // With location off, the gate opens the location settings screen for a result instead of
        // answering straight away.
        location(false);
        bluetooth("getBluetoothDevices", "{}");
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // A cancelled result with location still off gives failure; the same intent then comes
        // back OK with location on and gives success.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("定位服务未开启", answer(lastScript(page), false));
        location(true);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("定位服务已开启", answer(lastScript(page), true));

        // The flag is static, so a new HomeActivity is built after it is cleared, and that
        // fragment's bridge answers openBluetoothAdapter synchronously with a failure.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("设备不支持蓝牙", answer(call(Robolectric.buildActivity(HomeActivity.class).setup().get().getCurrentFragment(),
                "BluetoothBridge", "openBluetoothAdapter", "{}"), false));
    }

    @Test
    public void openAndCloseSwitchTheAdapter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setUpDevice left the adapter on, so opening it fails as already open.
        assertEquals("蓝牙已经打开", answer(bluetooth("openBluetoothAdapter", "{}"), false));
        assertEquals("蓝牙关闭成功", answer(bluetooth("closeBluetoothAdapter", "{}"), true));
        assertFalse(adapter.isEnabled());
        // A second close on a disabled adapter fails instead of succeeding again.
        assertEquals("蓝牙已经关闭", answer(bluetooth("closeBluetoothAdapter", "{}"), false));

        // With the adapter off, open starts ACTION_REQUEST_ENABLE for a result; OK and then
        // CANCELED are delivered for the same intent, and each gives its own script.
        bluetooth("openBluetoothAdapter", "{}");
        ShadowActivity.IntentForResult enable = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(home).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("蓝牙打开成功", answer(lastScript(page), true));
        shadowOf(home).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("蓝牙打开失败", answer(lastScript(page), false));
    }

    @Test
    public void adapterStateAndLinkChangesReachThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Called first so the broadcasts that follow turn into scripts on the page.
        bluetooth("getBluetoothAdapterState", "{}");
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle();
        assertEquals("蓝牙正在关闭", answer(lastScript(page), true));
        // An ACL disconnect broadcast with no extras is still reported to the page.
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertEquals("已断开与蓝牙设备的连接", answer(lastScript(page), true));
    }

    @Test
    public void discoveryReportsFoundDevicesAndConnectedOnes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Before any discovery, both listing devices and stopping the search fail.
        assertEquals("尚未发现蓝牙设备", answer(bluetooth("getBluetoothDevices", "{}"), false));
        assertEquals("蓝牙未在搜索中", answer(bluetooth("stopBluetoothDevicesDiscovery", "{}"), false));

        bluetooth("startBluetoothDevicesDiscovery", "{}");
        assertTrue(adapter.isDiscovering());
        BluetoothDevice scale = device("00:11:22:33:44:55", "Scale");
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        // EXTRA_RSSI is read as a short extra, hence the cast; the value comes back as rssi -61 in
        // the JSON.
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        idle();
        String script = lastScript(page);
        assertTrue(script, script.startsWith("onBluetoothDeviceFound("));
        // The script has the form onBluetoothDeviceFound("…"); index 24 skips the 23 characters of
        // the name and parenthesis plus the opening quote, length minus 2 drops the closing quote
        // and parenthesis, and the escaped quotes are restored so the JSON can be parsed.
        JSONObject found = new JSONObject(script.substring(24, script.length() - 2).replace("\\\"", "\""));
        assertEquals("Scale", found.getString("name"));
        assertEquals("00:11:22:33:44:55", found.getString("address"));
        assertEquals(BluetoothDevice.BOND_BONDED, found.getInt("bondState"));
        assertEquals(-61, found.getInt("rssi"));
        assertTrue(found.has("type"));
        // Each entry of the devices array is a string that includes the found device's address.
        assertTrue(new JSONObject(answer(bluetooth("getBluetoothDevices", "{}"), true)).getJSONArray("devices").getString(0).contains("00:11:22:33:44:55"));
        assertEquals("已停止搜索蓝牙设备", answer(bluetooth("stopBluetoothDevicesDiscovery", "{}"), true));

        assertEquals("没有已连接的蓝牙设备", answer(bluetooth("getConnectedBluetoothDevices", "{}"), false));
        BluetoothDevice headset = device("00:11:22:33:44:66", "Headset");
        shadowOf(headset).setConnected(true);
        // Both devices are bonded but only the headset is connected, so only the headset may
        // appear in the answer.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(scale, headset)));
        String connected = new JSONObject(answer(bluetooth("getConnectedBluetoothDevices", "{}"), true)).getJSONArray("devices").toString();
        assertTrue(connected, connected.contains("Headset") && !connected.contains("Scale"));
    }

    @Test
    public void bleScansConnectsReadsWritesAndHearsNotifications() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        UUID serviceId = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        UUID characteristicId = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        // Written without braces so it can be joined with other keys into one JSON object.
        String uuids = "\"ServiceUUID\":\"" + serviceId + "\",\"CharacteristicsUUID\":\"" + characteristicId + "\"";
        BluetoothDevice band = device("AA:BB:CC:DD:EE:01", "Band");

        bluetooth("onBLEConnectionStateChange", "{}");
        bluetooth("scanLeDevices", "{}");
        // The scan has not reported the device yet, so connecting by its address fails and the
        // message carries the address.
        assertEquals("连接低功耗蓝牙设备失败  AA:BB:CC:DD:EE:01", answer(bluetooth("createBLEConnection", "{\"getAddress\":\"AA:BB:CC:DD:EE:01\"}"), false));
        // scanLeDevices registered exactly one LE scan callback, which the test calls directly to
        // simulate results.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(band, -50, new byte[0]);
        idle();
        assertEquals("扫描到低功耗蓝牙设备  Band", answer(lastScript(page), true));
        // A call on another bridge replaces the last script, so the check below proves that the
        // repeated scan result produced no new script.
        call(page, "BaseBridge", "getBaseInfo", "{}");
        // A second device object with the same address is not reported again, so repeats are
        // recognised by address rather than by object identity.
        scan.onLeScan(device("AA:BB:CC:DD:EE:01", "Band"), -52, new byte[0]);
        idle();
        assertFalse(lastScript(page).contains("Band"));

        assertEquals("设备地址不能为空", answer(bluetooth("createBLEConnection", "{}"), false));
        assertEquals("连接低功耗蓝牙设备成功  Band",
                answer(bluetooth("createBLEConnection", "{\"getAddress\":\"AA:BB:CC:DD:EE:01\"," + uuids + "}"), true));
        // The connect created a GATT on the band's shadow; index 0 is this first connection.
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicId,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is registered before the connection is reported, so it is there when
        // services and characteristics are asked for.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(band.getAddress());

        assertEquals("获取设备服务成功  [" + serviceId + "]", answer(bluetooth("getBLEDeviceServices", "{}"), true));
        assertEquals("获取特征值成功  " + characteristicId, answer(bluetooth("getBLEDeviceCharacteristics", "{" + uuids + "}"), true));
        assertEquals("获取特征值失败", answer(bluetooth("getBLEDeviceCharacteristics", "{}"), false));
        characteristic.setValue(new byte[]{7});
        // The read callback is driven by hand; the value {7} is reported as "[7]".
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals("读取特征值成功  [7]", answer(lastScript(page), true));
        // Here the characteristic UUID is the service's own, which the service does not contain,
        // so reading fails; subscribing with it is tried and its answer ignored.
        String unknownCharacteristic = "{\"ServiceUUID\":\"" + serviceId + "\",\"CharacteristicsUUID\":\"" + serviceId + "\"}";
        assertEquals("读取特征值失败", answer(bluetooth("readBLECharacteristicValue", unknownCharacteristic), false));
        bluetooth("onBLECharacteristicValueChange", unknownCharacteristic);
        // A service UUID that the GATT does not have also makes the read fail.
        assertEquals("读取特征值失败", answer(bluetooth("readBLECharacteristicValue",
                "{\"ServiceUUID\":\"" + characteristicId + "\",\"CharacteristicsUUID\":\"" + characteristicId + "\"}"), false));

        // Enabling notifications writes ENABLE_NOTIFICATION_VALUE to the 0x2902 client
        // configuration descriptor; its bytes 0x01, 0x00 show up as "[1, 0]".
        JSONObject written = new JSONObject(answer(bluetooth("onBLECharacteristicValueChange", "{" + uuids + "}"), true));
        assertEquals("AA:BB:CC:DD:EE:01", written.getString("deviceId"));
        assertEquals("[1, 0]", written.getString("ArrayBuffer"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // The value string is written as its bytes, so "hi" becomes the two bytes of "hi".
        assertEquals("写入特征值成功", answer(bluetooth("writeBLECharacteristicValue", "{" + uuids + ",\"value\":\"hi\"}"), true));
        assertArrayEquals("hi".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // A change notification is reported Base64-encoded: bytes 01 02 03 give the 24 bits 000000
        // 010000 001000 000011, which is "AQID".
        characteristic.setValue(new byte[]{1, 2, 3});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
        assertEquals("AQID", answer(lastScript(page), true));

        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertEquals("低功耗蓝牙设备已连接", answer(lastScript(page), true));
        // The odd action name is used as it stands; its answer contains "success".
        assertTrue(answer(bluetooth("onBLEConnectionstopChange", "{}"), true).contains("success"));
        // Closing the open GATT succeeds and closes it; a second close finds nothing to close and
        // fails.
        assertEquals("断开低功耗蓝牙连接成功", answer(bluetooth("closeBLEConnection", "{}"), true));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("没有可断开的低功耗蓝牙连接", answer(bluetooth("closeBLEConnection", "{}"), false));

        // Reconnecting without UUIDs creates a second GATT at index 1, and the connection and
        // discovery path runs with no service or characteristic chosen; the test passes as long as
        // this raises nothing.
        bluetooth("createBLEConnection", "{\"getAddress\":\"AA:BB:CC:DD:EE:01\"}");
        BluetoothGatt withoutUuids = shadowOf(band).getBluetoothGatts().get(1);
        shadowOf(withoutUuids).addDiscoverableService(service);
        shadowOf(withoutUuids).notifyConnection(band.getAddress());
    }
}
