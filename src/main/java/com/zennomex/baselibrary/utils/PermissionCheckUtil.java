/*
 * Checks runtime permissions. hasPermissions reports whether every permission is granted.
 * requestPermissions has a fragment ask only for the ungranted ones, using request code 100, so
 * the user's answer reaches that fragment's permission result callback.
 */
package com.zennomex.baselibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheckUtil {
    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty permission list counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every permission is granted. Otherwise the fragment asks for the missing ones and
     * the answer is false.
     */
    public static boolean requestPermissions(Fragment fragment, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), 100);
        // False comes back at once, before the user answers; the result comes later through
        // request code 100.
        return false;
    }
}
