/*
 * Tests PrinterBridge for the "zp" printer type: printer() wraps each request's arguments into a
 * JSON object that carries type zp, and answers come back either directly or as the page's last
 * script. setUpDevice enables LE, location and the adapter taken from the activity's
 * BluetoothManager, then bonds one device named ZP-450 at PRINTER. Calls reaching
 * zpBluetoothPrinter are read back from ShadowLog entries under its TAG, so tests compare exact
 * call strings and clear the log between phases. connect() runs search, delivers the found
 * broadcast and connects by name, and the send and disconnect steps rely on the state it leaves.
 */
package com.zennomex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Base64;

import com.zennomex.app.HomeActivity;
import com.zennomex.printer.GZIPFrame;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebViewFragment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import zpCPCLSDK.zpCPCLSDK.zpBluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterBridgeTest extends AppTestSupport {
    private static final String PRINTER = "00:22:58:01:02:03";
    /**
     * Kept so tests can pause, stop and destroy the activity themselves.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private WebViewFragment page;
    private LocationManager locationManager;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void setUpDevice() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        location(true);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        page = home.getCurrentFragment();
        // PrinterBridge takes the adapter of the activity's BluetoothManager.
        adapter = ((BluetoothManager) home.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("ZP-450");
        // Bonded by default, so connecting does not need pairing unless a test empties the set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    private void location(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private String printer(String action, String args) {
        // Arguments are JSON members without braces: "\"deviceName\":\"ZP-450\"" becomes
        // {"type":"zp","deviceName":"ZP-450"}, and empty arguments become {"type":"zp"}.
        return call(page, "PrinterBridge", action, args.isEmpty() ? "{\"type\":\"zp\"}" : "{\"type\":\"zp\"," + args + "}");
    }

    private static List<String> sdkCalls() {
        List<String> calls = new ArrayList<>();
        // Each log message under the SDK's tag is one call string, in the order the calls were
        // made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(zpBluetoothPrinter.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Searches, finds the printer and connects to it; answers the SDK calls of the connect.
     */
    private List<String> connect() throws Exception {
        // Only the location permissions are granted, which is enough for the search to start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        printer("searchPrinter", "");
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                printer));
        idle();
        printer("connectPrinter", "\"deviceName\":\"ZP-450\"");
        waitFor(() -> lastScript(page).contains("CONNECTED"));
        List<String> calls = sdkCalls();
        // Cleared so later sdkCalls() see only what happens after the connect.
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void searchPrinterAsksForLocationAndReportsFoundDevices() throws Exception {
        // An unknown type is refused synchronously before any permission or location check.
        assertEquals("该类型没有对应的类", answer(call(page, "PrinterBridge", "searchPrinter", "{\"type\":\"hp\"}"), false));
        printer("searchPrinter", "");
        // Location permission is missing, so the bridge asks with code 0x1000; empty result arrays
        // count as not granted.
        assertEquals(0x1000, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(0x1000, new String[0], new int[0]);
        idle();
        assertEquals("未开启定位权限，请进入设置-为本应用开启定位权限", answer(lastScript(page), false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        location(false);
        // With permissions granted but location off, the call fails at once and also opens the
        // location settings screen.
        assertEquals("未开启手机定位服务(位置信息)，请开启定位服务(位置信息)", answer(printer("searchPrinter", ""), false));
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling the settings screen leads to a permission request being started next.
        shadowOf(home).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        location(true);
        printer("searchPrinter", "");
        // With location back on, the search starts adapter discovery.
        assertTrue(adapter.isDiscovering());
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                printer));
        idle();
        JSONObject found = new JSONObject(answer(lastScript(page), true));
        assertEquals("FOUND", found.getString("status"));
        assertEquals("ZP-450", found.getString("deviceName"));
        assertEquals(PRINTER, found.getString("address"));
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        // The discovery-finished broadcast is reported as a bare FINISHED status.
        assertEquals("{\"status\":\"FINISHED\"}", answer(lastScript(page), true));
    }

    @Test
    public void blueStatusReachesTheNamedPageFunction() {
        printer("getBlueStatus", "");
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // Without getStatusMethodName the status goes to updateBlueStatus, its JSON passed as an
        // escaped string; STATE_ON is reported as status 2.
        assertEquals("updateBlueStatus(\"{\\\"status\\\":2,\\\"description\\\":\\\"蓝牙已经打开\\\"}\")", lastScript(page));
        // Naming a function changes where later status scripts go; an ACL disconnect is then
        // reported with a status containing 6.
        printer("getBlueStatus", "\"getStatusMethodName\":\"onBlue\"");
        home.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertTrue(lastScript(page).startsWith("onBlue(") && lastScript(page).contains("6"));
    }

    @Test
    public void connectPrinterNeedsASearchAndAKnownName() throws Exception {
        // Before any search, both connecting and sending commands fail with the same message.
        assertEquals("请先打开蓝牙或搜索蓝牙设备", answer(printer("connectPrinter", "\"deviceName\":\"ZP-450\""), false));
        assertEquals("请先打开蓝牙或搜索蓝牙设备", answer(printer("sendCommand", "\"command\":[]"), false));
        connect();
        assertEquals("deviceName不能为空", answer(printer("connectPrinter", "\"deviceName\":\"\""), false));
        // A name that the search never found fails asynchronously with an ERROR status rather than
        // in the direct answer.
        printer("connectPrinter", "\"deviceName\":\"Other\"");
        waitFor(() -> lastScript(page).contains("ERROR"));
        assertEquals("请先搜索设备", new JSONObject(answer(lastScript(page), false)).getString("message"));
    }

    @Test
    public void anUnpairedPrinterIsPairedAndConnectedAndItsLinkDropIsHeard() throws Exception {
        // With no bonded devices, connecting still makes exactly one SDK connect call to the
        // printer's address.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        assertEquals(Collections.singletonList("connect[" + PRINTER + "]"), connect());
        // A profile disconnect broadcast makes the bridge call the SDK's disconnect for the
        // connected address.
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertEquals(Collections.singletonList("disconnect[" + PRINTER + "]"), sdkCalls());
    }

    @Test
    public void sendCommandDrawsTheLabelInOrder() throws Exception {
        // Disconnecting before any connection fails like the other calls that need a search first.
        assertEquals("请先打开蓝牙或搜索蓝牙设备", answer(printer("disconnectPrinter", ""), false));
        connect();
        String png = Base64.encodeToString(android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==", 0), Base64.NO_WRAP);
        // The expected calls below show how parameters map: drawLine 1,2,3,4 becomes [1, 1, 2, 3,
        // 4, false], bold 1 shows up as the 1 after the font size, the whitespace-only text
        // produces no drawText call, and the graphic missing coordinates is drawn at 0, 0 with
        // sizes 0.
        String commands = "\"command\":["
                + "{\"action\":\"setupPage\",\"params\":{\"pageWidth\":560,\"pageHeight\":300}},"
                + "{\"action\":\"drawLine\",\"params\":{\"start_x\":1,\"start_y\":2,\"end_x\":3,\"end_y\":4}},"
                + "{\"action\":\"drawText\",\"params\":{\"text_x\":10,\"text_y\":20,\"width\":100,\"height\":30,\"text\":\"货架A\",\"fontSize\":24,\"bold\":1}},"
                + "{\"action\":\"drawText\",\"params\":{\"text\":\"  \"}},"
                + "{\"action\":\"drawBarCode\",\"params\":{\"start_x\":5,\"start_y\":6,\"text\":\"123456\",\"type\":1,\"linewidth\":2,\"height\":50}},"
                + "{\"action\":\"drawQrCode\",\"params\":{\"start_x\":7,\"start_y\":8,\"text\":\"QR-1\",\"ver\":5,\"lel\":3}},"
                + "{\"action\":\"drawGraphic\",\"params\":{\"start_x\":9,\"bmp_size_x\":1,\"bmp_size_y\":1,\"bmp\":\"data:image/png;base64," + png + "\"}},"
                + "{\"action\":\"drawGraphic\",\"params\":{\"bmp\":\"" + png + "\"}},"
                + "{\"action\":\"print\"}]";
        assertEquals("打印成功", answer(printer("sendCommand", commands), true));
        // Calls keep the command order; both graphic forms, with and without the data: prefix,
        // decode to a 1x1 bitmap.
        assertEquals(Arrays.asList("pageSetup[560, 300]", "drawLine[1, 1, 2, 3, 4, false]",
                "drawText[10, 20, 100, 30, 货架A, 24, 0, 1, false, false]", "drawBarCode[5, 6, 123456, 1, false, 2, 50, 0]",
                "drawQrCode[7, 8, QR-1, 0, 5, 3]", "drawGraphic[9, 0, 1, 1, 1x1]", "drawGraphic[0, 0, 0, 0, 1x1]", "print[0, 1]"), sdkCalls());

        ShadowLog.clear();
        // Template 02 sets up a 520 by 360 page, draws the order number at 165, 40 and a QR code
        // of the qrCode value at 365, 40, and ends with print.
        assertEquals("打印成功", answer(printer("sendCommand", "\"command\":[{\"action\":\"printUniversal\",\"params\":"
                + "{\"templateCode\":\"02\",\"qrCode\":\"P-9\",\"orderNo\":\"SO-1\",\"code\":\"T-3\",\"quantity\":\"12\"}}]"), true));
        List<String> calls = sdkCalls();
        assertEquals("pageSetup[520, 360]", calls.get(0));
        assertTrue(calls.contains("drawText[165, 40, 200, 100, SO-1, 20, 0, 1, false, false]"));
        assertTrue(calls.contains("drawQrCode[365, 40, P-9, 0, 5, 3]"));
        assertEquals("print[0, 1]", calls.get(calls.size() - 1));
        // Each of the other templates draws a QR code holding the given qrCode text.
        for (String template : new String[]{"01", "03", "04"}) {
            ShadowLog.clear();
            assertEquals("打印成功", answer(printer("sendCommand", "\"command\":[{\"action\":\"printUniversal\",\"params\":"
                    + "{\"templateCode\":\"" + template + "\",\"qrCode\":\"Q" + template + "\"}}]"), true));
            assertTrue(sdkCalls().toString(), sdkCalls().stream().anyMatch(call -> call.startsWith("drawQrCode") && call.contains("Q" + template)));
        }

        // A raw CPCL string is sent as one Write of its GBK bytes after GZIPFrame.codec framing.
        String cpcl = "! 0 200 200 300 1\r\nTEXT 4 0 0 0 库位\r\nPRINT\r\n";
        ShadowLog.clear();
        printer("sendCommandPrint", "\"command\":" + JSONObject.quote(cpcl));
        assertEquals("Write" + Arrays.deepToString(new Object[]{GZIPFrame.codec(cpcl.getBytes(Charset.forName("gbk")))}), sdkCalls().get(0));

        // The log was not cleared after the Write, so the disconnect is the second entry.
        printer("disconnectPrinter", "");
        assertEquals("disconnect[" + PRINTER + "]", sdkCalls().get(1));
        // After disconnecting, a command list and a printUniversal fail with different messages.
        assertEquals("尚未连接打印机,请重新连接", answer(printer("sendCommand", "\"command\":[{\"action\":\"print\"}]"), false));
        assertEquals("打印机未连接", answer(printer("sendCommand", "\"command\":[{\"action\":\"printUniversal\",\"params\":{\"templateCode\":\"01\"}}]"), false));
    }

    @Test
    public void aViewWithoutAPrinterIsDestroyed() {
        // An unsupported type leaves the bridge with no printer, and destroying the activity must
        // still go through.
        call(page, "PrinterBridge", "searchPrinter", "{\"type\":\"hp\"}");
        controller.pause().stop().destroy();
    }

    @Test
    public void theViewsDestructionDropsTheConnection() throws Exception {
        connect();
        // Destroying the activity disconnects the connected printer, which shows up as a single
        // SDK call.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("disconnect[" + PRINTER + "]"), sdkCalls());
    }
}
