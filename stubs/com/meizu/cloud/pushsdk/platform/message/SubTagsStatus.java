/*
 * Stand-in for the Meizu push SDK's SubTagsStatus answer (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus extends BasicPushStatus {
    public SubTagsStatus(String message) {
        super(message);
    }
}
