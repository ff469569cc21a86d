/*
 * Stand-in for the Meizu push SDK's PushSwitchStatus answer (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus extends BasicPushStatus {
    public PushSwitchStatus(String message) {
        super(message);
    }
}
