/*
 * Contract for one extension-bar button. HIMExtension asks for its drawable and title when it
 * builds the button, and calls onClick with the hosting fragment and the bar on a tap.
 * onActivityResult takes activity results.
 */
package com.zennomex.im.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.zennomex.im.widget.HIMExtension;

/**
 * A button of the conversation's extension bar.
 */
public interface IPluginModule {
    Drawable obtainDrawable(Context context);

    String obtainTitle(Context context);

    void onClick(Fragment currentFragment, HIMExtension extension);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
