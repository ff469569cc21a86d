/*
 * Stand-in for the Meizu push SDK's SubAliasStatus answer (not served).
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus extends BasicPushStatus {
    public SubAliasStatus(String message) {
        super(message);
    }
}
