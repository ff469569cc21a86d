/*
 * Stand-in for the label printer vendor's SDK (not served). The printer is a device and is not
 * rebuilt: connect succeeds for a well-formed Bluetooth address, and every call is logged under
 * the tag "zpBluetoothPrinter" with its arguments, so a run can read the label it was given.
 */
package zpCPCLSDK.zpCPCLSDK;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Arrays;

public class zpBluetoothPrinter {
    public static final String TAG = "zpBluetoothPrinter";
    private String connected;

    public zpBluetoothPrinter(Context context) {
    }

    private void log(String call, Object... args) {
        Log.i(TAG, call + Arrays.deepToString(args));
    }

    public boolean connect(String macAddress) {
        log("connect", macAddress);
        connected = BluetoothAdapter.checkBluetoothAddress(macAddress) ? macAddress : null;
        return connected != null;
    }

    public void disconnect() {
        log("disconnect", connected);
        connected = null;
    }

    public void pageSetup(int pageWidth, int pageHeight) {
        log("pageSetup", pageWidth, pageHeight);
    }

    public void drawText(int x, int y, int width, int height, String text, int fontSize, int rotate,
                         int bold, boolean underline, boolean reverse) {
        log("drawText", x, y, width, height, text, fontSize, rotate, bold, underline, reverse);
    }

    public void drawLine(int lineWidth, int startX, int startY, int endX, int endY, boolean fullLine) {
        log("drawLine", lineWidth, startX, startY, endX, endY, fullLine);
    }

    public void drawQrCode(int x, int y, String text, int rotate, int ver, int level) {
        log("drawQrCode", x, y, text, rotate, ver, level);
    }

    public void drawBarCode(int x, int y, String text, int type, boolean rotate, int lineWidth, int height,
                            int location) {
        log("drawBarCode", x, y, text, type, rotate, lineWidth, height, location);
    }

    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        log("drawGraphic", x, y, width, height,
                bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public boolean print(int horizontal, int skip) {
        log("print", horizontal, skip);
        return connected != null;
    }

    public void Write(byte[] data) {
        log("Write", data);
    }
}
