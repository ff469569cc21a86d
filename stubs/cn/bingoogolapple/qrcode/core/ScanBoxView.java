/*
 * Stand-in for the QR code library's scan box (not served): it only keeps the tip text shown
 * under the box.
 */
package cn.bingoogolapple.qrcode.core;

public class ScanBoxView {
    private String tipText = "将二维码/条码放入框内，即可自动扫描";

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }
}
