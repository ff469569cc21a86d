/*
 * Abstract contract for a printer driver: subclasses implement connecting, page setup, drawing,
 * printing and disconnecting, most taking their parameters as a JSONObject.
 */
package com.zennomex.printer;

import android.content.Context;

import com.zennomex.baselibrary.jsbridge.CallbackContext;

import org.json.JSONObject;

public abstract class IPrinter {
    protected CallbackContext mCallbackContext;

    protected Context mContext;

    /**
     * Stores the callback and context that subclasses read through the protected fields; both stay
     * null until this is called.
     */
    public void setData(CallbackContext callbackContext, Context context) {
        mCallbackContext = callbackContext;
        mContext = context;
    }

    public abstract void print();

    public abstract void printMaterials(JSONObject data);

    public abstract void connectPrinter(String deviceAddress);

    public abstract void setupPage(JSONObject data);

    public abstract void drawLine(JSONObject data);

    public abstract void printUniversal(JSONObject data);

    public abstract void sendCommandPrint(JSONObject data);

    public abstract void disconnectPrinter();

    public abstract void drawQrCode(JSONObject data);

    public abstract void drawBarCode(JSONObject data);

    public abstract void drawText(JSONObject data);

    public abstract void drawGraphic(JSONObject data);
}
