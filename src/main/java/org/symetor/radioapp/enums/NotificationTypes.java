package org.symetor.radioapp.enums;

/**
 * What a push notification alarm or call asks PushNotificationService to do; passed as ordinal.
 */
public enum NotificationTypes {
    Regular,
    Active,
    NotReceivedCheck
}
