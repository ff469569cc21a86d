/*
 * Stand-in for the support library's Fragment, which is not served: ARouter 1.5.2 and its
 * compiler name the type; this app routes to no support fragment.
 */
package android.support.v4.app;

import android.os.Bundle;

public class Fragment {
    private Bundle arguments;

    public void setArguments(Bundle args) {
        arguments = args;
    }
}
