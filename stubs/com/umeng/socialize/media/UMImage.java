/*
 * Stand-in for the Umeng share SDK's image (not served): the panel shows no thumbnail.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    public UMImage(Context context, String url) {
    }
}
