/*
 * Stand-in for the zxing camera scan screen (not served). The camera is a device and is not
 * rebuilt: the screen says so and, when left, returns no result.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("camera not available");
        setContentView(text);
    }
}
