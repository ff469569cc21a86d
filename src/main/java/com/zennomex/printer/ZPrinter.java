/*
 * Drives a label printer reached by MAC address through one SDK handle. It turns JSON parameter
 * objects into page setup, text, line, barcode, QR code and bitmap calls, and reports each outcome
 * through the inherited callback context. A caller connects first, which creates or reuses the
 * handle. Every drawing and printing method then checks that handle and reports a not-connected
 * error while it is null, so a failed connect or a disconnect blocks later calls until a connect
 * succeeds. Free-form jobs run setupPage, then the draw methods, then print. printUniversal
 * instead picks one of four fixed 520 by 360 layouts, each of which sets up the page, draws a
 * frame, fields and a QR code, and prints in a single call.
 */
package com.zennomex.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import com.zennomex.baselibrary.utils.StringUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import zpCPCLSDK.zpCPCLSDK.zpBluetoothPrinter;

/**
 * 基于 zpBluetoothPrinter 的标签打印机
 */
public class ZPrinter extends IPrinter {
    private final String TAG = "ZPrinter";

    /**
     * Null means not connected. connectPrinter leaves it set only when connect returns true,
     * disconnectPrinter clears it, and every public drawing or printing method tests it before
     * touching the printer.
     */
    zpBluetoothPrinter zpSDK;

    /**
     * Static, so one assignment changes the encoding that sendCommandPrint uses in every instance.
     */
    public static String commandCharset = "gbk";

    @Override
    public void connectPrinter(String macAddress) {
        //连接
        if (zpSDK == null) {
            // Created lazily with the inherited context and reused while non-null, so calling
            // connectPrinter again without disconnecting reuses the same SDK object.
            zpSDK = new zpBluetoothPrinter(mContext);
        }
        boolean connect = zpSDK.connect(macAddress);
        if (!connect) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Both outcomes send a JSON string with status and message keys; with literal keys
                // and string values put does not throw, so the catch only logs.
                jsonObject.put("status", "ERROR");
                jsonObject.put("message", "连接失败");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.onError(jsonObject.toString());
            // Dropping the handle after a failed connect makes the next connectPrinter build a
            // fresh SDK object, and makes the draw methods keep reporting not connected.
            zpSDK = null;
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "CONNECTED");
                jsonObject.put("message", "连接成功");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mCallbackContext.onSuccess(jsonObject.toString());
        }
    }

    @Override
    public void disconnectPrinter() {
        // A second call does nothing, because the handle is already null after the first.
        if (zpSDK != null) {
            zpSDK.disconnect();
            zpSDK = null;
        }
    }

    @Override
    public void setupPage(JSONObject params) {
        // Missing keys read as 0 through optInt, and that 0 is passed to pageSetup unchanged.
        int pageWidth = params.optInt("pageWidth");
        int pageHeight = params.optInt("pageHeight");
        if (zpSDK != null) {
            zpSDK.pageSetup(pageWidth, pageHeight);
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    @Override
    public void drawText(JSONObject params) {
        // Missing keys default to 0, an empty string or false. The SDK's font argument is read
        // from the key bold as an int, not a boolean.
        int x = params.optInt("text_x");
        int y = params.optInt("text_y");
        int width = params.optInt("width");
        int height = params.optInt("height");
        String text = params.optString("text");
        int fontSize = params.optInt("fontSize");
        int rotate = params.optInt("rotate");
        int font = params.optInt("bold");
        boolean under = params.optBoolean("underline");
        boolean reverse = params.optBoolean("reverse");
        if (zpSDK != null) {
            doPrintText(x, y, width, height, text, fontSize, rotate, font, under, reverse);
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    /**
     * Shared by drawText and the templates; it does not check zpSDK, so every caller must do that
     * first.
     */
    private void doPrintText(int x, int y, int width, int height, String text, int fontSize, int rotate, int font, boolean under, boolean reverse) {
        // Text that is empty, or that becomes empty once trimmed, sends nothing to the printer, so
        // blank template fields leave their box clear instead of failing.
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(text.trim())) {
            return;
        }
        zpSDK.drawText(x, y, width, height, text, fontSize, rotate, font, under, reverse);
    }


    @Override
    public void drawLine(JSONObject params) {
        // Only lineWidth has a default (1), so an omitted width still gives a one-unit line, while
        // omitted coordinates fall to 0.
        int width = params.optInt("lineWidth", 1);
        int startX = params.optInt("start_x");
        int startY = params.optInt("start_y");
        int endX = params.optInt("end_x");
        int endY = params.optInt("end_y");
        boolean isFull = params.optBoolean("fullLine");
        if (zpSDK != null) {
            zpSDK.drawLine(width, startX, startY, endX, endY, isFull);
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    @Override
    public void drawQrCode(JSONObject params) {
        int x = params.optInt("start_x");
        int y = params.optInt("start_y");
        String code = params.optString("text");
        int rotate = params.optInt("rotate");
        // ver and lel are passed straight through as the fifth and sixth SDK arguments; a missing
        // key sends 0.
        int ver = params.optInt("ver");
        int level = params.optInt("lel");
        if (zpSDK != null) {
            zpSDK.drawQrCode(x, y, code, rotate, ver, level);
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    @Override
    public void drawBarCode(JSONObject params) {
        int x = params.optInt("start_x");
        int y = params.optInt("start_y");
        String text = params.optString("text");
        int type = params.optInt("type");
        // rotate is read as a boolean here, unlike the integer rotate read by drawText and
        // drawQrCode.
        boolean rotate = params.optBoolean("rotate");
        int linewidth = params.optInt("linewidth");
        int height = params.optInt("height");
        int location = params.optInt("location");
        if (zpSDK != null) {
            zpSDK.drawBarCode(x, y, text, type, rotate, linewidth, height, location);
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    @Override
    public void print() {
        if (zpSDK != null) {
            // The success callback fires as soon as this call returns; the method reads no result
            // from the SDK.
            zpSDK.print(0, 1);
            mCallbackContext.onSuccess("打印成功");
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    @Override
    public void drawGraphic(JSONObject params) {
        int x = params.optInt("start_x");
        int y = params.optInt("start_y");
        int width = params.optInt("bmp_size_x");
        int height = params.optInt("bmp_size_y");
        // Passing null as the fallback tells a missing bmp key apart from an empty string; an
        // empty string goes on to the decode step instead.
        String base64Image = params.optString("bmp", null);

        if (base64Image == null) {
            mCallbackContext.onError("base64Image不能为空");
            return;
        }
        // 处理Base64字符串，去除前缀
        String base64 = base64Image;
        // Strips a data URI header. For "data:image/png;base64,iVBOR..." only the text after the
        // first comma is kept, because split[1] is the second segment.
        if (base64Image.contains(",")) {
            String[] split = base64Image.split(",");
            base64 = split[1];
        }

        try {
            // Decoding runs before the connection check, so malformed Base64, which makes
            // Base64.decode throw IllegalArgumentException, is reported with its message even when
            // no printer is connected.
            byte[] decodedImage = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
            if (zpSDK != null) {
                zpSDK.drawGraphic(x, y, width, height, bitmap);
            } else {
                mCallbackContext.onError("尚未连接打印机,请重新连接");
            }
        } catch (Exception e) {
            mCallbackContext.onError(e.getMessage());
        }
    }

    @Override
    public void printUniversal(JSONObject params) {
        // Template codes match as exact strings: "01" selects the first layout, but "1", or a
        // numeric 1 that optString turns into "1", falls through to the error branch.
        String code = params.optString("templateCode");
        // Unknown or missing template codes are reported as an error.
        if ("01".equals(code)) {
            printTemplate01(params);
        } else if ("02".equals(code)) {
            printTemplate02(params);
        } else if ("03".equals(code)) {
            printTemplate03(params);
        }else if ("04".equals(code)) {
            printTemplate04(params);
        } else {
            mCallbackContext.onError("不支持的模板:" + code);
        }
    }

    @Override
    public void sendCommandPrint(JSONObject params) {
        // A missing command key yields an empty string, which is still encoded, framed and
        // written.
        String command = params.optString("command");
        if (zpSDK != null) {
            try {
                // The command is encoded with the charset named by commandCharset before framing.
                // Changing commandCharset changes the bytes of any non-ASCII text, and an unsupported
                // name lands in the catch below.
                byte[] frame = GZIPFrame.codec(command.getBytes(commandCharset));
                // No success callback is sent; only an encoding failure or a missing connection
                // reaches the callback.
                zpSDK.Write(frame);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mCallbackContext.onError("打印失败");
            }
        } else {
            mCallbackContext.onError("尚未连接打印机,请重新连接");
        }
    }

    /**
     * Framed label with a caption column, a value column and a QR column on the right. Captions
     * start at x 10 and values at x 125. Horizontal rules fall at top+74, 148, 222 and 296, which
     * is y 79, 153, 227 and 301, so each field band is about 74 high.
     */
    private void printTemplate01(JSONObject params) {
        // 提取并处理数据
        String itemNo = params.optString("itemNo", "-");
        // Missing fields default to "-", so a row always prints something unless the caller sends
        // an empty string, which doPrintText then skips.
        String desc = params.optString("desc", "-");
        String specification = params.optString("specification", "-");
        String qty = params.optString("qty", "-");
        String lotNo = params.optString("lotNo", "-");
        String remark = params.optString("remark", "-");
        // 二维码内容
        String qrCode = params.optString("qrCode", "-");

        // Fields are read before this check, but nothing reaches the printer until the handle is
        // confirmed.
        if (zpSDK == null) {
            mCallbackContext.onError("打印机未连接");
            return;
        }

        int W = 520;
        int H = 360;
        //页面边距
        int PAGE_MARGIN = 10;
        //文本内边距
        int TXT_PAGE_MARGIN = 5;
        // Each template sets its own page size first, so the layout does not depend on an earlier
        // setupPage call.
        zpSDK.pageSetup(W, H);

        // Half the margin on each side, (10/2, 10/2, 520-5, 360-5), gives the rectangle 5,5 to
        // 515,355. It serves as the border and as the origin for every offset below.
        Rect pageRect = new Rect(PAGE_MARGIN / 2, PAGE_MARGIN / 2, W - PAGE_MARGIN / 2, H - PAGE_MARGIN / 2);

        //print rect
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.right, pageRect.top, true);
        // The frame edges pass true as the last drawLine argument, while every inner divider below
        // passes false.
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.left, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.right, pageRect.top, pageRect.right, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.bottom, pageRect.right, pageRect.bottom, true);

        //title
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + TXT_PAGE_MARGIN + 10, 120, 36, "物料号", 20, 0, 1, false, false);
        // The item number uses size 32 against 20 for captions, and sits at y 26 against the
        // caption's y 20 (5+5+16 versus 5+5+10).
        doPrintText(pageRect.left + 120, pageRect.top + TXT_PAGE_MARGIN + 16, 220, 36, itemNo, 32, 0, 1, false, false);
        //desc1
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 36 + 2 + TXT_PAGE_MARGIN, 120, 36, "/Item:", 20, 0, 1, false, false);

        //分割线
        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 72 + 2, pageRect.right, pageRect.top + 72 + 2, false);
        //v分割
        zpSDK.drawLine(1, 360, pageRect.top + 72 + 2, 360, pageRect.bottom, false);

        //物料名称
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 72 + 4 + TXT_PAGE_MARGIN, 360, 36, "物料名称", 20, 0, 1, false, false);
        // The value box is 72 high, the height of both the caption row and the /Desc: row under
        // it.
        doPrintText(pageRect.left + 120, pageRect.top + 72 + 4 + TXT_PAGE_MARGIN, 220, 72, desc, 20, 0, 1, false, false);
        //desc2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 108 + TXT_PAGE_MARGIN, 220, 72, "/Desc:", 20, 0, 1, false, false);
        //规格
        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 72 * 2 + 4, 360, pageRect.top + 72 * 2 + 4, false);
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 72 * 2 + 6 + TXT_PAGE_MARGIN, 220, 36, "规格", 20, 0, 1, false, false);
        doPrintText(pageRect.left + 120, pageRect.top + 72 * 2 + 6 + TXT_PAGE_MARGIN, 220, 72, specification, 20, 0, 1, false, false);
        //spec2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 180 + TXT_PAGE_MARGIN, 220, 72, "/Spec:", 20, 0, 1, false, false);
        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 72 * 3 + 6, 360, pageRect.top + 72 * 3 + 6, false);
        //v分割
        zpSDK.drawLine(1, 120, pageRect.top, 120, pageRect.bottom, false);

        //批次号
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 72 * 3 + 8 + TXT_PAGE_MARGIN, 120 - pageRect.left, 36, "批次号", 20, 0, 1, false, false);
        // The lot number shares the band from y 227 to 301 with the QR payload text printed beside
        // it at x 365.
        doPrintText(pageRect.left + 120, pageRect.top + 72 * 3 + 8 + TXT_PAGE_MARGIN, 220, 72, lotNo, 20, 0, 1, false, false);
        //qr toast
        doPrintText(365, pageRect.top + 72 * 3 + 8 + 10, 130, 72, qrCode, 20, 0, 1, false, false);
        //lot no
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 252 + TXT_PAGE_MARGIN, 220, 72, "/Lot no:", 20, 0, 1, false, false);

        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 72 * 4 + 8, pageRect.right, pageRect.top + 72 * 4 + 8, false);
        //备注
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 72 * 4 + 10, 120, 72, "备注", 20, 0, 1, false, false);

        // Because remark defaults to "-", this check only skips a caller-supplied empty string,
        // which doPrintText would also skip.
        if (!StringUtils.isEmpty(remark)) {
            doPrintText(pageRect.left + 120, pageRect.top + 72 * 4 + 10, 220, 72, remark, 20, 0, 1, false, false);
        }

        //qr
        zpSDK.drawQrCode(370, pageRect.top + 30 + 72, qrCode, 0, 5, 3);
        //print
        zpSDK.print(0, 1);
        // Success is reported once the print call returns, as in the other templates.
        mCallbackContext.onSuccess("打印成功");
    }

    /**
     * Repeats the null check itself, so calls that bypass printUniversal are guarded too.
     */
    public void printTemplate02(JSONObject params) {
        if (zpSDK == null) {
            mCallbackContext.onError("打印机未连接");
            return;
        }
        // Missing keys default to an empty string here, so an absent field leaves its value box
        // blank through doPrintText.
        String code = params.optString("qrCode", "");
        String orderNo = params.optString("orderNo", "");
        String palletCode = params.optString("code", "");
        String quantity = params.optString("quantity", "");

        int W = 520;
        int H = 360;
        //页面边距
        int PAGE_MARGIN = 10;
        zpSDK.pageSetup(W, H);

        Rect pageRect = new Rect(PAGE_MARGIN / 2, PAGE_MARGIN / 2, W - PAGE_MARGIN / 2, H - PAGE_MARGIN / 2);

        //print rect
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.right, pageRect.top, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.left, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.right, pageRect.top, pageRect.right, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.bottom, pageRect.right, pageRect.bottom, true);

        int H1 = 100;
        // Three caption/value rows 100 apart, starting at y 40 (top 5 plus 35): 40, 140 and 240.
        // The last box ends at 340, inside the frame bottom of 355.
        int headerHeight = pageRect.top + 35;
        //print floor title
        doPrintText(pageRect.left + 10, headerHeight, 160, H1, "订单编号", 20, 0, 1, false, false);
        // Values start at x 165, leaving 155 for the caption column; the QR code sits further
        // right at x 365.
        doPrintText(pageRect.left + 160, headerHeight, 200, H1, orderNo, 20, 0, 1, false, false);
        doPrintText(pageRect.left + 10, headerHeight + H1, 160, H1, "托盘码", 20, 0, 1, false, false);
        doPrintText(pageRect.left + 160, headerHeight + H1, 200, H1, palletCode, 20, 0, 1, false, false);
        doPrintText(pageRect.left + 10, headerHeight + H1 * 2, 160, H1, "包件数", 20, 0, 1, false, false);
        doPrintText(pageRect.left + 160, headerHeight + H1 * 2, 200, H1, quantity, 20, 0, 1, false, false);

        //qr
        zpSDK.drawQrCode(pageRect.left + 300 + 60, pageRect.top + 35, code, 0, 5, 3);


        //toast qr
        doPrintText(pageRect.left + 300 + 60, pageRect.top + 200, 120, 50, code, 20, 0, 1, false, false);

        zpSDK.print(0, 1);
        mCallbackContext.onSuccess("打印成功");

    }

    /**
     * Unlike the other layouts, every value, the QR code included, is drawn only when it is
     * non-blank after trimming, so an empty payload leaves its area empty.
     */
    public void printTemplate03(JSONObject params) {
        if (zpSDK == null) {
            mCallbackContext.onError("打印机未连接");
            return;
        }
        String board = params.optString("board", "");
        String size = params.optString("size", "");
        String date = params.optString("date", "");
        String code = params.optString("qrCode", "");

        int W = 520;
        int H = 360;
        //页面边距
        int PAGE_MARGIN = 10;
        zpSDK.pageSetup(W, H);

        Rect pageRect = new Rect(PAGE_MARGIN / 2, PAGE_MARGIN / 2, W - PAGE_MARGIN / 2, H - PAGE_MARGIN / 2);

        //print rect
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.right, pageRect.top, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.left, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.right, pageRect.top, pageRect.right, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.bottom, pageRect.right, pageRect.bottom, true);

        int H1 = 100;
        // Rows fall at y 85, 185 and 285 (top 5 plus 80, then steps of 100), leaving room above
        // for the title drawn at (135, 15) in size 26.
        int headerHeight = pageRect.top + 80;
        //title
        doPrintText(pageRect.left + 130, pageRect.top + 10, 100, 40, "余     料", 26, 0, 1, false, false);
        //print floor title
        doPrintText(pageRect.left + 10, headerHeight, 120, H1, "板材：", 20, 0, 1, false, false);
        if (!TextUtils.isEmpty(board.trim())) {
            // Board and size values start at x 95, overlapping the 120-wide caption box. The date
            // value starts at x 125, to the right of its longer caption.
            doPrintText(pageRect.left + 120 - 30, headerHeight, 270, H1, board, 20, 0, 1, false, false);
        }
        doPrintText(pageRect.left + 10, headerHeight + H1, 120, H1, "尺寸：", 20, 0, 1, false, false);
        if (!TextUtils.isEmpty(size.trim())) {
            doPrintText(pageRect.left + 120 - 30, headerHeight + H1, 270, H1, size, 20, 0, 1, false, false);
        }
        doPrintText(pageRect.left + 10, headerHeight + H1 * 2, 120, H1, "生成日期：", 20, 0, 1, false, false);
        if (!TextUtils.isEmpty(date.trim())) {
            doPrintText(pageRect.left + 120, headerHeight + H1 * 2, 270, H1, date, 20, 0, 1, false, false);
        }


        //qr
        if (!TextUtils.isEmpty(code.trim())) {
            // The QR code and its caption text are drawn together or not at all, both keyed on the
            // same trimmed check.
            zpSDK.drawQrCode(pageRect.left + 300 + 60, pageRect.top + 35, code, 0, 5, 3);
            //toast qr
            doPrintText(pageRect.left + 300 + 30, pageRect.top + 180, 130, 50, code, 20, 0, 1, false, false);
        }

        zpSDK.print(0, 1);
        mCallbackContext.onSuccess("打印成功");
    }

    /**
     * Same frame and caption column as printTemplate01, but with four bands about 66 high. Rules
     * fall at top+66, 132, 198 and 264 (y 71, 137, 203, 269). The middle two stop at x 360, where
     * the QR column begins.
     */
    public void printTemplate04(JSONObject params) {
        if (zpSDK == null) {
            mCallbackContext.onError("打印机未连接");
            return;
        }
        // 提取并处理数据
        String subOrder = params.optString("subOrder", "-");
        String item = params.optString("item", "-");
        String desc = params.optString("desc", "-");
        String spec = params.optString("spec", "-");
        String qty = params.optString("qty", "-");
        // 二维码内容
        String qrCode = params.optString("qrCode", "-");

        int W = 520;
        int H = 360;
        //页面边距
        int PAGE_MARGIN = 10;
        //文本内边距
        int TXT_PAGE_MARGIN = 5;
        zpSDK.pageSetup(W, H);

        Rect pageRect = new Rect(PAGE_MARGIN / 2, PAGE_MARGIN / 2, W - PAGE_MARGIN / 2, H - PAGE_MARGIN / 2);

        //print rect
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.right, pageRect.top, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.top, pageRect.left, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.right, pageRect.top, pageRect.right, pageRect.bottom, true);
        zpSDK.drawLine(1, pageRect.left, pageRect.bottom, pageRect.right, pageRect.bottom, true);

        //title
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + TXT_PAGE_MARGIN + 10, 120, 32, "子订单号", 20, 0, 1, false, false);
        // The sub-order value uses size 32 and sits at y 26, against the caption's y 20.
        doPrintText(pageRect.left + 120, pageRect.top + TXT_PAGE_MARGIN + 16, 220, 32, subOrder, 32, 0, 1, false, false);
        //desc1
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + TXT_PAGE_MARGIN + 32 + 2, 120, 32, "/Sub_Order:", 20, 0, 1, false, false);

        //分割线
        //v分割
        zpSDK.drawLine(1, 120, pageRect.top, 120, pageRect.bottom, false);
        //v分割
        zpSDK.drawLine(1, 120 + 240, pageRect.top + 64 + 2, 120 + 240, pageRect.bottom, false);
        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 64 + 2, pageRect.right, pageRect.top + 64 + 2, false);

        //物料号
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 64 + 4 + TXT_PAGE_MARGIN * 2, 120, 64, "物料号", 20, 0, 1, false, false);
        // Each value is drawn 34 or 32 high, beside a 64-high caption box that also covers the
        // English caption row under it.
        doPrintText(pageRect.left + 120, pageRect.top + 64 + 4 + TXT_PAGE_MARGIN + 10, 180, 34, item, 20, 0, 1, false, false);
        //item2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 96 + 4 + TXT_PAGE_MARGIN, 120, 34, "/Item:", 20, 0, 1, false, false);

        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 128 + 4, 360, pageRect.top + 128 + 4, false);

        //物料名称
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 128 + 6 + TXT_PAGE_MARGIN * 2, 120, 64, "物料名称", 20, 0, 1, false, false);
        doPrintText(pageRect.left + 120, pageRect.top + 128 + 6 + TXT_PAGE_MARGIN + 10, 220, 32, desc, 20, 0, 1, false, false);
        //desc2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 160 + 6 + TXT_PAGE_MARGIN, 120, 64, "/Desc:", 20, 0, 1, false, false);

        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 192 + 6, 360, pageRect.top + 192 + 6, false);


        //规格
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 192 + 8 + TXT_PAGE_MARGIN * 2, 120, 64, "规格", 20, 0, 1, false, false);
        doPrintText(pageRect.left + 120, pageRect.top + 192 + 8 + TXT_PAGE_MARGIN + 10, 220, 32, spec, 20, 0, 1, false, false);
        //spec2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 224 + 8 + TXT_PAGE_MARGIN, 120, 64, "/Spec:", 20, 0, 1, false, false);

        //H分割
        zpSDK.drawLine(1, pageRect.left, pageRect.top + 256 + 8, pageRect.right, pageRect.top + 256 + 8, false);

        //数量
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 256 + 10 + TXT_PAGE_MARGIN * 2, 120, 64, "数量", 20, 0, 1, false, false);
        // The quantity value uses size 32 at y 292, against the caption's y 281 (5+256+10+10).
        doPrintText(pageRect.left + 120, pageRect.top + 256 + 10 + TXT_PAGE_MARGIN + 16, 220, 32, qty, 32, 0, 1, false, false);
        //qty2
        doPrintText(pageRect.left + TXT_PAGE_MARGIN, pageRect.top + 288 + 10 + TXT_PAGE_MARGIN, 120, 64, "/Qty:", 20, 0, 1, false, false);
        //qr toast
        doPrintText(375, pageRect.top + 288 + 10 + TXT_PAGE_MARGIN, 130, 32, qrCode, 20, 0, 1, false, false);
        //qr
        zpSDK.drawQrCode(375, pageRect.top + 30 + 64, qrCode, 0, 5, 3);

        // The job is printed and success reported in one step, as in the other templates.
        zpSDK.print(0, 1);
        mCallbackContext.onSuccess("打印成功");
    }

    @Override
    public void printMaterials(JSONObject params) {

    }
}
