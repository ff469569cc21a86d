/*
 * Stand-in for the Meizu push SDK's UnRegisterStatus answer (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus extends BasicPushStatus {
    public UnRegisterStatus(String message) {
        super(message);
    }
}
