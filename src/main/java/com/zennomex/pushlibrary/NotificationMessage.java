package com.zennomex.pushlibrary;

/**
 * A push that the system has shown as a notification.
 */
public class NotificationMessage {
}
