/*
 * Stand-in for the Meizu push SDK's status answers (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class BasicPushStatus {
    private final String message;

    public BasicPushStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
