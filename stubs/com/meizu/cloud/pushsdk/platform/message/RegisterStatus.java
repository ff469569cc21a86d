/*
 * Stand-in for the Meizu push SDK's register answer (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus extends BasicPushStatus {
    private final String pushId;

    public RegisterStatus(String pushId, String message) {
        super(message);
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
