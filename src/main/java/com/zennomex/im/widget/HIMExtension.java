/*
 * Builds a horizontal bar of tappable text buttons, one for each plug-in in the given list, each
 * showing the plug-in's title with its drawable above it. A tap calls that plug-in's onClick with
 * the hosting fragment and this bar, so the plug-in can read the target id and conversation type
 * back from it.
 */
package com.zennomex.im.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennomex.im.plugin.IPluginModule;

import java.util.List;

/**
 * The conversation's extension bar: one button per plug-in, showing its drawable and title.
 */
public class HIMExtension extends LinearLayout {
    private final String targetId;
    private final int conversationType;
    private final List<IPluginModule> plugins;

    public HIMExtension(Context context, Fragment fragment, String targetId, int conversationType, List<IPluginModule> plugins) {
        super(context);
        this.targetId = targetId;
        this.conversationType = conversationType;
        // The list is kept as given, not copied, so getPlugins shows later changes to it. The
        // buttons are built only once, here.
        this.plugins = plugins;
        for (IPluginModule plugin : plugins) {
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setText(plugin.obtainTitle(context));
            // The arguments are left, top, right and bottom, so the drawable sits above the title
            // at its intrinsic size.
            button.setCompoundDrawablesWithIntrinsicBounds(null, plugin.obtainDrawable(context), null, null);
            button.setClickable(true);
            button.setOnClickListener(v -> plugin.onClick(fragment, this));
            addView(button);
        }
    }

    public String getTargetId() {
        return targetId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public List<IPluginModule> getPlugins() {
        return plugins;
    }
}
