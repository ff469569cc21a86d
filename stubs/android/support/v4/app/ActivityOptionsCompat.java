/*
 * Stand-in for the support library's ActivityOptionsCompat, which is not served: ARouter 1.5.2
 * names it for navigation options, which this app never sets.
 */
package android.support.v4.app;

import android.os.Bundle;

public class ActivityOptionsCompat {
    public Bundle toBundle() {
        return null;
    }
}
